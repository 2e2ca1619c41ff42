package net.selvotec.mod.diana.guide.tabs

import java.util.HashMap

/** Per-tab section toggles, remembered by tab id. */
internal class MfSections {
    var perMob = true
    var sources = true

    companion object {
        private val byTab = HashMap<String, MfSections>()
        /**
         * A tab's first lookup creates toggles with both sections shown, then reuses them.
         */
        fun of(tab: String) = byTab.getOrPut(tab) { MfSections() }
    }
}
