/*
 * Groups one set of inputs: stat config, guide, scanned and anywhere slot lists, a nullable
 * owned-name set and `now`.
 */
package net.selvotec.mod.diana.guide.tabs

import net.selvotec.mod.diana.guide.DianaGuide
import net.selvotec.mod.diana.guide.ScannedSlot

internal data class MfProps(
    val config: StatConfig,
    val guide: DianaGuide,
    val scanned: List<ScannedSlot>,
    val anywhere: List<ScannedSlot>,
    val owned: Set<String>?,
    val now: Long,
)
