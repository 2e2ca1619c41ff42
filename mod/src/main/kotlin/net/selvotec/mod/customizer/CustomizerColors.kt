/*
 * Holds optional colors for five named display parts, read and updated through string part keys
 * that both methods map the same way.
 */
package net.selvotec.mod.customizer

import kotlinx.serialization.Serializable

@Serializable
data class CustomizerColors(
    val stat: PartColor? = null,
    val name: PartColor? = null,
    val level: PartColor? = null,
    val tag: PartColor? = null,
    val rank: PartColor? = null,
) {
    /**
     * Unknown part keys return null, indistinguishable from a part left unset.
     */
    fun get(part: String): PartColor? = when (part) {
        "stat" -> stat
        "name" -> name
        "level" -> level
        "tag" -> tag
        "rank" -> rank
        else -> null
    }

    /**
     * Returns a copy with only that part replaced; an unknown key returns this instance unchanged
     * instead of failing.
     */
    fun with(part: String, color: PartColor): CustomizerColors = when (part) {
        "stat" -> copy(stat = color)
        "name" -> copy(name = color)
        "level" -> copy(level = color)
        "tag" -> copy(tag = color)
        "rank" -> copy(rank = color)
        else -> this
    }
}
