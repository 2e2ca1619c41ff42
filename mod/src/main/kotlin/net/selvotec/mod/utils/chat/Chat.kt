package net.selvotec.mod.utils.chat

import net.minecraft.ChatFormatting
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.HoverEvent
import net.minecraft.network.chat.MutableComponent
import net.minecraft.network.chat.Style
import net.selvotec.mod.SBOKotlin.mc
import net.selvotec.mod.utils.events.ClickActionManager
import java.util.Optional

/** Chat shown to the player, and chat and commands sent to the server. */
object Chat {
    /** Shows a line in the player's chat. */
    fun chat(msg: String) = show(Component.literal(msg))

    /** Shows the parts as one chat line. */
    fun chat(first: Component, vararg rest: Component) = chat(arrayOf(first, *rest))

    fun chat(parts: Array<out Component>) {
        val line = Component.empty()
        parts.forEach { line.append(it) }
        show(line)
    }

    private fun show(line: Component) = mc.execute { mc.gui.chat.addMessage(line) }

    /** A chat part with an optional hover text and a command that a click runs. */
    fun textComponent(text: String, hover: String? = null, command: String? = null): MutableComponent =
        Component.literal(text).withStyle { style ->
            var s: Style = style
            if (hover != null) s = s.withHoverEvent(HoverEvent.ShowText(Component.literal(hover)))
            if (command != null) s = s.withClickEvent(ClickEvent.RunCommand(command))
            s
        }

    /** Shows a line whose click runs action once. */
    fun clickableChat(message: String, hoverText: String, action: () -> Unit) {
        val id = ClickActionManager.registerAction(action)
        chat(textComponent(message, hoverText, "/__sbo_run_clickable_action $id"))
    }

    fun getChatBreak(): String = "§9§m" + "-".repeat(53)

    /** Sends a line to party chat. */
    fun pc(msg: String) = command("pc $msg")

    /** Sends a chat line to the server as the player. */
    fun say(msg: String) {
        mc.execute { mc.connection?.sendChat(msg) }
    }

    /** Runs a command as the player, given without its slash. */
    fun command(cmd: String) {
        mc.execute { mc.connection?.sendCommand(cmd) }
    }

    fun showTitle(title: String, subtitle: String?, fadeIn: Int, stay: Int, fadeOut: Int) {
        mc.execute {
            mc.gui.setTimes(fadeIn, stay, fadeOut)
            mc.gui.setSubtitle(Component.literal(subtitle ?: ""))
            mc.gui.setTitle(Component.literal(title))
        }
    }
}

/** The component's text with its styles written as § codes. */
fun Component.toFormattedString(): String {
    val out = StringBuilder()
    visit({ style, text ->
        style.color?.let { ChatFormatting.getByName(it.serialize()) }?.let { out.append(it) }
        if (style.isBold) out.append(ChatFormatting.BOLD)
        if (style.isItalic) out.append(ChatFormatting.ITALIC)
        if (style.isUnderlined) out.append(ChatFormatting.UNDERLINE)
        if (style.isStrikethrough) out.append(ChatFormatting.STRIKETHROUGH)
        if (style.isObfuscated) out.append(ChatFormatting.OBFUSCATED)
        out.append(text)
        Optional.empty<Unit>()
    }, Style.EMPTY)
    return out.toString()
}
