/*
 * Holds one field's id, file, label, two nullable side values and optional diff markers.
 */
package net.selvotec.mod.utils.data.cloud

data class CloudField(
    val id: String,
    val file: String,
    val label: String,
    val pc: String?,
    val cloud: String?,
    val newer: CloudSide? = null,
    val bothChanged: Boolean = false,
    val group: String? = null
)
