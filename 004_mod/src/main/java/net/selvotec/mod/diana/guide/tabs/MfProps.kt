/*
 * Holds a stat config with the guide, scanned slots, nullable owned set and a Long now value.
 */
package net.selvotec.mod.diana.guide.tabs

import net.selvotec.mod.diana.guide.DianaGuide
import net.selvotec.mod.diana.guide.ScannedSlot

private data class MfProps(
    val config: StatConfig,
    val guide: DianaGuide,
    val scanned: List<ScannedSlot>,
    val owned: Set<String>?,
    val now: Long,
)
