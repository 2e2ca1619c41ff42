package net.selvotec.mod.utils.events

import java.util.ArrayDeque

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents

object TickScheduler {
    /**
     * Runs action every interval ticks; interval 20 runs it on ticks 20, 40, 60. Returning true
     * drops the task, false keeps it queued.
     */
    data class ScheduledTask(
        private val interval: Int,
        private var counter: Int = 0,
        val action: () -> Boolean
    ) {
        fun tick(): Boolean {
            counter++
            if (counter >= interval) {
                counter = 0
                return action()
            }
            return false
        }
    }

    private val tasks = ArrayDeque<ScheduledTask>()

    fun schedule(task: ScheduledTask) { tasks.addLast(task) }

    /** Runs action once on the client thread after about delayMs (a tick is 50 ms). */
    fun sleep(delayMs: Long, action: () -> Unit) {
        schedule(ScheduledTask((delayMs / 50).toInt().coerceAtLeast(1)) { action(); true })
    }

    init {
        ClientTickEvents.END_CLIENT_TICK.register(ClientTickEvents.EndTick {
            // Tick each queued task once; unfinished tasks go back to the end of the queue
            var i = tasks.size
            // The size snapshot makes tasks scheduled during this loop wait until the next tick.
            while (i-- > 0) {
                val task = tasks.pollFirst() ?: break
                if (!task.tick()) {
                    tasks.addLast(task)
                }
            }
        })
    }
}
