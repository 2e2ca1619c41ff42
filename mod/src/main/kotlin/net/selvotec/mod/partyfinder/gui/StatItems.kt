/*
 * Lazily parses a bundled JSON resource into stat definitions and turns them into display
 * ItemStacks on demand, caching each built icon by key so later calls reuse it.
 */
package net.selvotec.mod.partyfinder.gui

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import net.minecraft.world.item.ItemStack
import net.selvotec.mod.partyfinder.api.PartyFinderApi
import net.selvotec.mod.profileviewer.BuiltItem
import net.selvotec.mod.profileviewer.DisplayItemStacks

/**
 * Map of stat id → (item, model, texture, glint).
 * Backed by resources/assets/sbo/ui/stats/items.json; empty if it can't be read.
 */
object StatItems {
    private val defs: Map<String, StatItem> by lazy {
        runCatching {
            val text = (StatItems::class.java.getResourceAsStream("/assets/sbo/ui/stats/items.json"))!!
                .use { it.readBytes().decodeToString() }
            PartyFinderApi.json.decodeFromString(
                MapSerializer(String.serializer(), StatItem.serializer()),
                text,
            )
        }.getOrDefault(emptyMap())
    }

    /**
     * Caches built icons by stat id; only successful builds are stored.
     */
    private val built = HashMap<String, BuiltItem>()

    fun stack(key: String): ItemStack? {
        built[key]?.let { return it.stack() }
        val def = defs[key] ?: return null
        // A null from icon() is not cached, so that key is rebuilt on every later call.
        val b = DisplayItemStacks.icon(def.item, def.texture, def.model, def.glint) ?: return null
        built[key] = b
        return b.stack()
    }
}
