package net.selvotec.mod.utils.data.cloud

/** The result of a comparison with the flags the view starts from. */
data class CloudComparison(
    val areas: List<CloudArea>,
    val auto: List<CloudAuto>,
    val coaChanged: Boolean = false,
    val autoDecided: Boolean = true,
)
