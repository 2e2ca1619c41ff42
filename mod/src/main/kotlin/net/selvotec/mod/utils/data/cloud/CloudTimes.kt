package net.selvotec.mod.utils.data.cloud

/** Slot times of the PC and of the cloud. */
data class CloudTimes(
    val pc: Map<String, Long> = emptyMap(),
    val cloud: Map<String, Long?> = emptyMap()
)
