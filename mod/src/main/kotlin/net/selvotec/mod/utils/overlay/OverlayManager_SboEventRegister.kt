/*
 * Forwards five event types from the mod's event bus to OverlayManager: ticks, HUD renders, screen
 * post-renders, mouse clicks in screens and screen closes.
 */
package net.selvotec.mod.utils.overlay

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.TickEvent
import net.selvotec.mod.utils.events.impl.guis.GuiCloseEvent
import net.selvotec.mod.utils.events.impl.guis.GuiMouseClickBefore
import net.selvotec.mod.utils.events.impl.guis.GuiPostRenderEvent
import net.selvotec.mod.utils.events.impl.render.RenderEvent

object OverlayManager_SboEventRegister {
    fun register() {
        // Priority 1 runs these ahead of priority-0 listeners, since higher priorities are called
        // first.
        SBOEvent.on(TickEvent::class, 1) { OverlayManager.onTick(it) }
        SBOEvent.on(RenderEvent::class, 1) { OverlayManager.onRender(it) }
        SBOEvent.on(GuiPostRenderEvent::class, 1) { OverlayManager.onGuiPostRender(it) }
        SBOEvent.on(GuiMouseClickBefore::class, 1) { OverlayManager.onGuiClick(it) }
        SBOEvent.on(GuiCloseEvent::class, 1) { OverlayManager.onGuiClose(it) }
    }
}
