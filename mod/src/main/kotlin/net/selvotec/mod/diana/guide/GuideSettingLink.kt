package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

/**
 * Link to a setting in the Diana guide.
 *
 * Fields:
 *   label - The text shown for the link.
 *   id    - The id of the linked setting.
 */
@Serializable
data class GuideSettingLink(
    val label: String,
    val id: String
)
