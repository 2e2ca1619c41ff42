package net.selvotec.mod.utils.game

import java.util.concurrent.TimeUnit
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent
import net.selvotec.mod.utils.events.impl.packets.SetTimeReceiveEvent

/** The server's tick clock, from the game time the server sends about once a second. */
object ServerStats {
    private const val NORMAL_NANOS_PER_TICK = 50_000_000.0
    private val STALE_NANOS = TimeUnit.SECONDS.toNanos(3)

    /** How long a server tick lasts lately, smoothed over the time packets. */
    var nanosPerTick = NORMAL_NANOS_PER_TICK
        private set

    private var lastTick = 0L
    private var lastNanos = 0L

    fun onSetTime(event: SetTimeReceiveEvent) {
        val now = System.nanoTime()
        val tick = event.packet.gameTime
        if (lastNanos != 0L && tick > lastTick) {
            val measured = ((now - lastNanos).toDouble() / (tick - lastTick)).coerceIn(NORMAL_NANOS_PER_TICK / 2, NORMAL_NANOS_PER_TICK * 4)
            nanosPerTick = (nanosPerTick * 3 + measured) / 4
        }
        lastTick = tick
        lastNanos = now
    }

    /** The server tick at the nano time, or null while no recent time packet maps it. */
    fun serverTickAt(nanos: Long): Double? {
        if (lastNanos == 0L || nanos - lastNanos > STALE_NANOS) return null
        return lastTick + (nanos - lastNanos) / nanosPerTick
    }

    /** The nano time the server tick falls on. */
    fun timeAtTick(tick: Double): Long = lastNanos + ((tick - lastTick) * nanosPerTick).toLong()

    fun onWorldChange(event: WorldChangeEvent) {
        lastNanos = 0L
        nanosPerTick = NORMAL_NANOS_PER_TICK
    }
}
