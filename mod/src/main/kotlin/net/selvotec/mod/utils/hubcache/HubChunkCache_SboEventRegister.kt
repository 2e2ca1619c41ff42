/*
 * Hooks world change and disconnect events into HubChunkCache, so its live fake chunk manager is
 * closed whenever the world or connection ends.
 */
package net.selvotec.mod.utils.hubcache

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.DisconnectEvent
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent

object HubChunkCache_SboEventRegister {
    fun register() {
        SBOEvent.on(WorldChangeEvent::class, 1) { HubChunkCache.onWorldChange(it) }
        // Unlike a world change, a disconnect also clears every stored area's chunks.
        SBOEvent.on(DisconnectEvent::class, 1) { HubChunkCache.onDisconnect(it) }
    }
}
