/*
 * Bundles a guide, an optional string-keyed level map and a timestamp.
 */
package net.selvotec.mod.diana.guide.attributes

import net.selvotec.mod.diana.guide.DianaGuide

internal data class AttrProps(
    val guide: DianaGuide,
    val profileLevels: Map<String, Int>?,
    val now: Long,
)
