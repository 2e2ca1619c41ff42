/*
 * Routes GUI open and close events to CrownOfAvarice's handlers at priority 1. Nothing is
 * subscribed until register() is called.
 */
package net.selvotec.mod.overlays

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.guis.GuiCloseEvent
import net.selvotec.mod.utils.events.impl.guis.GuiOpenEvent

/**
 * SBOEvent bindings for [CrownOfAvarice].
 */
object CrownOfAvarice_SboEventRegister {
    fun register() {
        SBOEvent.on(GuiOpenEvent::class, priority = 1, handler = CrownOfAvarice::onGuiOpen)
        SBOEvent.on(GuiCloseEvent::class, priority = 1, handler = CrownOfAvarice::onGuiClose)
    }
}
