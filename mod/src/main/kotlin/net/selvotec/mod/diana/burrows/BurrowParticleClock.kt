package net.selvotec.mod.diana.burrows

import kotlin.collections.ArrayDeque
import kotlin.math.abs

import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.events.impl.game.TickEvent
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent
import net.selvotec.mod.utils.events.impl.packets.ParticleReceiveEvent
import net.selvotec.mod.utils.game.InventoryUtils
import net.selvotec.mod.utils.game.ServerStats
import net.selvotec.mod.utils.game.World
import net.selvotec.mod.utils.math.SboVec

object BurrowParticleClock {
    const val SHOWN_RANGE = 31.0

    private const val CYCLE_TICKS = 22
    private const val PERIOD_NANOS = 1_102_000_000L
    private const val LEAD_NANOS = 550_000_000L
    private const val MARGIN_NANOS = 300_000_000L
    private const val SHOWN_SLACK_NANOS = 200_000_000L
    private const val QUIET_NANOS = MARGIN_NANOS
    private const val TRUST_NANOS = 180_000_000_000L
    private const val OFF_CLOCK_NANOS = 80_000_000L
    private const val SAME_PLACE_SQ = 1.0

    private const val POSITIONS = 32

    private class Position(val time: Long, val pos: SboVec)

    private val positions = ArrayDeque<Position>(POSITIONS)

    private var lastParticle = 0L
    private var firstShown = 0L

    /** Set only by the first particle after a quiet [QUIET_NANOS]. */
    private var clockPoint = 0L
    private var clockTick = Double.NaN
    private var offClockStart = 0L

    private fun setClockPoint(time: Long) {
        clockPoint = time
        clockTick = ServerStats.serverTickAt(time) ?: Double.NaN
    }

    /**
     * Signed distance from time to the nearest clock point, in [-period/2, period/2). With point 0
     * and period 1102 ms, time 1000 ms gives 449 - 551 = -102 ms.
     */
    private fun offBy(time: Long, point: Long, period: Long): Long =
        Math.floorMod(time - point + period / 2, period) - period / 2

    private class Clock(val point: Long, val period: Long, val known: Boolean)

    private fun clock(spadeOut: Long): Clock {
        /**
         * Tick-based timing is used only while the server tick can still be mapped to the current
         * time. Otherwise the raw nanosecond point and the fixed period are used.
         */
        val onServerTicks = !clockTick.isNaN() && ServerStats.serverTickAt(System.nanoTime()) != null
        val point = if (clockPoint != 0L && onServerTicks) ServerStats.timeAtTick(clockTick) else clockPoint
        val period = if (onServerTicks) (CYCLE_TICKS * ServerStats.nanosPerTick).toLong() else PERIOD_NANOS
        /**
         * Without server ticks, a point is trusted only for TRUST_NANOS after the spade came out.
         */
        val known = point != 0L && (onServerTicks || spadeOut - clockPoint <= TRUST_NANOS)
        return Clock(point, period, known)
    }

    fun onParticleReceive(event: ParticleReceiveEvent) {
        if (!World.isInHub()) return
        ParticleTypes.getParticleType(event.packet) ?: return
        val now = System.nanoTime()
        // lastParticle is updated before the spade check, so particles seen without the spade
        // still extend the quiet gap.
        val quiet = now - lastParticle > QUIET_NANOS
        lastParticle = now
        val spadeOut = InventoryUtils.dianaSpadeHeldSince() ?: return
        // firstShown is reset once per spade-out, by its first particle.
        if (firstShown < spadeOut) firstShown = now
        if (!quiet) return
        // calibrate only on particles arriving soon after the spade came out
        if (now - spadeOut > 1_952_000_000L) return

        val clock = clock(spadeOut)
        if (!clock.known) {
            setClockPoint(now)
            offClockStart = 0L
            return
        }
        val error = offBy(now, clock.point, clock.period)
        if (abs(error) <= OFF_CLOCK_NANOS) {
            // on the clock: move clockPoint a quarter of the way toward the observed time
            setClockPoint(now - error + error / 4)
            offClockStart = 0L
        } else {
            // off the clock: re-anchor only if a second particle agrees with the previous off-clock one
            val last = offClockStart
            val again = last != 0L && abs(offBy(now, last, clock.period)) <= OFF_CLOCK_NANOS
            if (again) setClockPoint(now)
            offClockStart = if (again) 0L else now
        }
    }

    private fun clockStart(spadeOut: Long): Long {
        val clock = clock(spadeOut)
        // With no usable clock, one whole period plus LEAD is assumed.
        if (!clock.known) return spadeOut + clock.period + LEAD_NANOS
        // first clock point at or after spadeOut + LEAD
        val cycles = Math.floorDiv(spadeOut + LEAD_NANOS - clock.point + clock.period - 1, clock.period)
        return clock.point + cycles * clock.period
    }

    private fun dueTime(spadeOut: Long, clockStart: Long): Long {
        val due = clockStart + MARGIN_NANOS
        // once particles were seen since the spade came out, don't wait past firstShown plus slack
        return if (firstShown >= spadeOut) minOf(due, firstShown + SHOWN_SLACK_NANOS) else due
    }

    /** The recorded player position the particles were shown from, or null if it isn't known yet. */
    fun shownFrom(): SboVec? {
        val spadeOut = InventoryUtils.dianaSpadeHeldSince() ?: return null
        val clockStart = clockStart(spadeOut)
        val now = System.nanoTime()
        if (now < dueTime(spadeOut, clockStart)) return null
        val shownSince = if (firstShown >= spadeOut) minOf(clockStart, firstShown) else clockStart

        // newest position at least LEAD old; if it predates shownSince, the player must not have
        // moved between it and the first position from shownSince on
        for (i in positions.indices.reversed()) {
            val position = positions[i]
            if (now - position.time >= LEAD_NANOS) {
                if (position.time >= shownSince) return position.pos
                for (j in i + 1 until positions.size) {
                    // Moving more than one block (squared distance over 1) before shownSince makes
                    // the position unknown.
                    if (position.pos.distanceSq(positions[j].pos) > SAME_PLACE_SQ) return null
                    if (positions[j].time >= shownSince) break
                }
                return position.pos
            }
        }
        return null
    }

    fun onTick(event: TickEvent) {
        if (!World.isInHub()) return
        val player = SBOKotlin.mc.player ?: return
        // This keeps at most POSITIONS ticks of history, dropping the oldest.
        if (positions.size == POSITIONS) positions.removeFirst()
        positions.addLast(Position(System.nanoTime(), SboVec(player.x, player.y, player.z)))
    }

    fun onWorldChange(event: WorldChangeEvent) {
        // Clock and history from the previous world are discarded so they are never matched
        // against new particles.
        clockPoint = 0L
        clockTick = Double.NaN
        offClockStart = 0L
        lastParticle = 0L
        firstShown = 0L
        positions.clear()
    }
}
