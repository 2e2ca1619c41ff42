/*
 * Keeps click callbacks under random UUIDs and runs one when the hidden command gets its ID as the
 * first argument. One-shot actions are removed on first run, repeatable ones stay, and keyed ones
 * share one ID per key.
 */
package net.selvotec.mod.utils.events

import java.util.UUID

object ClickActionManager {
    private val actions = LinkedHashMap<UUID, () -> Unit>()
    private val repeatableActions = LinkedHashSet<UUID>()
    private val sharedActions = LinkedHashMap<String, UUID>()

    fun init() {
        Register.command("__sbo_run_clickable_action") { args ->
            if (args.isNotEmpty()) {
                // An argument that is not a valid UUID makes fromString throw, and the command
                // then does nothing.
                try {
                    val actionId = UUID.fromString(args[0])
                    executeAction(actionId)
                } catch (e: IllegalArgumentException) {
                }
            }
        }
    }

    fun registerAction(onClick: () -> Unit): UUID {
        val id = UUID.randomUUID()
        actions[id] = onClick
        return id
    }

    fun registerRepeatableAction(onClick: () -> Unit): UUID {
        return registerAction(onClick).also { repeatableActions.add(it) }
    }

    fun registerRepeatableAction(key: String, onClick: () -> Unit): UUID {
        // A later call with an existing key returns the first ID and drops its new onClick.
        return sharedActions.getOrPut(key) { registerRepeatableAction(onClick) }
    }

    private fun executeAction(id: UUID) {
        // One-shot actions are consumed on first use
        val action = if (repeatableActions.contains(id)) {
            actions[id]
        } else {
            actions.remove(id)
        }
        // Unknown or already-consumed IDs give null, so nothing runs.
        action?.invoke()
    }
}
