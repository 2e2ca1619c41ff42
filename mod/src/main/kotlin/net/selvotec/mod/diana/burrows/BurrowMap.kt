package net.selvotec.mod.diana.burrows

import java.util.concurrent.TimeUnit
import kotlin.math.floor
import kotlin.time.Duration.Companion.hours
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.settings.categories.Debug
import net.selvotec.mod.utils.collection.TimeLimitedSet
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.impl.game.GameCloseEvent
import net.selvotec.mod.utils.http.Http
import net.selvotec.mod.utils.http.SboApi
import net.selvotec.mod.utils.hubcache.HubIsland
import net.selvotec.mod.utils.math.SboVec

/**
 * Sends scanned burrow spots on the Hub island to the SBO API, batched every 1200 ticks.
 * Nothing goes out unless Send Burrow Spots is on and the server says it is collecting;
 * a failed or negative answer turns the sending off.
 */
object BurrowMap {
    private const val SEND_TICKS = 1200
    private const val MAX_PER_UPLOAD = 30
    private const val MAX_QUEUED = 300
    private val RECHECK_NANOS = TimeUnit.MINUTES.toNanos(15)

    /**
     * A block is counted only once within this window.
     */
    private val COUNTED_FOR = 1.hours
    private const val MAX_FAILURES = 3
    private val json = Json

    private enum class State { UNKNOWN, ASKING, ON, OFF }

    @Serializable
    private data class Dig(val x: Int, val y: Int, val z: Int)

    @Serializable
    private data class Upload(val digs: List<Dig>)

    private var state = State.UNKNOWN
    private var checkedAtNanos: Long? = null
    private var sending = false
    private var failures = 0
    private val queue = ArrayDeque<Dig>()
    private val counted = TimeLimitedSet<Dig>(COUNTED_FOR)

    fun init() {
        Register.onTick(SEND_TICKS) { send() }
    }

    /**
     * Returns null when the burrow is queued, a short reason when it is not.
     */
    fun record(pos: SboVec): String? {
        if (!Debug.sendBurrowSpots) return "Send Burrow Spots is off"
        val dig = digOf(pos)
        // shr 4 turns block coordinates into chunk coordinates, rounding down, so x = -1 is chunk
        // -1.
        if (dig.y !in 0..255 || !HubIsland.contains(dig.x shr 4, dig.z shr 4)) {
            return "outside the Hub island"
        }
        if (dig in counted) return "already counted"

        val now = System.nanoTime()
        when (state) {
            // The dig is still queued while asking; a negative answer clears it.
            State.UNKNOWN -> askCollecting()
            State.OFF -> {
                // Ask the server again once the last answer is old enough
                val checked = checkedAtNanos
                // Null means no answer has arrived yet.
                if (checked == null || now - checked >= RECHECK_NANOS) askCollecting()
                else return "the server is not collecting"
            }
            State.ASKING, State.ON -> Unit
        }
        if (queue.size >= MAX_QUEUED) return "queue full"
        queue.addLast(dig)
        // Marked as counted only once queued, so a spot refused as full or not collecting can be
        // recorded again.
        counted.add(dig)
        return null
    }

    /**
     * floor keeps negative coordinates on the right block: -0.5 gives -1, where toInt would give
     * 0.
     */
    private fun digOf(pos: SboVec) =
        Dig(floor(pos.x).toInt(), floor(pos.y).toInt(), floor(pos.z).toInt())

    /**
     * Removes the block from the counted set so it can be recorded again.
     */
    fun forget(pos: SboVec) {
        counted.remove(digOf(pos))
    }

    fun onGameClose(@Suppress("UNUSED_PARAMETER") event: GameCloseEvent) = send()

    private fun askCollecting() {
        // Set before the request so further records while it is pending do not ask again.
        state = State.ASKING
        SboApi.burrowsCollecting().toJsonObject { obj ->
            SBOKotlin.mc.execute { answered(Http.getBoolean(obj, "collecting")) }
        }.error { SBOKotlin.mc.execute { answered(false) } }
    }

    private fun answered(collecting: Boolean) {
        state = if (collecting) State.ON else State.OFF
        checkedAtNanos = System.nanoTime()
        if (!collecting) queue.clear()
    }

    private fun send() {
        if (!Debug.sendBurrowSpots) { queue.clear(); return }
        // Only one upload is in flight at a time.
        if (state != State.ON || sending || queue.isEmpty()) return
        // The batch leaves the queue before the upload; at most 30 go per call, so 45 queued sends
        // 30 and leaves 15 for the next tick.
        val batch = List(minOf(MAX_PER_UPLOAD, queue.size)) { queue.removeFirst() }
        sending = true
        SboApi.burrowUpload(json.encodeToString(Upload(batch))).toJsonObject { obj ->
            SBOKotlin.mc.execute {
                sending = false
                failures = 0
                if (!Http.getBoolean(obj, "Success") || !Http.getBoolean(obj, "collecting")) {
                    answered(false)
                }
            }
        }.error {
            SBOKotlin.mc.execute {
                sending = false
                // Three failures in a row turn sending off; any reply resets the count.
                failures++
                if (failures >= MAX_FAILURES) { failures = 0; answered(false) }
                else if (state == State.ON) {
                    // Put the batch back at the front in its original order
                    for (dig in batch.asReversed()) if (queue.size < MAX_QUEUED) queue.addFirst(dig)
                }
            }
        }
    }
}
