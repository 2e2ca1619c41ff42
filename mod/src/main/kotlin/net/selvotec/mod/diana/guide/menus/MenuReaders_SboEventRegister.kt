/*
 * Two registration objects bind menu handlers to the SBOEvent bus, and each does so only when its
 * register is called. MenuGuide receives ticks, key events in screens and post-render events. Its
 * panel, MenuGuidePanel, receives content-render events. The menu readers share GuiOpenEvent, and
 * EquipmentReader is driven by ticks instead.
 */
package net.selvotec.mod.diana.guide.menus

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.TickEvent
import net.selvotec.mod.utils.events.impl.guis.GuiContentRenderEvent
import net.selvotec.mod.utils.events.impl.guis.GuiKeyEvent
import net.selvotec.mod.utils.events.impl.guis.GuiOpenEvent
import net.selvotec.mod.utils.events.impl.guis.GuiPostRenderEvent

/** SBOEvent bindings for [MenuGuide] and its panel [MenuGuidePanel]. */
object MenuGuide_SboEventRegister {
    fun register() {
        SBOEvent.on(TickEvent::class, priority = 1, handler = MenuGuide::onTick)
        SBOEvent.on(GuiKeyEvent::class, priority = 1, handler = MenuGuide::onKey)
        SBOEvent.on(GuiPostRenderEvent::class, priority = 1, handler = MenuGuide::onRender)
        SBOEvent.on(GuiContentRenderEvent::class, priority = 1, handler = MenuGuidePanel::onRender)
    }
}

/** SBOEvent bindings for the menu readers: /stats, bestiary, event tasks, Autopet and the worn equipment. */
object MenuReaders_SboEventRegister {
    /**
     * Four readers are bound to the same GuiOpenEvent, and every binding in this file uses
     * priority 1.
     */
    fun register() {
        SBOEvent.on(GuiOpenEvent::class, priority = 1, handler = StatsMenuReader::onMenuOpen)
        SBOEvent.on(GuiOpenEvent::class, priority = 1, handler = BestiaryReader::onMenuOpen)
        SBOEvent.on(GuiOpenEvent::class, priority = 1, handler = EventTasksReader::onMenuOpen)
        SBOEvent.on(GuiOpenEvent::class, priority = 1, handler = PetRulesReader::onMenuOpen)
        SBOEvent.on(TickEvent::class, priority = 1, handler = EquipmentReader::onTick)
    }
}
