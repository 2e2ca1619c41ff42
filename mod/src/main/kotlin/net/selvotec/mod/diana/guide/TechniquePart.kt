/*
 * Serializable guide content block where every field has a default, so decoding accepts any subset
 * of them.
 */
package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

@Serializable
data class TechniquePart(
    val heading: String? = null,
    val text: String? = null,
    val bullets: List<String> = emptyList(),
    val link: GuideLink? = null,
    val settings: List<GuideSettingLink> = emptyList(),
)
