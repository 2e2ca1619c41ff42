package net.selvotec.mod.utils.data.cloud

/**
 * @param id stable key of the field.
 * @param file config file this field lives in.
 * @param label human readable name of the field.
 * @param pc PC side rendering, null when missing.
 * @param cloud Cloud side rendering, null when missing.
 * @param newer which side is newer, null when unknown.
 * @param bothChanged both sides were edited.
 * @param group parent path the field is grouped under; null renders flat.
 * @param auto predefined plan label, null means the user has to pick.
 * @param autoSide which side wins [auto].
 */
data class CloudField(
    val id: String,
    val file: String,
    val label: String,
    val pc: String?,
    val cloud: String?,
    val newer: CloudSide? = null,
    val bothChanged: Boolean = false,
    val group: String? = null,
    val auto: String? = null,
    val autoSide: CloudSide? = null,
)
