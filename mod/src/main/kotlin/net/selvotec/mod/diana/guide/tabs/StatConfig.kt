package net.selvotec.mod.diana.guide.tabs

import net.selvotec.mod.diana.guide.DianaGuide
import net.selvotec.mod.diana.guide.MfSource
import net.selvotec.mod.diana.guide.menus.StatRead

/**
 * sources and max take the DianaGuide, so each call reads whichever guide it is given.
 */
class StatConfig(
    val label: String,
    val short: String,
    val tab: String,
    val reader: StatRead,
    val sources: (DianaGuide) -> List<MfSource>,
    val max: (DianaGuide) -> Double,
    val menus: List<StatMenu>,
    val perMob: Boolean = false,
    val scopeTags: Boolean = false,
    val rowTotal: Boolean = false,
)
