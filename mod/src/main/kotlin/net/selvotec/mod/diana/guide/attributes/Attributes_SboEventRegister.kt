/*
 * Subscribes the attribute helpers to the SBOEvent bus once register is called. Menu opens reach
 * AttributeMenuReader and game ticks reach ShardStock. AttributeShopping receives two events: the
 * content-render events of GUI screens and the mouse-click-before events. All four bindings use
 * priority 1.
 */
package net.selvotec.mod.diana.guide.attributes

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.TickEvent
import net.selvotec.mod.utils.events.impl.guis.GuiContentRenderEvent
import net.selvotec.mod.utils.events.impl.guis.GuiMouseClickBefore
import net.selvotec.mod.utils.events.impl.guis.GuiOpenEvent

/** SBOEvent bindings for the Attribute Menu reader, the Hunting Box stock and the shard shopping panel. */
object Attributes_SboEventRegister {
    fun register() {
        SBOEvent.on(GuiOpenEvent::class, priority = 1, handler = AttributeMenuReader::onMenuOpen)
        SBOEvent.on(TickEvent::class, priority = 1, handler = ShardStock::onTick)
        SBOEvent.on(GuiContentRenderEvent::class, priority = 1, handler = AttributeShopping::onRender)
        SBOEvent.on(GuiMouseClickBefore::class, priority = 1, handler = AttributeShopping::onClick)
    }
}
