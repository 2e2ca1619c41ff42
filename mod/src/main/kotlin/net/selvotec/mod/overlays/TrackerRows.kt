package net.selvotec.mod.overlays

import net.minecraft.ChatFormatting
import net.selvotec.mod.settings.categories.Trackers
import net.selvotec.mod.settings.categories.Trackers.TrackerMode
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.diana.DianaTracker
import net.selvotec.mod.utils.overlay.OverlayTextLine

/** The tracker a mode reads: everything, this event, or this session; null when off. */
internal fun trackerOf(mode: TrackerMode): DianaTracker? = when (mode) {
    TrackerMode.OFF -> null
    TrackerMode.TOTAL -> DataManager.dianaTrackerTotalData
    TrackerMode.EVENT -> DataManager.dianaTrackerMayorData
    TrackerMode.SESSION -> DataManager.dianaTrackerSessionData
}

/** A counter of a data class read by its field name, e.g. CHIMERA of the items. */
internal fun count(data: Any, id: String): Long =
    (data.javaClass.getDeclaredField(id).apply { isAccessible = true }.get(data) as Number).toLong()

/** One counted line of a tracker: its data field, its name and color. */
internal class Counted(val id: String, val name: String, val color: ChatFormatting)

/** The legacy look of a row: a text line; clicking it over the inventory hides or shows it. */
internal fun legacyRow(row: DianaOverlay.Row, onClick: () -> Unit): OverlayTextLine {
    val name = (row.color ?: ChatFormatting.GRAY).toString() + (if (row.hidden) "§m" else "") + row.name
    val text = "$name§7: §b${row.value}" + (row.extra?.let { " §8$it" } ?: "") + (row.price?.let { " §6$it" } ?: "")
    return OverlayTextLine(text).onClick(onClick)
}

/** A compact look entry: the count, the lootshare count after a +; null for a hidden line or an unobtained one that is hidden. */
internal fun lsEntry(data: Any, c: Counted, short: String, key: String, hasLs: Boolean = true): DianaOverlay.Entry? {
    val amount = count(data, c.id)
    val ls = if (hasLs) count(data, c.id + "_LS") else 0
    if (isHidden(key) || amount + ls == 0L && Trackers.hideUnobtainedItems) return null
    return DianaOverlay.Entry(short, c.color, if (ls > 0) "$amount+$ls" else "$amount")
}

internal fun modeLabel(mode: TrackerMode) = mode.label

internal fun isHidden(key: String) = key in DataManager.sboData.hideTrackerLines

internal fun trackersLegacy(look: Trackers.TrackerLook) = Trackers.isLegacy(look)
