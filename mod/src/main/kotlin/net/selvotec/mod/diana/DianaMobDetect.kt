package net.selvotec.mod.diana

import it.unimi.dsi.fastutil.ints.IntOpenHashSet
import it.unimi.dsi.fastutil.ints.IntSet
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.decoration.ArmorStand
import net.selvotec.mod.SBOKotlin.mc
import net.selvotec.mod.diana.tracker.RareMobs as RareMobCounter
import net.selvotec.mod.settings.categories.RareMobs
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.events.impl.entity.EntityLoadEvent
import net.selvotec.mod.utils.events.impl.entity.EntityUnloadEvent
import net.selvotec.mod.utils.game.World
import net.selvotec.mod.utils.waypoint.WaypointManager

/**
 * Finds Diana mobs by their name tags. One that appears next to the player in the hub is the
 * player's own spawn: it is counted, shared, not labelled by the lootshare display and its kill timed.
 */
object DianaMobDetect {
    private const val SPAWN_RANGE_SQ = 8.0 * 8.0
    private const val NEARBY_DEATH_SQ = 30.0 * 30.0
    /** A mob's health tag stands this close to it (as `LootshareDisplay` finds a mob's name stand). */
    private const val NAME_STAND_SQ = 6.0 * 6.0
    private val DIANA_MOBS = RareMob.entries.map { it.display } + listOf(
        "Minos Champion", "Minotaur", "Gaia Construct", "Harpy", "Cretan Bull",
        "Stranded Nymph", "Siamese Lynxes", "Minos Hunter",
    )

    val rareMobNames: Collection<String> = RareMob.entries.map { it.display }

    private class Found(val entity: Entity, val mob: String, val own: Boolean, val tag: Boolean)

    private val found = LinkedHashMap<Int, Found>()
    private var spawning: Entity? = null

    val knownDianaMobEntityIds: IntSet get() = IntOpenHashSet(found.keys)

    val trackedRareMobs: List<Pair<Entity, RareMob>>
        get() = found.values.mapNotNull { f -> RareMob.fromName(f.mob)?.let { f.entity to it } }

    fun onEntityLoad(event: EntityLoadEvent) {
        val entity = event.entity
        if (!World.isValidEntityInHub(entity, false)) return
        val name = entity.customName?.string?.let(TextUtil::removeFormatting) ?: return
        val mob = DIANA_MOBS.firstOrNull { name.contains(it) } ?: return
        // A found mob's health tag is that mob (kept for its tag), not another spawn.
        val tag = entity is ArmorStand && found.values.any { it.mob == mob && it.entity.distanceToSqr(entity) <= NAME_STAND_SQ }
        val player = mc.player ?: return
        val own = player.distanceToSqr(entity) <= SPAWN_RANGE_SQ
        found[entity.id] = Found(entity, mob, own && !tag, tag)
        if (tag) return
        if (!own) return onOthersMob(entity, mob)
        RareMob.fromName(mob)?.let(LootshareDisplay::onOwnRareSpawn)
        spawning = entity
        RareMobCounter.countSpawn(mob)
        spawning = null
        RareMobKillTime.onMobSpawn(mob, false)
    }

    fun onEntityUnload(event: EntityUnloadEvent) {
        val f = found.remove(event.entity.id) ?: return
        // A mob's health tag goes with it: its death counts once.
        if (f.entity.isAlive || f.tag) return
        val distanceSq = mc.player?.distanceToSqr(f.entity) ?: Double.MAX_VALUE
        if (!f.own) {
            RareMob.fromName(f.mob)?.let { DianaState.onOthersRareMobDeath(it, distanceSq) }
            return
        }
        val nearby = distanceSq <= NEARBY_DEATH_SQ
        RareMobKillTime.onMobDeath(f.mob, nearby)
    }

    /** Another player's rare mob in a loaded chunk gets a waypoint when the world is scanned for them. */
    private fun onOthersMob(entity: Entity, mob: String) {
        val rare = RareMob.fromName(mob) ?: return
        if (RareMobs.scanWorldForRareMob) WaypointManager.addRareMobWaypoint(rare.display, entity.blockX, entity.y.toInt(), entity.blockZ)
    }

    /** The player's rare mob spawned: its spot goes to the party (or public chat) when set. */
    fun onRareSpawn(name: String) {
        val rare = RareMob.fromName(name) ?: return
        val at = spawning ?: mc.player ?: return
        if (!RareMobs.shareRareMob || rare !in RareMobs.ShareMobs) return
        val msg = "x: ${at.blockX}, y: ${at.y.toInt()}, z: ${at.blockZ} | ${rare.display}"
        if (RareMobs.shareRareMobInPublicChat) Chat.say(msg) else Chat.pc(msg)
    }
}
