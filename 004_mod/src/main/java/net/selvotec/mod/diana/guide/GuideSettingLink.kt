/*
 * Holds a label string paired with an id string, serializable through kotlinx.serialization.
 */
package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideSettingLink(val label: String, val id: String)
