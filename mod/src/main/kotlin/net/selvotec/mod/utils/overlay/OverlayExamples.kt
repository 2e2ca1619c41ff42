package net.selvotec.mod.utils.overlay

/** Lines shown in the edit screen for overlays that are empty until something happens. */
object OverlayExamples {
    val lootsharePartyExample: List<OverlayTextLine> = listOf(
        OverlayTextLine("§e§lLootshare Party"),
        OverlayTextLine("§7Player §b12m §7away §aInquisitor"),
    )
}
