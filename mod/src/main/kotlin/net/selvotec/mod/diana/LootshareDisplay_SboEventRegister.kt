/*
 * Hooks LootshareDisplay into SBOEvent. Each handler passes entity load, unload and hit events
 * unchanged to LootshareDisplay, so register must run before LootshareDisplay sees any of them.
 */
package net.selvotec.mod.diana

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.entity.EntityHitEvent
import net.selvotec.mod.utils.events.impl.entity.EntityLoadEvent
import net.selvotec.mod.utils.events.impl.entity.EntityUnloadEvent

/**
 * Registers the SBO event handlers for [LootshareDisplay].
 */
object LootshareDisplay_SboEventRegister {
    fun register() {
        SBOEvent.on(EntityLoadEvent::class, 1) { e -> LootshareDisplay.onEntityLoad(e) }
        SBOEvent.on(EntityUnloadEvent::class, 1) { e -> LootshareDisplay.onEntityUnload(e) }
        SBOEvent.on(EntityHitEvent::class, 1) { e -> LootshareDisplay.onEntityHit(e) }
    }
}
