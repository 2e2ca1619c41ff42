/*
 * Tracks rare Diana mobs near the player, adds up the player's damage to each from damage-splash
 * armor stands, and marks a mob as lootshared once that damage reaches 1% of the max health read
 * from its name stand. Entity load events queue new mobs and candidate splash holograms. A
 * per-tick handler turns pending mobs into targets, keeps removed targets briefly so a reloaded
 * entity can inherit their state, refreshes name stands, credits splashes to recently hit targets
 * and announces each lootshare once. Hit events stamp the attack time that splash crediting needs,
 * the render callback draws a label above each labeled mob, and all state is cleared while the
 * setting is off.
 */
package net.selvotec.mod.diana

import java.util.concurrent.TimeUnit

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.EntityAttachment
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.decoration.ArmorStand
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3
import net.selvotec.mod.SBOKotlin.mc
import net.selvotec.mod.partyfinder.PartyFinderManager
import net.selvotec.mod.settings.categories.Debug
import net.selvotec.mod.settings.categories.Diana
import net.selvotec.mod.utils.Helper.removeFormatting
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.impl.entity.EntitiyHitEvent
import net.selvotec.mod.utils.events.impl.entity.EntityLoadEvent
import net.selvotec.mod.utils.events.impl.entity.EntityUnloadEvent
import net.selvotec.mod.utils.render.RenderUtils3D

object LootshareDisplay : LevelRenderEvents.CollectSubmits {

    /**
     * Threshold fraction of max health; a 2.0B max health needs 20,000,000 credited damage.
     */
    private const val LOOTSHARE_DAMAGE_FRACTION = 0.01
    /**
     * The name stand search tries ids mob.id±1 up to mob.id±5, so at most ten candidates.
     */
    private const val NAME_STAND_MAX_ID_OFFSET = 5
    /**
     * Distances are compared squared, so 6.0 * 6.0 means six blocks.
     */
    private const val NAME_STAND_MAX_DISTANCE_SQ = 6.0 * 6.0
    private const val SPLASH_MAX_DISTANCE_SQ = 5.0 * 5.0
    private const val OWN_SPAWN_MAX_DISTANCE_SQ = 20.0 * 20.0
    /**
     * Each tick moves the label 10% toward the measured height, so 2.5 toward 3.5 becomes 2.6.
     */
    private const val LABEL_HEIGHT_SMOOTHING = 0.1
    private const val LABEL_GAP = 0.03
    private const val DEFAULT_NAME_TAG_HEIGHT = 0.5

    /**
     * One-second budget for a pending mob to get a rare name, or for a pending hologram to get a
     * parsable custom name.
     */
    private val NAME_CHECK_TIMEOUT_NS = TimeUnit.SECONDS.toNanos(1)
    private val ATTACK_WINDOW_NS = TimeUnit.MILLISECONDS.toNanos(900)
    private val OWN_SPAWN_WINDOW_NS = TimeUnit.SECONDS.toNanos(5)
    private val RESPAWN_WINDOW_NS = TimeUnit.SECONDS.toNanos(3)
    private const val RESPAWN_MAX_DISTANCE_SQ = 8.0 * 8.0

    // current/max health on the name stand, e.g. "1.5M/2.0B❤" -> 2.0B max health
    private val healthRegex = "([0-9.,]+[KMB]?)/([0-9.,]+[KMB]?)❤".toRegex()
    // damage splash holograms, optionally prefixed with ✧ or ✯
    private val damageSplashRegex = "^[✧✯]?([0-9.]+[KMBkmb]?)[⚔+✧❤♞☄✷ﬗ✯]*$".toRegex()

    /**
     * Gray strikethrough and aqua, the same look as the §7§m and §b strings returned by
     * overlayStatus.
     */
    private val notLootshared = Component.literal("Lootshared").withStyle { it.withColor(0xAAAAAA).withStrikethrough(true) }
    private val lootshared = Component.literal("Lootshared").withStyle { it.withColor(0x55FFFF) }

    /**
     * own is mutable because takeOverRemoved can OR it in from a reloaded entity; labelHeight
     * keeps a default until a name stand gives a measurement.
     */
    private class Target(val mob: LivingEntity, val type: DianaMobDetect.RareDianaMob, var own: Boolean) {
        var nameStand: ArmorStand? = null
        var maxHealth: Double? = null
        var damage = 0.0
        var lastAttackNanos = 0L
        var announced = false
        var removedNanos = 0L
        var labelHeight = mob.bbHeight + DEFAULT_NAME_TAG_HEIGHT
        var hasLabelHeight = false

        /**
         * The player's own mobs get no label unless the debug test flag is set.
         */
        val isLabeled: Boolean get() = !own || Debug.lootshareDisplayTest
        /**
         * Stays false until a max health has been parsed, whatever damage was counted.
         */
        val isLootshared: Boolean get() {
            val h = maxHealth ?: return false
            return damage >= h * LOOTSHARE_DAMAGE_FRACTION
        }

        /**
         * The 0..window range rejects splashes loaded before the last hit; with a hit at t, a
         * splash at t+500ms counts and one at t+1s does not.
         */
        fun attackedWithin(nanos: Long): Boolean {
            return lastAttackNanos != 0L && nanos - lastAttackNanos in 0..ATTACK_WINDOW_NS
        }
    }

    /**
     * Keyed by entity id, so hits and unloads can look targets up directly.
     */
    private val targets = mutableMapOf<Int, Target>()
    private val pendingMobs = mutableMapOf<LivingEntity, Long>()
    private val pendingSplashes = mutableMapOf<ArmorStand, Long>()
    /**
     * Removed targets live here for RESPAWN_WINDOW_NS so a reload of the same mob can inherit
     * them.
     */
    private val removedTargets = mutableListOf<Target>()

    // own rare mob spawn, consumed when the matching mob loads near the player
    private var ownSpawn: DianaMobDetect.RareDianaMob? = null
    private var ownSpawnNanos = 0L

    fun init() {
        // Order matters: new targets are created before the removed list is pruned, name stands
        // supply maxHealth before splashes are credited, and splashes land before the lootshare
        // check in the same tick.
        Register.onTick(1) {
            if (!Diana.lootshareDisplay) {
                clear()
                return@onTick
            }
            val world = mc.level ?: return@onTick
            val now = System.nanoTime()

            checkPendingMobs(now)
            // Iterates over a copy because removeTarget mutates targets.
            targets.values.toList().forEach { if (!it.mob.isAlive || it.mob.level() != world) removeTarget(it.mob.id) }
            removedTargets.removeIf { now - it.removedNanos > RESPAWN_WINDOW_NS }
            targets.values.forEach { updateNameStand(it) }
            checkPendingSplashes(now)
            targets.values.forEach { announceLootshare(it) }
        }
        LevelRenderEvents.COLLECT_SUBMITS.register(this)
    }

    // remembers the player's own rare spawn so the next matching mob is marked as own
    internal fun onOwnRareSpawn(type: DianaMobDetect.RareDianaMob) {
        // Only the latest own spawn is kept; a newer call replaces it.
        ownSpawn = type
        ownSpawnNanos = System.nanoTime()
    }

    private fun clear() {
        targets.clear()
        pendingMobs.clear()
        pendingSplashes.clear()
        removedTargets.clear()
    }

    /**
     * Unknown ids are ignored; known targets get a removal time and move to removedTargets.
     */
    private fun removeTarget(id: Int) {
        val t = targets.remove(id) ?: return
        t.removedNanos = System.nanoTime()
        removedTargets.add(t)
    }

    // rare mob types currently tracked nearby
    internal fun getRareMobsAround(): List<DianaMobDetect.RareDianaMob> {
        return targets.values.map { it.type }
    }

    fun getOwnMobAround(): Boolean {
        // Always false while the debug test flag is set.
        return targets.values.any { it.own && !Debug.lootshareDisplayTest }
    }

    fun getLootsharedAny(): Boolean {
        return targets.values.any { it.isLabeled && it.isLootshared }
    }

    private fun isShown(): Boolean = Diana.lootshareDisplay && (PartyFinderManager.isInParty() || Debug.lootshareDisplayTest)

    fun overlayStatus(nameStand: ArmorStand): String? {
        if (!isShown()) return null
        // Returns null when hidden or when no labeled target owns this stand.
        val t = targets.values.find { it.nameStand == nameStand && it.isLabeled } ?: return null
        return if (t.isLootshared) "§bLootshared" else "§7§mLootshared"
    }

    // entity events

    fun onEntityLoad(event: EntityLoadEvent) {
        if (!Diana.lootshareDisplay) return
        val entity = event.entity
        if (entity is ArmorStand) {
            // Armor stands are never rare mobs; they are queued as splash candidates only once
            // some target has been hit.
            if (targets.values.any { it.lastAttackNanos != 0L }) pendingSplashes[entity] = System.nanoTime()
            return
        }
        if (entity !is LivingEntity) return
        // Players with a version-4 UUID are skipped; players with other UUID versions are still
        // queued and checked by name.
        if (entity is Player && entity.uuid.version() == 4) return
        pendingMobs[entity] = System.nanoTime()
    }

    fun onEntityUnload(event: EntityUnloadEvent) {
        // Clears the entity from all three collections; a tracked target is kept in removedTargets
        // rather than dropped.
        removeTarget(event.entity.id)
        pendingMobs.remove(event.entity)
        pendingSplashes.remove(event.entity)
    }

    fun onEntityHit(event: EntitiyHitEvent) {
        // Only the local player's hits count toward lootshare.
        if (event.player != mc.player) return
        // Resolves pending mobs first so a hit on a freshly loaded rare mob already finds its
        // target.
        if (pendingMobs.containsKey(event.entity)) checkPendingMobs(System.nanoTime())
        // A hit may land on the mob itself or on its name stand.
        val target = targets[event.entity.id]
            ?: targets.values.find { it.nameStand == event.entity }
            ?: return
        target.lastAttackNanos = System.nanoTime()
    }

    // pending states & resolution

    private fun checkPendingMobs(now: Long) {
        val iterator = pendingMobs.iterator()
        while (iterator.hasNext()) {
            val (mob, loadedNanos) = iterator.next()
            // The name may not be set at load time, so unresolved mobs are retried every tick
            // until the timeout.
            val type = DianaMobDetect.RareDianaMob.fromName(mob.name.string)
            when {
                type != null -> {
                    val target = Target(mob, type, consumeOwnSpawn(type, mob, now))
                    takeOverRemoved(target, now)
                    targets[mob.id] = target
                    iterator.remove()
                }
                // Mobs that are alive and still within the timeout stay pending.
                !mob.isAlive || now - loadedNanos > NAME_CHECK_TIMEOUT_NS -> iterator.remove()
            }
        }
    }

    private fun consumeOwnSpawn(type: DianaMobDetect.RareDianaMob, mob: LivingEntity, now: Long): Boolean {
        val player = mc.player ?: return false
        // The spawn counts as own only for the same type within 5 seconds and 20 blocks; clearing
        // it lets just one mob claim it.
        if (ownSpawn != type || now - ownSpawnNanos > OWN_SPAWN_WINDOW_NS) return false
        if (player.distanceToSqr(mob) > OWN_SPAWN_MAX_DISTANCE_SQ) return false
        ownSpawn = null
        return true
    }

    // carry over damage/state from a recently removed nearby target of the same type (same mob loaded again as a new entity)
    private fun takeOverRemoved(target: Target, now: Long) {
        // Picks the nearest removed target of the same type, removed within 3 seconds and within 8
        // blocks of the new entity, and takes it off the list so it is inherited once.
        val old = removedTargets
            .filter { it.type == target.type && now - it.removedNanos <= RESPAWN_WINDOW_NS && it.mob.distanceToSqr(target.mob) <= RESPAWN_MAX_DISTANCE_SQ }
            .minByOrNull { it.mob.distanceToSqr(target.mob) } ?: return
        removedTargets.remove(old)
        target.own = target.own || old.own
        target.damage = old.damage
        target.lastAttackNanos = old.lastAttackNanos
        target.maxHealth = old.maxHealth
        target.announced = old.announced
    }

    // lootshare (>= 1% of max health) messaging

    private fun announceLootshare(target: Target) {
        // announced is set even when messages are off, so turning messages on later does not
        // announce old lootshares.
        if (target.announced || !target.isLabeled || !target.isLootshared) return
        target.announced = true
        if (!Diana.lootshareMessage) return
        // Outside the debug test and outside a party, nothing is sent.
        when {
            Debug.lootshareDisplayTest -> Chat.chat("§6[SBO] §bLootshared ${target.type.display}!")
            PartyFinderManager.isInParty() -> Chat.pc("[SBO] Lootshared ${target.type.display}!")
        }
    }

    // nameplate stand: tracks the hologram position and parses the max health from "xx.xk/xx.xk❤"

    private fun updateNameStand(target: Target) {
        // Reuses the cached stand while it is alive, otherwise searches and caches a new one.
        val nameStand = target.nameStand?.takeIf { it.isAlive } ?: findNameStand(target)?.also { target.nameStand = it } ?: return
        val match = healthRegex.find(nameStand.name.string.removeFormatting()) ?: return
        // Group 2 is the max health; current health is ignored, and a failed parse keeps the
        // previous value.
        parseNumber(match.groupValues[2])?.let { target.maxHealth = it }

        // label height relative to the mob's feet, smoothed over ticks
        val nameTagOffset = nameStand.attachments.get(EntityAttachment.NAME_TAG, 0, nameStand.yRot).y
        // Height above the mob's feet: stand y 72.0 + offset 1.0 + 0.5 − mob y 70.0 gives 3.5.
        val height = nameStand.y + nameTagOffset + DEFAULT_NAME_TAG_HEIGHT - target.mob.y
        // The first measurement is used as is; later ones are blended in by
        // LABEL_HEIGHT_SMOOTHING.
        target.labelHeight = if (target.hasLabelHeight) target.labelHeight + (height - target.labelHeight) * LABEL_HEIGHT_SMOOTHING else height
        target.hasLabelHeight = true
    }

    private fun findNameStand(target: Target): ArmorStand? {
        val world = mc.level ?: return null
        for (offset in 1..NAME_STAND_MAX_ID_OFFSET) {
            // Nearer ids are tried first, and at each offset the higher id goes before the lower.
            for (id in intArrayOf(target.mob.id + offset, target.mob.id - offset)) {
                val stand = world.getEntity(id) as? ArmorStand ?: continue
                if (stand.distanceToSqr(target.mob) > NAME_STAND_MAX_DISTANCE_SQ) continue
                // The stand's name must contain the mob type's display text, ignoring case.
                if (stand.name.string.contains(target.type.display, ignoreCase = true)) return stand
            }
        }
        return null
    }

    // damage holograms: nearby attack => damage += number

    private fun checkPendingSplashes(now: Long) {
        val iterator = pendingSplashes.iterator()
        while (iterator.hasNext()) {
            val (hologram, loadedNanos) = iterator.next()
            if (!hologram.isAlive || now - loadedNanos > NAME_CHECK_TIMEOUT_NS) {
                iterator.remove()
                continue
            }
            // A hologram with no custom name yet stays pending.
            val name = hologram.customName?.string?.removeFormatting() ?: continue
            // Commas are stripped first, so "✧12,345✧" matches with group 1 "12345".
            val match = damageSplashRegex.matchEntire(name.replace(",", "")) ?: continue
            // Dropped as soon as it matches, even if no target takes it, so each splash counts at
            // most once.
            iterator.remove()
            val number = parseNumber(match.groupValues[1]) ?: continue
            val target = targets.values
                .filter { it.isLabeled && it.attackedWithin(loadedNanos) && hologram.distanceToSqr(it.mob) <= SPLASH_MAX_DISTANCE_SQ }
                .minByOrNull { hologram.distanceToSqr(it.mob) }
                ?: continue
            target.damage += number
        }
    }

    // parses "1,000" "23K" "2.0B"
    private fun parseNumber(raw: String): Double? {
        // "2.0B" gives 2.0 × 1,000,000,000; "1,000" gives 1000.0; a lone "K" or an empty string
        // gives null.
        val s = raw.replace(",", "")
        val multiplier = when (s.lastOrNull()?.uppercaseChar()) {
            'K' -> 1_000.0
            'M' -> 1_000_000.0
            'B' -> 1_000_000_000.0
            else -> return s.toDoubleOrNull()
        }
        return s.dropLast(1).toDoubleOrNull()?.times(multiplier)
    }

    // label rendering

    override fun collectSubmits(context: LevelRenderContext) {
        if (!isShown() || targets.isEmpty()) return
        // The partial tick places labels between tick positions so they follow the mob smoothly.
        val partialTicks = mc.deltaTracker.getGameTimeDeltaPartialTick(true)
        for (target in targets.values) {
            // Own mobs and invisible mobs get no label.
            if (!target.isLabeled || target.mob.isInvisible) continue
            val pos = target.mob.getPosition(partialTicks)
            RenderUtils3D.drawLabel(context, Vec3(pos.x, pos.y + target.labelHeight + LABEL_GAP, pos.z), if (target.isLootshared) lootshared else notLootshared)
        }
    }
}
