/*
 * Describes one serializable guide path step: required text plus optional requirement fields, with
 * a derived flag telling whether any requirement is set.
 */
package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

/**
 * Every field except text has a default, so decoded input may omit them and they become empty,
 * null or false.
 */
@Serializable
data class PathDetail(
    val text: String,
    val slots: List<String> = emptyList(),
    val items: List<String> = emptyList(),
    val magicalPower: Int? = null,
    val enchant: String? = null,
    val attributes: String? = null,
    val magicFind: Boolean = false,
    val reforge: List<String> = emptyList(),
    val recomb: List<String> = emptyList(),
    val scroll: List<String> = emptyList(),
    val fragged: List<String> = emptyList(),
    val enchants: List<String> = emptyList()
) {
    /**
     * Recomputed on each read and not serialized. It is true when any list is non-empty, any
     * nullable field is non-null or magicFind is true; PathDetail("x") gives false.
     */
    val checked: Boolean
        get() = slots.isNotEmpty() || items.isNotEmpty() || magicalPower != null || enchant != null
                || attributes != null || magicFind || reforge.isNotEmpty()
                || recomb.isNotEmpty() || scroll.isNotEmpty() || fragged.isNotEmpty() || enchants.isNotEmpty()
}
