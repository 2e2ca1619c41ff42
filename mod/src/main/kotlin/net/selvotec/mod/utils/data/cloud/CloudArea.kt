package net.selvotec.mod.utils.data.cloud

/** One block in the compare view. */
data class CloudArea(
    val id: String,
    val label: String,
    val files: List<String>,
    val perField: Boolean,
    val fields: List<CloudField>,
    /** Which copy has changed most lately, when it is clear. */
    val newer: CloudSide? = null,
    /** Both copies were changed. */
    val bothChanged: Boolean = false,
    /** The side that is applied automatically, if any. */
    val autoSide: CloudSide? = null,
) {
    /** All fields when the area is compared per field, otherwise at most MAX_SHOWN. */
    val shown: List<CloudField> get() = if (perField) fields else fields.take(MAX_SHOWN)
    /**
     * Zero when the area is compared per field or has at most 40 fields; for 55 fields not per
     * field, 40 are shown and 15 hidden.
     */
    val hidden: Int get() = fields.size - shown.size

    private companion object {
        const val MAX_SHOWN = 40
    }
}
