/*
 * Holds every HUD overlay and drives it from game events. Each tick works out which requirements
 * are unmet, refreshes each overlay's visibility, then rebuilds any dirty line lists. Rendering
 * goes to the HUD, except over the player's inventory, where each overlay also gets an eye to
 * collapse it, and except in the edit screen, which draws them itself. Clicks in other screens go
 * to every overlay: on its eye the click toggles collapse, and elsewhere it goes to the overlay.
 */
package net.selvotec.mod.utils.overlay

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.diana.DianaState
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.impl.game.TickEvent
import net.selvotec.mod.utils.events.impl.guis.GuiCloseEvent
import net.selvotec.mod.utils.events.impl.guis.GuiMouseClickBefore
import net.selvotec.mod.utils.events.impl.guis.GuiPostRenderEvent
import net.selvotec.mod.utils.events.impl.render.RenderEvent
import net.selvotec.mod.utils.game.World

/** Keeps the HUD overlays: their conditions, drawing on the HUD and over the inventory, clicks and the edit screen. */
object OverlayManager {
    /**
     * List order is both draw order and hit-test order; later entries are drawn over earlier ones.
     */
    val overlays: MutableList<HudElement> = mutableListOf()
    /**
     * Each DirtyFlushableOverlay adds itself here when it is constructed.
     */
    internal val flushables: MutableList<DirtyFlushableOverlay> = mutableListOf()

    fun init() {
        Register.command("sboguis") {
            // mc.execute opens the screen on the client thread rather than inside the command
            // handler.
            SBOKotlin.mc.execute { SBOKotlin.mc.gui.setScreen(OverlayEditScreen()) }
        }
    }

    /** The mouse in GUI units. */
    fun mouseX(): Double = SBOKotlin.mc.mouseHandler.xpos() * SBOKotlin.mc.window.guiScaledWidth / SBOKotlin.mc.window.screenWidth
    /**
     * Converts window pixels to GUI units; a mouse at x 960 in a 1920-wide window with a GUI width
     * of 480 gives 240.
     */
    fun mouseY(): Double = SBOKotlin.mc.mouseHandler.ypos() * SBOKotlin.mc.window.guiScaledHeight / SBOKotlin.mc.window.screenHeight

    fun onTick(event: TickEvent) {
        // Each unmet requirement sets its HUD_* bit. An overlay requiring that bit is hidden,
        // except in the editor.
        var unmet = 0
        if (!World.isInHub()) unmet = unmet or HUD_IN_HUB
        if (!DianaState.hasSpade) unmet = unmet or HUD_HAS_SPADE
        val editing = SBOKotlin.mc.gui.screen() is OverlayEditScreen
        overlays.forEach { it.updateConditions(unmet, editing) }
        // Iterates over a copy, so an overlay added to flushables during a flush doesn't disturb
        // the loop.
        flushables.toList().forEach { it.flushIfDirty() }
    }

    /** The HUD: every overlay, except over the inventory and the editor, which draw them themselves. */
    fun onRender(event: RenderEvent) {
        val screen = SBOKotlin.mc.gui.screen()
        if (screen is OverlayEditScreen || CRAFTING_PLAYER_INVENTORY_FILTER(screen)) return
        render(event.context)
    }

    internal fun render(context: GuiGraphicsExtractor) {
        overlays.forEach { it.render(context, mouseX(), mouseY()) }
    }

    /** Over the player's inventory: each overlay with its eye, to collapse it or hide lines. */
    fun onGuiPostRender(event: GuiPostRenderEvent) {
        if (!CRAFTING_PLAYER_INVENTORY_FILTER(event.screen)) return
        // Eyes are cleared first, so an overlay that draws nothing this frame leaves no clickable
        // eye behind.
        overlays.forEach {
            it.hideEye()
            it.renderInInventory(event.context, event.mouseX.toDouble(), event.mouseY.toDouble())
        }
    }

    fun onGuiClick(event: GuiMouseClickBefore) {
        if (event.screen is OverlayEditScreen) return
        // Every overlay gets the click, not only the topmost, and the copy keeps the loop steady
        // if the list changes.
        overlays.toList().forEach {
            if (it.isOverEye(event.mouseX, event.mouseY)) it.toggleCollapsed()
            else it.overlayClicked(event.mouseX, event.mouseY)
        }
    }

    fun onGuiClose(event: GuiCloseEvent) {
        // Clears the eye bounds, so clicks in later screens can't hit eyes left from the
        // inventory.
        overlays.forEach { it.hideEye() }
    }

    fun reloadPositions() {
        overlays.forEach { it.loadPosition() }
    }

    internal fun savePositions() {
        DataManager.save(DataManager::overlayData)
    }
}
