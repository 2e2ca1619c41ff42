/*
 * Routes entity load and unload events to DianaMobDetect at priority 1 once register() runs.
 */
package net.selvotec.mod.diana

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.entity.EntityLoadEvent
import net.selvotec.mod.utils.events.impl.entity.EntityUnloadEvent

/**
 * SBOEvent bindings for [DianaMobDetect].
 */
object DianaMobDetect_SboEventRegister {
    fun register() {
        SBOEvent.on(EntityLoadEvent::class, priority = 1, handler = DianaMobDetect::onEntityLoad)
        // Without this, found entries never leave and no death gets counted.
        SBOEvent.on(EntityUnloadEvent::class, priority = 1, handler = DianaMobDetect::onEntityUnload)
    }
}
