package net.selvotec.mod.overlays

import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.div
import net.selvotec.mod.utils.data.DataManager

/** Inside a tracker box while the look question is open: how to keep the new look or go back to the old one. */
fun NodeBuilder.lookNotice(accent: String) {
    if (DataManager.sboData.trackerLookAnswered) return
    div("look-notice $accent-notice") { +"New look! /sbolegacylook yes for the old one, no to keep this" }
}
