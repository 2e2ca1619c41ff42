package net.selvotec.mod.diana.burrows

import kotlin.math.floor
import kotlin.time.Duration.Companion.seconds
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.diana.DianaState
import net.selvotec.mod.diana.guesses.SpadeGuessOptimizer
import net.selvotec.mod.diana.tracker.Tracker
import net.selvotec.mod.settings.categories.Burrows
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.collection.TimeLimitedSet
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.impl.diana.BurrowDugEvent
import net.selvotec.mod.utils.events.impl.packets.ParticleReceiveEvent
import net.selvotec.mod.utils.game.World
import net.selvotec.mod.utils.math.SboVec
import net.selvotec.mod.utils.waypoint.Waypoint
import net.selvotec.mod.utils.waypoint.WaypointManager

/** Burrows found from their particles, and what digging one does. */
object BurrowDetector {
    /** A dig is of the nearest burrow within this distance of the player. */
    private const val DIG_DISTANCE = 6.0
    /** Guesses this close to a found or dug burrow were guesses of it. */
    private const val GUESS_DISTANCE = 5.0

    private val burrows = HashMap<SboVec, Waypoint>()
    /** Late particles of a dug burrow make no new waypoint. */
    private val dug = TimeLimitedSet<SboVec>(10.seconds)

    fun init() {
        Register.command("sboclearburrows") {
            WaypointManager.getAllGuessesAndBurrows().forEach { WaypointManager.removeWaypoint(it) }
            burrows.clear()
            ChainTracker.clear()
            SpadeGuessOptimizer.reset()
            Chat.chat("§6[SBO] §eBurrow waypoints cleared.")
        }
    }

    fun onParticleReceive(event: ParticleReceiveEvent) {
        if (!Burrows.closeBurrowDetection || !World.isInHub() || !DianaState.hasSpade) return
        val name = ParticleTypes.getParticleType(event.packet)?.burrowName ?: return
        // The particles rise from the block above the burrow.
        val packet = event.packet
        val pos = SboVec(floor(packet.x), floor(packet.y) - 1, floor(packet.z))
        if (pos in dug) return
        val known = burrows[pos]
        if (known != null && known.name == name && known in WaypointManager.getWaypointsOfType("burrow")) return
        known?.let { WaypointManager.removeWaypoint(it) }
        // a burrow on the spot of a chain that expired starts afresh
        ExpiredChains.take(pos)
        val waypoint = Waypoint(name, pos.x.toInt(), pos.y.toInt(), pos.z.toInt(), "burrow", ChainTracker.stepAt(pos)?.step ?: 0)
        burrows[pos] = waypoint
        WaypointManager.addWaypoint(waypoint)
        removeGuessesNear(pos)
    }

    fun onBurrowDug(event: BurrowDugEvent) {
        val player = SBOKotlin.mc.player
        val at = player?.let { SboVec(it.x, it.y, it.z) }
        val burrow = at?.let { p -> burrows.values.filter { it.pos.distanceTo(p) <= DIG_DISTANCE }.minByOrNull { it.pos.distanceTo(p) } }
        val pos = burrow?.pos
        if (burrow != null && pos != null) {
            WaypointManager.removeWaypoint(burrow)
            burrows.remove(pos)
            dug.add(pos)
            BurrowMap.record(pos)?.let { SBOKotlin.logger.debug("Burrow at {} not recorded: {}", pos, it) }
            removeGuessesNear(pos)
        }
        Tracker.trackBurrow()
        ChainTracker.onBurrowDug(event.current, event.max, pos)
        if (event.current >= event.max) SpadeGuessOptimizer.reset(true) else SpadeGuessOptimizer.onChainDig()
        if (event.current >= event.max && Burrows.showTitleWhenChainEnds && !Burrows.spadeGuessOptimizer && at != null && nothingWithin(at, Burrows.chainEndTitleDistance)) {
            requestSpade("the chain ended")
        }
    }

    /** No guess or burrow within [distance] blocks of [at]; at 0 nothing counts as within. */
    private fun nothingWithin(at: SboVec, distance: Int): Boolean =
        WaypointManager.getAllGuessesAndBurrows().none { it.pos.distanceTo(at) < distance }

    /** Asks the player to use the spade, for [reason] ("spot": standing on the spade spot). */
    fun requestSpade(reason: String) {
        val subtitle = when (reason) {
            "spot" -> "§7you are at the spade spot"
            else -> "§7$reason"
        }
        Chat.showTitle("§6Use your spade", subtitle, 0, 30, 5)
    }

    private fun removeGuessesNear(pos: SboVec) {
        WaypointManager.getAllGuessesAndBurrows()
            .filter { it.type != "burrow" && it.pos.distanceTo(pos) <= GUESS_DISTANCE }
            .forEach { WaypointManager.removeWaypoint(it) }
    }
}
