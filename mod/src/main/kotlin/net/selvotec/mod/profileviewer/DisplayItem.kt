/*
 * Describes an item for display, decoded with kotlinx serialization, where every field except id
 * has a default; two transient fields are written only inside this module.
 */
package net.selvotec.mod.profileviewer

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonObject

@Serializable
class DisplayItem(
    val id: Int,
    val damage: Int = 0,
    val count: Int = 1,
    val name: String = "",
    val lore: List<String> = emptyList(),

    val texture: String? = null,
    val color: Int? = null,
    val glint: Boolean = false,
    val itemModel: String? = null,
    val extraAttributes: JsonObject = JsonObject(emptyMap()),
) {
    /**
     * Not serialized, and volatile so other threads see writes; null after decoding.
     */
    @Transient
    @Volatile
    var built: BuiltItem? = null
        internal set

    /**
     * Likewise not serialized; always false after decoding.
     */
    @Transient
    @Volatile
    var failed: Boolean = false
        internal set
}
