package net.selvotec.mod.diana.guide.menus

import kotlinx.serialization.Serializable

// Tasks read from the event "Tasks" menu, keyed by the task's display name.
// readAt: when the menu was last read.
@Serializable
data class EventTasksState(val tasks: Map<String, TaskRead> = emptyMap(), val readAt: Long? = null)
