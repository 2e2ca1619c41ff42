/*
 * Times rare Diana mob kills from spawn or cocoon hatch to death, then reports them. onMobSpawn
 * starts a timer for a plain spawn. onCocoonCaught queues a pending cocoon, and the per-tick
 * trackCocoonHatches turns it into a timer once a new matching mob appears or the lookup times
 * out. onMobDeath takes the oldest timer for that mob, prints the elapsed time with hatch and
 * personal-best details, and may post it to party chat. Kill-time chat lines from any sender pass
 * the sender and mob to the waypoint manager. Leaving the hub discards every pending cocoon and
 * timer.
 */
package net.selvotec.mod.diana

import it.unimi.dsi.fastutil.ints.IntSet
import kotlin.time.Duration
import net.minecraft.network.chat.Component
import net.selvotec.mod.settings.categories.RareMobs
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.game.World
import net.selvotec.mod.utils.time.TimeUtil
import net.selvotec.mod.utils.waypoint.WaypointManager

object RareMobKillTime {

    /**
     * hatchMs is set only when the hatch was actually seen. A cocoon timer with a null hatchMs is
     * printed as "cocoon hatch time unavailable".
     */
    private data class MobTimer(
        val startNs: Long,
        val hatchMs: Long? = null,
        val cocoon: Boolean = false
    )

    /**
     * knownEntityIds holds the Diana mob entity ids known at catch time. Any tracked rare mob
     * whose id is not in it counts as the hatch.
     */
    private data class PendingCocoon(
        val mob: String,
        val caughtNs: Long,
        val knownEntityIds: IntSet
    )

    /**
     * The value is a list so that several cocoon timers for one mob can queue up. onMobDeath
     * consumes them oldest first.
     */
    private val mobTimers = mutableMapOf<String, MutableList<MobTimer>>()
    private val pendingCocoons = mutableListOf<PendingCocoon>()

    // How long to wait for a caught cocoon to hatch before timing from the catch instead
    private const val HATCH_LOOKUP_TIMEOUT_NS: Long = 20_000_000_000L

    /**
     * This is lazy because it is built from rareMobNames on first use. The body accepts the party
     * form "Took X to kill the M!" and the local form "M killed in X" with an optional cocoon
     * suffix. Durations look like "4.2s" or "1m 5s".
     */
    private val killTimeBodyRegex: Regex by lazy {
        val rareNamePattern = DianaMobDetect.rareMobNames.joinToString("|") { Regex.escape(it) }
        val durationPattern = """\d+(?:\.\d+)?[dhms](?: \d+[dhms])*"""
        val legacyKillTimePrefix =
            """Took (?<legacyElapsed>.+?) to kill the (?<legacyMob>$rareNamePattern)!.*"""
        val cocoonSuffix =
            """(?: \(cocoon hatch: $durationPattern\)| \(cocoon hatch time unavailable\))?"""
        val updatedKillTimePrefix =
            """(?<mob>$rareNamePattern) killed in (?<elapsed>$durationPattern)$cocoonSuffix"""

        Regex(""" \[SBO\] (?:$legacyKillTimePrefix|$updatedKillTimePrefix)""")
    }

    /**
     * The player group stops before any trailing § colour codes that come before the colon. The
     * body must contain [SBO].
     */
    private val killTimeSenderRegex = Regex(
        """^(?<prefix>.*?> )?(?<player>.+?)(?:§[0-9a-fk-or])*:(?<body>.*\[SBO\].*)$"""
    )

    internal data class KillTimeMessage(
        val prefix: String?,
        val player: String,
        val elapsed: String,
        val mob: String
    )

    internal fun parseKillTimeMessage(message: String): KillTimeMessage? {
        // This is a cheap rejection before running either regex.
        if (!message.contains("[SBO]")) return null
        val senderMatch = killTimeSenderRegex.matchEntire(message) ?: return null
        return parseKillTimeMatch(senderMatch)
    }

    private fun parseKillTimeMatch(senderMatch: MatchResult): KillTimeMessage? {
        // Formatting is stripped because the body regex contains no § codes.
        val body = senderMatch.groups["body"]?.value?.let { TextUtil.removeFormatting(it) } ?: return null
        val payloadMatch = killTimeBodyRegex.matchEntire(body) ?: return null

        val senderPrefix = senderMatch.groups["prefix"]?.value?.let { TextUtil.removeFormatting(it) }
        val senderPlayer = senderMatch.groups["player"]?.value?.trim() ?: return null
        // Only one alternative of the body regex can match, so the other branch's named groups are
        // null and the code falls back to them.
        val elapsedStr = payloadMatch.groups["elapsed"]?.value
            ?: payloadMatch.groups["legacyElapsed"]?.value
            ?: return null
        val mob = payloadMatch.groups["mob"]?.value ?: payloadMatch.groups["legacyMob"]?.value ?: return null

        return KillTimeMessage(senderPrefix, senderPlayer, elapsedStr, mob)
    }

    fun init() {
        Register.onTick(1) { trackCocoonHatches() }

        Register.onChatMessage(killTimeSenderRegex) { _: Component, match ->
            val killTime = parseKillTimeMatch(match)
            if (killTime != null) {
                WaypointManager.removeRareMobWaypointBySpawner(killTime.player, killTime.mob)
            }
        }
    }

    fun onMobSpawn(mob: String, fromCocoon: Boolean) {
        if (mob in DianaMobDetect.rareMobNames && !fromCocoon) {
            // A plain spawn replaces the whole list, so any queued cocoon timers for this mob are
            // dropped.
            mobTimers[mob] = mutableListOf(MobTimer(System.nanoTime()))
        }
    }

    internal fun onCocoonCaught(mob: String) {
        if (mob !in DianaMobDetect.rareMobNames) return

        pendingCocoons += PendingCocoon(
            mob = mob,
            caughtNs = System.nanoTime(),
            knownEntityIds = DianaMobDetect.knownDianaMobEntityIds
        )
    }

    // A cocoon has hatched once a matching rare mob appears that was not known when it was caught
    private fun trackCocoonHatches() {
        // Outside the hub no hatch can be matched, so all state is reset.
        if (!World.isInHub()) {
            pendingCocoons.clear()
            mobTimers.clear()
            return
        }

        val now = System.nanoTime()
        val tracked = DianaMobDetect.trackedRareMobs
        val iterator = pendingCocoons.iterator()

        while (iterator.hasNext()) {
            val pending = iterator.next()
            val hatched = tracked.firstOrNull { (stand, mob) ->
                mob.display == pending.mob && stand.id !in pending.knownEntityIds
            }

            if (hatched != null) {
                // For example, if the catch happened at 0 ns and the mob is seen at 3_500_000_000
                // ns, hatchMs is 3500. The timer then starts at the hatch, so the kill time
                // excludes the wait.
                val hatchMs = ((now - pending.caughtNs).coerceAtLeast(0L)) / 1_000_000L
                mobTimers.getOrPut(pending.mob) { mutableListOf() } += MobTimer(now, hatchMs = hatchMs, cocoon = true)
                iterator.remove()
            } else if (now - pending.caughtNs >= HATCH_LOOKUP_TIMEOUT_NS) {
                mobTimers.getOrPut(pending.mob) { mutableListOf() } += MobTimer(pending.caughtNs, cocoon = true)
                iterator.remove()
            }
        }
    }

    fun onMobDeath(
        mob: String,
        nearby: Boolean
    ) {
        val timers = mobTimers[mob] ?: return
        if (timers.isEmpty()) return
        // The timer is consumed even when no message is sent below.
        val timer = timers.removeAt(0)
        if (timers.isEmpty()) mobTimers.remove(mob)

        val elapsedNs = System.nanoTime() - timer.startNs
        // The elapsedNs > 0 check means a non-positive difference is never reported.
        if (nearby && RareMobs.sendKillTimeMessage && elapsedNs > 0L) {
            val elapsedMs = elapsedNs / 1_000_000L
            val elapsed = TimeUtil.formatTime(elapsedMs, true)
            val hatchSuffix = timer.hatchMs
                ?.let { " (cocoon hatch: ${TimeUtil.formatTime(it, true)})" }
                ?: if (timer.cocoon) " (cocoon hatch time unavailable)" else ""
            val personalBestSuffix = personalBestSuffix(mob, elapsedNs, elapsed)
            Chat.chat("§6[SBO] §e$mob killed in §6$elapsed§e$hatchSuffix$personalBestSuffix")

            // Only these four mobs can be shared, and only when selected in ShareMobs.
            val shareMob = when (mob) {
                RareMob.INQ.display -> RareMob.INQ
                RareMob.MANTICORE.display -> RareMob.MANTICORE
                RareMob.KING.display -> RareMob.KING
                RareMob.SPHINX.display -> RareMob.SPHINX
                else -> null
            }

            if (shareMob != null && RareMobs.ShareMobs.contains(shareMob)) {
                // This uses the legacy wording, which the legacy branch of killTimeBodyRegex
                // parses back out of party chat.
                Chat.pc("[SBO] Took $elapsed to kill the $mob!$hatchSuffix")
            }
        }
    }

    private fun personalBestSuffix(
        mob: String,
        elapsedNs: Long,
        elapsed: String
    ): String {
        val sboData = DataManager.sboData
        val personalBestNs = sboData.rareMobKillTimeBestsNs[mob]
        val personalBest = personalBestNs?.let { TimeUtil.formatTime(it / 1_000_000L, true) }

        // The comparison uses the formatted strings, so it has the precision of formatTime. An
        // equal time keeps the old best.
        if (personalBest != null && !isFasterKillTime(elapsed, personalBest)) {
            return " §8· §7PB: $personalBest"
        }

        // The best is stored in nanoseconds and saved at once.
        sboData.rareMobKillTimeBestsNs = sboData.rareMobKillTimeBestsNs + (mob to elapsedNs)
        sboData.save()

        val oldBest = personalBest?.let { " (was $it)" } ?: ""
        return " §8· §d§lNew PB§r§7$oldBest"
    }

    /**
     * Both strings must be in a form Duration.parse accepts, otherwise it throws
     * IllegalArgumentException.
     */
    internal fun isFasterKillTime(elapsed: String, personalBest: String): Boolean =
        Duration.parse(elapsed) < Duration.parse(personalBest)

}
