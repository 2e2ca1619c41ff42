package net.selvotec.mod.utils.data.cloud

/** A side taken without asking: [path] names the area (its id first), [side] the copy that is kept. */
data class CloudAuto(val path: List<String>, val side: CloudSide)
