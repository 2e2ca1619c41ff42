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
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.partyfinder.PartyFinderManager
import net.selvotec.mod.settings.categories.Debug
import net.selvotec.mod.settings.categories.RareMobs
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.impl.entity.EntityHitEvent
import net.selvotec.mod.utils.events.impl.entity.EntityLoadEvent
import net.selvotec.mod.utils.events.impl.entity.EntityUnloadEvent
import net.selvotec.mod.utils.game.World
import net.selvotec.mod.utils.render.RenderUtils3D

object LootshareDisplay : LevelRenderEvents.CollectSubmits {
    const val DEFAULT_TEXT = "Lootshare Secured"
    const val MARKER = "[SBO-LS]"

    // lootshare counts once 1% of the max health has been dealt
    private const val LOOTSHARE_DAMAGE_FRACTION = 0.01

    private const val NAME_STAND_MAX_ID_OFFSET = 5

    // furthest distance of a health tag from its mob
    private const val NAME_STAND_MAX_DISTANCE_SQ = 36.0

    // furthest distance of a damage splash from its mob
    private const val SPLASH_MAX_DISTANCE_SQ = 25.0

    // furthest distance of your own spawned mob from you
    private const val OWN_SPAWN_MAX_DISTANCE_SQ = 400.0

    // how fast the label height follows the mobs movement, smooths jittery health tags
    private const val LABEL_HEIGHT_SMOOTHING = 0.1
    private const val LABEL_GAP = 0.03
    private const val DEFAULT_NAME_TAG_HEIGHT = 0.5

    private val NAME_CHECK_TIMEOUT_NS = TimeUnit.SECONDS.toNanos(1)
    private val ATTACK_WINDOW_NS = TimeUnit.MILLISECONDS.toNanos(900)
    private val OWN_SPAWN_WINDOW_NS = TimeUnit.SECONDS.toNanos(5)
    private val RESPAWN_WINDOW_NS = TimeUnit.SECONDS.toNanos(3)

    // furthest a new mob can spawn from its predecessor and still count as the same one
    private const val RESPAWN_MAX_DISTANCE_SQ = 64.0

    /**
     * In "1.2M/10M❤", group 1 is the health and group 2 the max health.
     */
    internal val healthRegex = Regex("([0-9.,]+[KMB]?)/([0-9.,]+[KMB]?)❤")
    private val damageSplashRegex = Regex("^[✧✯]?([0-9.]+[KMBkmb]?)[⚔+✧❤♞☄✷ﬗ✯]*$")

    private val notLootshared: Component = Component.literal("Lootshared").withStyle { it.withColor(0xAAAAAA).withStrikethrough(true) }
    private val lootshared: Component = Component.literal("Lootshared").withStyle { it.withColor(0x55FFFF) }

    private val targets = mutableMapOf<Int, Target>()
    private val pendingMobs = mutableMapOf<LivingEntity, Long>()
    private val pendingSplashes = mutableMapOf<ArmorStand, Long>()

    // mobs that despawned recently, kept so their record survives a quick respawn
    private val removedTargets = mutableListOf<Target>()

    private var ownSpawn: RareMob? = null
    private var ownSpawnNanos = 0L

    fun init() {
        Register.onTick(1) {
            // All state is dropped when the display is off, there is no level, or the player is
            // outside the hub.
            if (!RareMobs.lootshareDisplay || SBOKotlin.mc.level == null || !World.isInHub()) {
                clear()
                return@onTick
            }

            val now = System.nanoTime()
            checkPendingMobs(now)
            // Copied first because removeTarget changes the map during this loop.
            targets.values.toList().forEach { target ->
                if (!World.isValidEntityInHub(target.mob, false)) removeTarget(target.mob.id)
            }
            // A removed record can only be taken over within 3 s of its removal.
            removedTargets.removeIf { now - it.removedNanos > RESPAWN_WINDOW_NS }
            // Runs before splashes so max health is known. Splashes run before old hits are
            // dropped, and the announcement comes last so it sees this tick's damage.
            targets.values.forEach { updateNameStand(it) }
            checkPendingSplashes(now)
            targets.values.forEach {
                it.dropOldHits(now)
                announceLootshare(it)
            }
        }
        LevelRenderEvents.COLLECT_SUBMITS.register(this)
    }

    internal fun onOwnRareSpawn(type: RareMob) {
        ownSpawn = type
        ownSpawnNanos = System.nanoTime()
    }

    private fun clear() {
        targets.clear()
        pendingMobs.clear()
        pendingSplashes.clear()
        removedTargets.clear()
    }

    private fun removeTarget(id: Int) {
        targets.remove(id)?.let {
            // The timestamp starts the respawn window for takeOverRemoved.
            it.removedNanos = System.nanoTime()
            removedTargets.add(it)
        }
    }

    private class Target(
        val mob: LivingEntity,
        val type: RareMob,
        // set once you have been seen to spawn this mob
        var own: Boolean,
    ) {
        var nameStand: ArmorStand? = null
        var maxHealth: Double? = null
        var damage = 0.0
        val hits = ArrayDeque<Long>()
        var announced = false

        // a confirmed lootshare for this mob has already been claimed
        var lootshareConsumed = false
        var removedNanos = 0L
        var labelHeight = mob.bbHeight + DEFAULT_NAME_TAG_HEIGHT
        var hasLabelHeight = false

        /**
         * Your own mobs are labeled only in test mode.
         */
        val isLabeled: Boolean get() = isEnabled(type) && (!own || Debug.lootshareDisplayTest)
        val isLootshared: Boolean
            get() = maxHealth?.let { damage >= it * LOOTSHARE_DAMAGE_FRACTION } ?: false

        // the first hit that could plausibly have caused a damage splash of this age
        fun hitBefore(nanos: Long): Long? = hits.firstOrNull {
            // Accepts only hits at or before the splash load and at most 900 ms earlier. Hits are
            // appended in time order, so this returns the oldest such hit.
            nanos - it in 0..ATTACK_WINDOW_NS
        }

        fun dropOldHits(now: Long) {
            // Hits live for the attack window plus the name timeout (1.9 s). A splash can load up
            // to 900 ms after its hit and have its name read up to 1 s later, so dropping sooner
            // would lose the match.
            while (hits.isNotEmpty() && now - hits.first() > ATTACK_WINDOW_NS + NAME_CHECK_TIMEOUT_NS) {
                hits.removeFirst()
            }
        }
    }

    // whether a mob is enabled in both the share and the receive settings
    private fun isEnabled(mob: RareMob): Boolean = mob in RareMobs.ShareMobs && mob in RareMobs.ReceiveMobs

    // tracked rare mobs that are enabled
    internal val rareMobsAround: List<RareMob>
        get() = targets.values.asSequence().map { it.type }.filter { isEnabled(it) }.toList()
    val ownMobAround: Boolean get() = targets.values.any { it.own && isEnabled(it.type) && !Debug.lootshareDisplayTest }
    val lootsharedAny: Boolean get() = targets.values.any { it.isLabeled && it.isLootshared }

    // claims the confirmed lootshare for a mob type, once per target
    internal fun consumeConfirmedLootshare(name: String): Boolean {
        val mob = RareMob.fromName(name) ?: return false
        // Removed records are searched too, so a lootshare confirmed just after despawn can still
        // be claimed.
        val target = (targets.values.asSequence() + removedTargets.asSequence())
            .firstOrNull { it.type == mob && it.isLootshared && !it.lootshareConsumed } ?: return false
        target.lootshareConsumed = true
        return true
    }

    // the label only shows in a party or in test mode
    private val isShown: Boolean get() = RareMobs.lootshareDisplay && (PartyFinderManager.isInParty() || Debug.lootshareDisplayTest)

    // the label text for a name stand, or null if it has none
    fun overlayStatus(nameStand: ArmorStand): String? {
        if (!isShown) return null
        val target = targets.values.firstOrNull { it.nameStand == nameStand && it.isLabeled } ?: return null
        // Matches the two label components: aqua, or gray with strikethrough.
        return if (target.isLootshared) "§bLootshared" else "§7§mLootshared"
    }

    fun onEntityLoad(event: EntityLoadEvent) {
        if (!RareMobs.lootshareDisplay || !World.isInHub()) return
        when (val entity = event.entity) {
            is ArmorStand -> {
                // only possible splashes while a target has recent hits; the name is read
                // in the tick loop once it has been set
                if (targets.values.any { it.hits.isNotEmpty() }) pendingSplashes[entity] = System.nanoTime()
            }
            is LivingEntity -> {
                // Players with a version 4 UUID are skipped; other player entities stay
                // candidates, since a rare mob can be a player entity whose name is read in
                // checkPendingMobs.
                if (entity is Player && entity.uuid.version() == 4) return
                pendingMobs[entity] = System.nanoTime()
            }
        }
    }

    fun onEntityUnload(event: EntityUnloadEvent) {
        removeTarget(event.entity.id)
        pendingMobs.remove(event.entity)
        pendingSplashes.remove(event.entity)
    }

    fun onEntityHit(event: EntityHitEvent) {
        if (event.player != SBOKotlin.mc.player) return
        val entity = event.entity
        // resolve a mob this hit just loaded before the hit is attributed
        if (pendingMobs.containsKey(entity)) {
            checkPendingMobs(System.nanoTime())
        }
        // A hit on the mob's health tag counts as a hit on the mob.
        val target = targets[entity.id] ?: targets.values.firstOrNull { it.nameStand == entity } ?: return
        target.hits.addLast(System.nanoTime())
    }

    private fun checkPendingMobs(now: Long) {
        val iterator = pendingMobs.iterator()
        while (iterator.hasNext()) {
            val (mob, loadNanos) = iterator.next()
            val name = (mob as? Player)?.name ?: mob.customName
            val type = name?.let { RareMob.fromName(it.string) }
            when {
                // resolved mobs stay tracked until they actually despawn, health gets updated regularly
                type != null -> {
                    val target = Target(mob, type, consumeOwnSpawn(type, mob, now))
                    takeOverRemoved(target, now)
                    targets[mob.id] = target
                    iterator.remove()
                }
                // Dropped once invalid, or after 1 s without a recognized name.
                !World.isValidEntityInHub(mob, false) || now - loadNanos > NAME_CHECK_TIMEOUT_NS -> iterator.remove()
            }
        }
    }

    private fun consumeOwnSpawn(type: RareMob, mob: LivingEntity, now: Long): Boolean {
        val player = SBOKotlin.mc.player ?: return false
        if (ownSpawn != type || now - ownSpawnNanos > OWN_SPAWN_WINDOW_NS) return false
        if (player.distanceToSqr(mob) > OWN_SPAWN_MAX_DISTANCE_SQ) return false
        // Cleared so one spawn marks at most one mob as your own.
        ownSpawn = null
        return true
    }

    // a respawned mob gets a new entity id, so carry over the record of a nearby recently removed one
    private fun takeOverRemoved(target: Target, now: Long) {
        val old = removedTargets.asSequence()
            .filter {
                it.type == target.type && now - it.removedNanos <= RESPAWN_WINDOW_NS &&
                    it.mob.distanceToSqr(target.mob) <= RESPAWN_MAX_DISTANCE_SQ
            }
            .minByOrNull { it.mob.distanceToSqr(target.mob) } ?: return
        removedTargets.remove(old)
        // Damage, hits, max health and the announced flag carry over, so a respawned mob keeps its
        // progress and is not announced twice.
        target.own = target.own || old.own
        target.damage = old.damage
        target.hits.addAll(old.hits)
        target.maxHealth = old.maxHealth
        target.announced = old.announced
    }

    private fun announceLootshare(target: Target) {
        // Announced at most once per target. The flag is set even when the chat message is off, so
        // enabling it later doesn't announce an old mob.
        if (target.announced || !target.isLabeled || !target.isLootshared || !isShown) return
        target.announced = true
        // the chat message is optional
        if (!RareMobs.lootshareMessage) return

        // An empty setting falls back to the default text.
        val raw = TextUtil.joinLines(RareMobs.lootshareText).ifEmpty { LootshareDisplay.DEFAULT_TEXT }
        // {mob} becomes the display name, and & becomes the section sign for color codes.
        val text = raw.replace("{mob}", target.type.display).replace('&', '§')
        if (Debug.lootshareDisplayTest) {
            Chat.chat("§6[SBO] §b$text §7$MARKER")
        } else if (PartyFinderManager.isInParty()) {
            // party chat, tagged with the marker
            Chat.pc("${TextUtil.removeFormatting(text)} $MARKER")
        }
    }

    private fun updateNameStand(target: Target) {
        val nameStand = target.nameStand?.takeIf { World.isValidEntityInHub(it, false) } ?: findNameStand(target)?.also {
            target.nameStand = it
        } ?: return
        // Without a name the previous max health and height are kept.
        val name = nameStand.customName ?: return

        val match = healthRegex.find(TextUtil.removeFormatting(name.string)) ?: return
        parseNumber(match.groupValues[2])?.let {
            target.maxHealth = it
        }

        val nameTagHeight = nameStand.attachments[EntityAttachment.NAME_TAG, 0, nameStand.yRot]
        // The height is measured from the mob's feet to just above the tag.
        val height = nameStand.y + nameTagHeight.y + DEFAULT_NAME_TAG_HEIGHT - target.mob.y
        // ease towards the new height instead of jumping to it
        target.labelHeight = if (target.hasLabelHeight) {
            // For example, at 2.0 with a new height of 3.0, the next tick gives 2.1.
            target.labelHeight + (height - target.labelHeight) * LABEL_HEIGHT_SMOOTHING
        } else {
            height
        }
        target.hasLabelHeight = true
    }

    // looks for the mob's health tag among the entity ids next to it
    private fun findNameStand(target: Target): ArmorStand? {
        val world = SBOKotlin.mc.level ?: return null
        for (offset in 1..NAME_STAND_MAX_ID_OFFSET) {
            // Checks +offset then -offset, nearest ids first, for up to ten entities.
            for (id in intArrayOf(target.mob.id + offset, target.mob.id - offset)) {
                val stand = world.getEntity(id) as? ArmorStand ?: continue
                // 36 is six blocks squared.
                if (stand.distanceToSqr(target.mob) > NAME_STAND_MAX_DISTANCE_SQ) continue
                val name = stand.customName ?: continue
                // Only a stand whose name contains the mob's display name counts.
                if (name.string.contains(target.type.display)) return stand
            }
        }
        return null
    }

    private fun checkPendingSplashes(now: Long) {
        val iterator = pendingSplashes.iterator()
        while (iterator.hasNext()) {
            val (stand, loadNanos) = iterator.next()
            if (!World.isValidEntityInHub(stand, false) || now - loadNanos > NAME_CHECK_TIMEOUT_NS) {
                iterator.remove()
                continue
            }

            // The name may not be set at load time; the stand stays pending until it has one or
            // the timeout passes.
            val text = stand.customName?.string ?: continue
            // Commas are stripped because the splash pattern has no comma.
            val match = damageSplashRegex.matchEntire(TextUtil.removeFormatting(text).replace(",", "")) ?: continue
            // A splash is consumed once its text matches, even if no number parses or no mob
            // qualifies.
            iterator.remove()
            val amount = parseNumber(match.groupValues[1]) ?: continue

            // the nearest labeled mob that was hit shortly before the splash appeared
            val target = targets.values.asSequence()
                .filter {
                    it.isLabeled && it.hitBefore(loadNanos) != null &&
                        stand.distanceToSqr(it.mob) <= SPLASH_MAX_DISTANCE_SQ
                }
                .minByOrNull { stand.distanceToSqr(it.mob) } ?: continue
            // Removes the matched hit so one hit is credited to at most one splash.
            target.hitBefore(loadNanos)?.let { target.hits.remove(it) }
            target.damage += amount
        }
    }

    // parses numbers with an optional K, M or B suffix
    internal fun parseNumber(raw: String): Double? {
        val string = raw.replace(",", "")
        // For example, "1.5M" gives 1,500,000 and "2,000" gives 2000. An empty or unparsable
        // string gives null.
        val multiplier = when (string.lastOrNull()?.uppercaseChar()) {
            'K' -> 1e3
            'M' -> 1e6
            'B' -> 1e9
            else -> return string.toDoubleOrNull()
        }
        return string.dropLast(1).toDoubleOrNull()?.let { it * multiplier }
    }

    override fun collectSubmits(context: LevelRenderContext) {
        if (!isShown) return
        if (targets.isEmpty()) return
        // The partial tick makes the label follow the mob's rendered position between ticks.
        val partialTick = SBOKotlin.mc.deltaTracker.getGameTimeDeltaPartialTick(true)
        targets.values.forEach { target ->
            if (!target.isLabeled || target.mob.isInvisible) return@forEach
            val pos = target.mob.getPosition(partialTick)
            val labelPos = Vec3(pos.x, pos.y + target.labelHeight + LABEL_GAP, pos.z)
            RenderUtils3D.drawLabel(context, labelPos, if (target.isLootshared) lootshared else notLootshared)
        }
    }
}
