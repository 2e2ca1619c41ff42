package net.selvotec.mod.utils.overlay

/** An overlay whose lines are built again on the next tick after [updateLines] or the inventory opening or closing, while it is shown. */
abstract class DirtyFlushableOverlay {
    abstract val overlay: Overlay
    private var dirty = true
    /** Whether the inventory was open at the last tick: the lines show hidden ones and hints there. */
    private var inventory = false

    open fun isShown(): Boolean = overlay.checkCondition()

    open fun flush() {
        overlay.setLines(generateLines())
    }

    fun updateLines() {
        dirty = true
    }

    abstract fun generateLines(): List<OverlayTextLine>

    /** Called every tick by [OverlayManager]. */
    internal fun flushIfDirty() {
        if (inventory != isCraftingScreenOpen()) {
            inventory = !inventory
            dirty = true
        }
        if (!dirty || !isShown()) return
        dirty = false
        flush()
    }

    init {
        OverlayManager.flushables.add(this)
    }
}
