package net.selvotec.mod.partyfinder

import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.general.ModConflicts
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged

/**
 * Finds which foreign mods mix into the classes behind the burrows per hour tracking.
 *
 * Mixin marks every method it merges into a class with [MixinMerged], naming the mixin it came from.
 * SBO's own mixins are not reported.
 */
internal object BphGuard {
    private const val MAX_MODS = 10

    /** Classes whose merged methods are checked for foreign mixins. */
    private val WATCHED = listOf(
        "net.selvotec.mod.utils.SboTimerManagerKt",
        "net.selvotec.mod.utils.SboTimerManager",
        "net.selvotec.mod.utils.SboTimerManager\$SBOTimer",
        "net.selvotec.mod.diana.tracker.Tracker",
        "net.selvotec.mod.diana.tracker.Counters",
        "net.selvotec.mod.diana.tracker.RareMobs",
        "net.selvotec.mod.diana.tracker.RareDrops",
        "net.selvotec.mod.diana.tracker.DropAnnouncer",
        "net.selvotec.mod.diana.tracker.MayorReset",
        "net.selvotec.mod.utils.data.DataManager",
        "net.selvotec.mod.utils.data.ProfileData",
        "net.selvotec.mod.utils.data.TrackerSeal",
        "net.selvotec.mod.utils.data.configs.diana.DianaItemsData",
        "net.selvotec.mod.utils.data.configs.diana.DianaTrackerMayorData",
        "net.selvotec.mod.utils.game.Mayor",
        "net.selvotec.mod.partyfinder.StatReporter",
        "net.selvotec.mod.partyfinder.BphGuard",
    )

    @Volatile
    private var found: List<String>? = null

    /** The ids of foreign mods mixing into the watched classes, computed once. Never throws. */
    internal fun foreignMods(): List<String> {
        // Two threads may both miss the cache and run the check; the last write wins.
        found?.let { return it }
        val result = runCatching { check() }
            .onFailure { SBOKotlin.logger.warn("[SBO] Could not check for mods changing the burrows per hour", it) }
            .getOrDefault(emptyList())
        // A failed check is cached as an empty list too, so it is never retried.
        found = result
        return result
    }

    private fun check(): List<String> {
        // The first distinct skips repeat owner lookups for the same mixin; the second merges
        // mixins of one mod. Because the sequence is lazy and take comes last, scanning stops once
        // MAX_MODS distinct mods are found.
        val mods = WATCHED.asSequence()
            .flatMap { mixinClassesOf(it) }
            .filterNot { it.startsWith("net.selvotec.mod.") }
            .distinct()
            .map { ownerId(it) }
            .distinct()
            .take(MAX_MODS)
            .toList()

        if (mods.isNotEmpty()) {
            SBOKotlin.logger.warn("[SBO] Mods hooking into the burrows per hour tracking: ${mods.joinToString()}")
        }
        return mods
    }

    /** The mixin classes that were applied to [name], read from its merged methods' [MixinMerged] annotations. */
    private fun mixinClassesOf(name: String): Sequence<String> {
        // Loading without initializing keeps static initializers from running during the check; a
        // class that cannot be found yields no mixins.
        val c = runCatching { Class.forName(name, false, BphGuard::class.java.classLoader) }.getOrNull()
            ?: return emptySequence()
        return c.declaredMethods.asSequence()
            .mapNotNull { it.getAnnotation(MixinMerged::class.java)?.mixin }
    }

    /** The id of the mod that owns [mixinClass], or the mixin's package name if no owner is found. */
    private fun ownerId(mixinClass: String): String =
        ModConflicts.mixinOwner(mixinClass)?.metadata?.id ?: mixinClass.substringBeforeLast('.')
}
