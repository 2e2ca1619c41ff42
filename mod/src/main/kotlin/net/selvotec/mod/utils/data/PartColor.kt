package net.selvotec.mod.utils.data

import kotlinx.serialization.Serializable

@Serializable
data class PartColor(
    val color: String,
    val to: String? = null,
    val open: String? = null,
    val close: String? = null,
    val plus: String? = null,
    val effect: String? = null,
    val chain: Boolean? = null,
    val motion: String? = null,
) {
    // Se non specificata, la stat usa wave (se ha un to), le altre parti static
    fun effectOf(part: String): String =
        effect ?: if (part == "stat" && to != null) "wave" else "static"
}
