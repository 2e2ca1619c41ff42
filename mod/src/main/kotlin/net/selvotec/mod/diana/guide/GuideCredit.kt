/*
 * Six required string fields, encoded and decoded through kotlinx.serialization.
 */
package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any key is missing.
 */
@Serializable
data class GuideCredit(
    val guide: String,
    val author: String,
    val support: String,
    val url: String,
    val discord: String,
    val questions: String
)
