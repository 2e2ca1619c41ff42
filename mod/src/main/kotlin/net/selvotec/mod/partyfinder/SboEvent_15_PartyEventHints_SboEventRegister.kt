/*
 * Subscribes PartyEventHints to GUI events through SBOEvent.on: clicks, before they are handled,
 * reach onSafariClick, and menu closes reach onSafariMenuClose.
 */
package net.selvotec.mod.partyfinder

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.guis.GuiCloseEvent
import net.selvotec.mod.utils.events.impl.guis.GuiMouseClickBefore

object SboEvent_15_PartyEventHints_SboEventRegister {
    /**
     * Each handler passes the event object straight through.
     */
    fun register() {
        SBOEvent.on(GuiMouseClickBefore::class, 1) { ev -> PartyEventHints.onSafariClick(ev) }
        SBOEvent.on(GuiCloseEvent::class, 1) { ev -> PartyEventHints.onSafariMenuClose(ev) }
    }
}
