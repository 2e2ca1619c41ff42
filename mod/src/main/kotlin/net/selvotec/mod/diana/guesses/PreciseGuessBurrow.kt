package net.selvotec.mod.diana.guesses

import java.util.concurrent.TimeUnit
import kotlin.math.floor
import kotlin.math.sqrt
import net.fabricmc.fabric.api.event.player.UseItemCallback
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.diana.DianaState
import net.selvotec.mod.diana.burrows.ChainTracker
import net.selvotec.mod.settings.categories.Burrows
import net.selvotec.mod.utils.events.impl.game.TickEvent
import net.selvotec.mod.utils.events.impl.packets.ParticleReceiveEvent
import net.selvotec.mod.utils.game.World
import net.selvotec.mod.utils.math.SboVec
import net.selvotec.mod.utils.math.SboVec.Companion.toSboVec
import net.selvotec.mod.utils.waypoint.Waypoint
import net.selvotec.mod.utils.waypoint.WaypointManager

/**
 * A spade use answers with a curve of lava drip particles thrown from the player like a ball: the
 * guess is where that curve comes back down to the ground the player stands on.
 */
object PreciseGuessBurrow {
    private val ANSWER_NANOS = TimeUnit.SECONDS.toNanos(3)
    private const val QUIET_TICKS = 2
    private const val MIN_POINTS = 4
    private const val EYE_HEIGHT = 1.62

    /** Whether the spade answered its last use with particles. */
    var spadeAnswered = false
        private set

    private val points = mutableListOf<SboVec>()
    private var usedAt = 0L
    private var from: SboVec? = null
    private var quietTicks = 0

    fun init() {
        UseItemCallback.EVENT.register { _, _, hand ->
            if (hand == InteractionHand.MAIN_HAND && DianaState.hasSpade && World.isInHub()) onUseSpade()
            InteractionResult.PASS
        }
    }

    private fun onUseSpade() {
        val player = SBOKotlin.mc.player ?: return
        spadeAnswered = false
        points.clear()
        usedAt = System.nanoTime()
        from = player.eyePosition.toSboVec()
        SpadeGuessOptimizer.onUseSpade()
    }

    fun onReceiveParticle(event: ParticleReceiveEvent) {
        val packet = event.packet
        if (packet.particle.type != ParticleTypes.DRIPPING_LAVA || packet.count != 2 || packet.maxSpeed != -0.5f) return
        if (usedAt == 0L || System.nanoTime() - usedAt > ANSWER_NANOS) return
        spadeAnswered = true
        points.add(SboVec(packet.x, packet.y, packet.z))
        quietTicks = 0
    }

    fun onTick(event: TickEvent) {
        if (points.isEmpty() || ++quietTicks < QUIET_TICKS) return
        val curve = points.toList()
        val thrownFrom = from ?: return
        points.clear()
        usedAt = 0L
        if (!Burrows.spadeGuess) return
        val guess = guess(curve, thrownFrom.y - EYE_HEIGHT - 1) ?: return SpadeGuessOptimizer.onUseFailed()
        SpadeGuessOptimizer.onSpadeGuess(thrownFrom, guess)
        ChainTracker.onSpadeGuess(guess)
        WaypointManager.getWaypointsOfType("guess").forEach { WaypointManager.removeWaypoint(it) }
        WaypointManager.addWaypoint(Waypoint("Guess", guess.x.toInt(), guess.y.toInt(), guess.z.toInt(), "guess", ChainTracker.stepAt(guess)?.step ?: 0))
    }

    /**
     * Fits x, y and z of the particles, in their order, as parabolas and follows them on to where
     * y falls to [groundY]: that block is the guess. Null for a curve that never comes down.
     */
    internal fun guess(curve: List<SboVec>, groundY: Double): SboVec? {
        if (curve.size < MIN_POINTS) return null
        val fx = fit(curve.map { it.x })
        val fy = fit(curve.map { it.y })
        val fz = fit(curve.map { it.z })
        val a = fy[2]
        val b = fy[1]
        val c = fy[0] - groundY
        if (a >= 0) return null
        val discriminant = b * b - 4 * a * c
        if (discriminant < 0) return null
        val t = (-b - sqrt(discriminant)) / (2 * a)
        if (t < curve.size - 1) return null
        fun at(f: DoubleArray) = f[0] + f[1] * t + f[2] * t * t
        return SboVec(floor(at(fx)), floor(groundY), floor(at(fz)))
    }

    /** Least squares c0 + c1 t + c2 t² through values at t = 0, 1, 2, … */
    private fun fit(values: List<Double>): DoubleArray {
        val m = Array(3) { DoubleArray(4) }
        values.forEachIndexed { t, v ->
            val powers = doubleArrayOf(1.0, t.toDouble(), t.toDouble() * t)
            for (i in 0..2) {
                for (j in 0..2) m[i][j] += powers[i] * powers[j]
                m[i][3] += powers[i] * v
            }
        }
        for (col in 0..2) {
            val pivot = (col..2).maxBy { kotlin.math.abs(m[it][col]) }
            val swap = m[col]; m[col] = m[pivot]; m[pivot] = swap
            for (row in 0..2) if (row != col) {
                val factor = m[row][col] / m[col][col]
                for (k in col..3) m[row][k] -= factor * m[col][k]
            }
        }
        return DoubleArray(3) { m[it][3] / m[it][it] }
    }
}
