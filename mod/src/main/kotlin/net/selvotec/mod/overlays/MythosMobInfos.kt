/*
 * Lists the name tags of known Diana mobs within 30 blocks of the player, with lootshare status
 * added for armor stands. init() registers a tick task that rebuilds the lines every 5 ticks and
 * pushes them into the overlay, which is shown only in the hub when the setting is on.
 */
package net.selvotec.mod.overlays

import net.minecraft.world.entity.decoration.ArmorStand
import net.selvotec.mod.SBOKotlin.mc
import net.selvotec.mod.diana.DianaMobDetect
import net.selvotec.mod.diana.LootshareDisplay
import net.selvotec.mod.settings.categories.RareMobs
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.overlay.Overlay
import net.selvotec.mod.utils.overlay.OverlayTextLine
import net.selvotec.mod.utils.overlay.onlyInHub

/** Mythos Mob Infos: the name tags (with HP) of the Diana mobs near the player, and the lootshare status of each. */
object MythosMobInfos {
    /**
     * Compared with squared distance, so no square root is taken; 30 blocks gives 900.
     */
    private const val RANGE_SQ = 30.0 * 30.0

    private val overlay = Overlay(
        "MythosMobInfosOverlay", 10f, 300f,
        exampleView = listOf(OverlayTextLine("§2[Lv750] §cMinos Inquisitor §a40M§f/§a40M§c❤ §bLootshared")),
    ).setCondition { RareMobs.mythosMobHp }.onlyInHub()

    fun init() {
        overlay.init()
        Register.onTick(5) { overlay.setLines(lines()) }
    }

    private fun lines(): List<OverlayTextLine> {
        // Without a player or level, for example between worlds, nothing is shown.
        val player = mc.player ?: return emptyList()
        val level = mc.level ?: return emptyList()
        // Ids whose entity no longer exists in the level are dropped.
        return DianaMobDetect.knownDianaMobEntityIds.mapNotNull { level.getEntity(it) }
            .filter { it.isAlive && player.distanceToSqr(it) <= RANGE_SQ }
            .mapNotNull { entity ->
                val name = entity.customName?.string ?: return@mapNotNull null
                // Only armor stands are asked for a status; any other entity shows its name alone.
                val status = (entity as? ArmorStand)?.let(LootshareDisplay::overlayStatus)
                OverlayTextLine(if (status == null) name else "$name $status")
            }
    }
}
