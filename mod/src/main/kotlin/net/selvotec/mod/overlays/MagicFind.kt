/*
 * Lists the highest magic find recorded for each rare Diana drop, read by field name from the
 * stats data. The lines are shown only in the hub, with a spade and the tracker setting on. Drops
 * with a zero value are left out.
 */
package net.selvotec.mod.overlays

import net.selvotec.mod.settings.categories.Trackers
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.overlay.DirtyFlushableOverlay
import net.selvotec.mod.utils.overlay.Overlay
import net.selvotec.mod.utils.overlay.OverlayTextLine
import net.selvotec.mod.utils.overlay.mustHaveSpade
import net.selvotec.mod.utils.overlay.onlyInHub

/** The highest magic find each rare drop came with, once it dropped. */
object MagicFind : DirtyFlushableOverlay() {
    /**
     * Each field name is read by count(); the text beside it is the coloured label.
     */
    private val DROPS = listOf(
        "highestChimMagicFind" to "§dChimera", "highestStickMagicFind" to "§6Daedalus Stick",
        "highestRelicMagicFind" to "§5Minos Relic", "highestWoolMagicFind" to "§dShimmering Wool",
        "highestCoreMagicFind" to "§dManti-core", "highestStingerMagicFind" to "§dFateful Stinger",
        "highestFoodMagicFind" to "§dBrain Food", "highestLootingMagicFind" to "§dLooting VII",
    )

    override val overlay: Overlay = Overlay(
        "MagicFindOverlay", 10f, 420f,
        exampleView = listOf(OverlayTextLine("§e§lMagic Find"), OverlayTextLine("§dChimera§7: §b312%")),
    ).setCondition { Trackers.magicFindTracker }.onlyInHub().mustHaveSpade()

    fun init() = overlay.init()

    override fun generateLines(): List<OverlayTextLine> {
        val stats = DataManager.dianaStatsData
        val lines = DROPS.mapNotNull { (field, name) ->
            count(stats, field).takeIf { it > 0 }?.let { OverlayTextLine("$name§7: §b$it%") }
        }
        // With no drop recorded, not even the header is shown.
        return if (lines.isEmpty()) emptyList() else listOf(OverlayTextLine("§e§lMagic Find")) + lines
    }
}
