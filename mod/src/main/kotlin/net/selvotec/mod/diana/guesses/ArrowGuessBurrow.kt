package net.selvotec.mod.diana.guesses

import java.util.concurrent.TimeUnit
import kotlin.math.floor
import kotlin.math.sqrt
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.world.phys.AABB
import net.selvotec.mod.diana.burrows.BurrowDetector
import net.selvotec.mod.diana.burrows.BurrowParticleClock
import net.selvotec.mod.diana.burrows.ChainTracker
import net.selvotec.mod.settings.categories.Burrows
import net.selvotec.mod.utils.events.impl.diana.BurrowDugEvent
import net.selvotec.mod.utils.events.impl.game.TickEvent
import net.selvotec.mod.utils.events.impl.packets.ParticleReceiveEvent
import net.selvotec.mod.utils.game.World
import net.selvotec.mod.utils.math.SboVec
import net.selvotec.mod.utils.waypoint.Waypoint
import net.selvotec.mod.utils.waypoint.WaypointManager

/** The arrow of dust particles a dig shows points along the way to the chain's next burrow. */
object ArrowGuessBurrow {
    /** Where burrows can be: the Hub's main island. */
    val HUB_BOUNDS = AABB(-300.0, 50.0, -300.0, 250.0, 150.0, 250.0)

    private const val MIN_DISTANCE = 3.0
    private const val MAX_DISTANCE = 200.0
    /** Blocks whose centre lies this far off the arrow's line still count as on it. */
    private const val RAY_WIDTH = 1.5
    private const val MIN_POINTS = 3
    private const val QUIET_TICKS = 2
    private val AFTER_DIG_NANOS = TimeUnit.SECONDS.toNanos(3)

    private val trail = mutableListOf<SboVec>()
    private var quietTicks = 0
    private var dugAt = 0L
    /** The arrow guesses shown, by the chain they are the next step of (null: an arrow no dig was waiting for). */
    private val arrowsOfChain = HashMap<Int?, List<Waypoint>>()

    fun isInHubBounds(pos: SboVec): Boolean = HUB_BOUNDS.contains(pos.x, pos.y, pos.z)

    fun onBurrowDug(event: BurrowDugEvent) {
        trail.clear()
        // The last burrow of a chain shows no arrow.
        dugAt = if (event.current < event.max) System.nanoTime() else 0L
    }

    fun onReceiveParticle(event: ParticleReceiveEvent) {
        if (!Burrows.arrowGuess || !World.isInHub() || dugAt == 0L) return
        val packet = event.packet
        if (packet.particle.type != ParticleTypes.DUST) return
        if (System.nanoTime() - dugAt > AFTER_DIG_NANOS) return
        trail.add(SboVec(packet.x, packet.y, packet.z))
        quietTicks = 0
    }

    fun onTick(event: TickEvent) {
        if (trail.isEmpty() || ++quietTicks < QUIET_TICKS) return
        val points = trail.toList()
        trail.clear()
        if (points.size < MIN_POINTS) return
        dugAt = 0L
        guess(points)
    }

    private fun guess(points: List<SboVec>) {
        val candidates = candidates(points)
        if (candidates.isEmpty()) {
            if (Burrows.showTitleWhenFailure) BurrowDetector.requestSpade("the arrow guess failed")
            return
        }
        // Blocks further apart than the particles show: only the spade can tell which it is.
        if (Burrows.showTitleWhenFailure && candidates.first().distanceTo(candidates.last()) > BurrowParticleClock.SHOWN_RANGE) {
            BurrowDetector.requestSpade("the guesses are too far apart")
        }
        ChainTracker.onArrowGuess(points.first(), candidates)
        // A new arrow replaces the guesses of its own chain only; other chains keep theirs.
        val chain = ChainTracker.stepAt(candidates.first())?.chain
        arrowsOfChain.remove(chain)?.forEach { WaypointManager.removeWaypoint(it) }
        val shown = if (Burrows.showArrowSubGuesses) candidates else candidates.take(1)
        arrowsOfChain[chain] = shown.mapIndexed { i, pos ->
            val name = if (i == 0) "Arrow Guess" else "Sub Guess"
            Waypoint(name, pos.x.toInt(), pos.y.toInt(), pos.z.toInt(), "arrow", ChainTracker.stepAt(pos)?.step ?: 0).also { WaypointManager.addWaypoint(it) }
        }
    }

    /**
     * The possible burrow blocks the arrow points at, nearest first: the arrow runs from its first
     * particle to its last, and only its direction on the ground counts.
     */
    internal fun candidates(points: List<SboVec>): List<SboVec> {
        val tail = points.first()
        val tip = points.last()
        val length = sqrt((tip.x - tail.x) * (tip.x - tail.x) + (tip.z - tail.z) * (tip.z - tail.z))
        if (length < 0.5) return emptyList()
        val dx = (tip.x - tail.x) / length
        val dz = (tip.z - tail.z) / length
        val columns = LinkedHashMap<Pair<Int, Int>, Double>()
        var along = MIN_DISTANCE
        while (along <= MAX_DISTANCE) {
            val cx = floor(tip.x + dx * along).toInt()
            val cz = floor(tip.z + dz * along).toInt()
            for (ox in -2..2) for (oz in -2..2) {
                val bx = cx + ox
                val bz = cz + oz
                val rx = bx + 0.5 - tip.x
                val rz = bz + 0.5 - tip.z
                val forward = rx * dx + rz * dz
                val aside = kotlin.math.abs(rx * dz - rz * dx)
                if (forward >= MIN_DISTANCE && aside <= RAY_WIDTH) columns.putIfAbsent(bx to bz, forward)
            }
            along += 0.5
        }
        val result = mutableListOf<Pair<SboVec, Double>>()
        for ((column, forward) in columns) for (y in HUB_BOUNDS.minY.toInt() until HUB_BOUNDS.maxY.toInt()) {
            val block = SboVec(column.first, y, column.second)
            if (isInHubBounds(block) && BurrowSpots.isPossible(block)) result.add(block to forward)
        }
        return result.sortedBy { it.second }.map { it.first }
    }
}
