package net.selvotec.mod.overlays

import net.selvotec.mod.utils.overlay.OverlayTextLine

object OverlayUtils {
    /** A line that shows [hoverText] while the mouse is over it and runs [onClick] when clicked. */
    fun createClickableTextLine(text: String, hoverText: String, onClick: () -> Unit): OverlayTextLine {
        val line = OverlayTextLine(text)
        return line.onMouseEnter { line.text = hoverText }
            .onMouseLeave { line.text = text }
            .onClick(onClick)
    }
}
