package net.selvotec.mod.guis

import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.core.dsl.button
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.useEscapeBack
import net.selvotec.guilib.fabric.GuiLib
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.guis.look.useSboScale
import net.selvotec.mod.guis.look.useSboTheme

/**
 * Generic confirmation dialog.
 *
 * Escape and the Cancel button restore the screen that was open before the dialog and run
 * [onReject]; the confirm button restores the same screen and then runs [onConfirm].
 */
object ConfirmGui {

    private data class Props(
        val title: String,
        val text: String,
        val confirmText: String,
        val rejectText: String,
        val danger: Boolean,
        val onConfirm: () -> Unit,
        val onReject: () -> Unit,
        /** Screen that was open before the dialog. */
        val previous: Screen?,
    )

    /**
     * The dialog's own stylesheet and the shared theme stylesheet.
     */
    private val STYLES = listOf("sbo:ui/confirm/confirm.css", "sbo:ui/themes/themes.css")

    private val Window = component<Props>("ConfirmWindow") { props ->
        useSboScale()
        useSboTheme("confirm")
        useBackgroundBlur(false)
        /**
         * Escape counts as a rejection, exactly like the Cancel button.
         */
        useEscapeBack(onBack = { close(props, props.onReject) })
        div("cf-window") {
            div("cf-title") { +props.title }
            // An empty text leaves out the body block, so only the title and buttons are shown.
            if (props.text.isNotEmpty()) {
                div("cf-text") { +props.text }
            }
            div("cf-buttons") {
                button(onClick = { close(props, props.onReject) }) { +props.rejectText }
                button(
                    className = if (props.danger) "cf-confirm danger" else "cf-confirm",
                    onClick = { close(props, props.onConfirm) },
                ) { +props.confirmText }
            }
        }
    }

    /** Show the dialog; [onConfirm] runs only once the user confirms. */
    fun open(
        title: String,
        text: String = "",
        confirmText: String = "Confirm",
        rejectText: String = "Cancel",
        danger: Boolean = false,
        onReject: () -> Unit = {},
        onConfirm: () -> Unit,
    ) {
        // The previous screen is read here, before GuiLib.open replaces it.
        val props = Props(title, text, confirmText, rejectText, danger, onConfirm, onReject, SBOKotlin.mc.gui.screen())
        GuiLib.open(
            component("Confirm") { this(Window, props) },
            STYLES, title, false,
        )
    }

    /** Ask before a reset; [onReset] runs only once the user confirms. */
    fun confirmReset(title: String, text: String, onReset: () -> Unit) {
        // The dialog is opened through the client's scheduler rather than directly inside the
        // caller's call.
        SBOKotlin.mc.schedule { open(title, text, "Reset", danger = true) { onReset() } }
    }

    /** Inventories are reopened fresh, other container screens are closed, anything else is restored as is. */
    private fun screenAfter(previous: Screen?): Screen? = when (previous) {
        is InventoryScreen -> SBOKotlin.mc.player?.let(::InventoryScreen)
        is AbstractContainerScreen<*> -> null
        else -> previous
    }

    private fun close(props: Props, action: () -> Unit) {
        // The previous screen is restored before the action runs, so an action that opens a screen
        // of its own, such as another dialog, is not replaced by the restore.
        SBOKotlin.mc.gui.setScreen(screenAfter(props.previous))
        action()
    }
}
