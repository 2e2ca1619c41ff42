/*
 * Sends GUI clicks, before they are handled, plus sent commands and GUI opens to
 * HypixelPartyFinder, with one SBOEvent.on subscription per event type.
 */
package net.selvotec.mod.partyfinder

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.SentCommandEvent
import net.selvotec.mod.utils.events.impl.guis.GuiMouseClickBefore
import net.selvotec.mod.utils.events.impl.guis.GuiOpenEvent

object SboEvent_18_HypixelPartyFinder_SboEventRegister {
    /**
     * These handlers are subscribed only when this runs, and each one passes its event through
     * unchanged.
     */
    fun register() {
        SBOEvent.on(GuiMouseClickBefore::class, 1) { ev -> HypixelPartyFinder.onTierClick(ev) }
        SBOEvent.on(SentCommandEvent::class, 1) { ev -> HypixelPartyFinder.onCommand(ev) }
        SBOEvent.on(GuiOpenEvent::class, 1) { ev -> HypixelPartyFinder.onMenuOpen(ev) }
    }
}
