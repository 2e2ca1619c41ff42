/*
 * Bundles a guide, its scanned slots and a nullable owned set as one value.
 */
package net.selvotec.mod.diana.guide.tabs

import net.selvotec.mod.diana.guide.DianaGuide
import net.selvotec.mod.diana.guide.ScannedSlot

internal data class LoadoutProps(
    val guide: DianaGuide,
    val scanned: List<ScannedSlot>,
    val owned: Set<String>?,
)
