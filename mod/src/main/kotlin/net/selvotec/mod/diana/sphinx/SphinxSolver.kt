package net.selvotec.mod.diana.sphinx

import com.google.gson.JsonParser
import net.minecraft.client.gui.screens.ChatScreen
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.Style
import net.selvotec.mod.SBOKotlin.mc
import net.selvotec.mod.settings.categories.RareMobs
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.guis.GuiMouseClickBefore
import java.util.Optional

/**
 * The Sphinx asks a question in chat and lists its answers as clickable lines. The known answers are
 * in `assets/sbo/diana/sphinx.json` (question to answer); the right one is told in chat, and [solve]
 * clicks it: the key, or a click anywhere while the chat is open and an answer waits.
 */
object SphinxSolver {
    private val QUESTION = Regex("""^\[NPC] Sphinx: (.+\?)$""")
    private val OPTION = Regex("""^\s*[A-D]\) (.+)$""")

    private val answers: Map<String, String> by lazy {
        val text = SphinxSolver::class.java.getResourceAsStream("/assets/sbo/diana/sphinx.json")!!.reader().use { it.readText() }
        JsonParser.parseString(text).asJsonObject.entrySet().associate { it.key to it.value.asString }
    }

    private var answer: String? = null
    private var click: String? = null

    fun init() {
        Register.onChatMessage(QUESTION) { _, match ->
            if (!RareMobs.sphinxSolver) return@onChatMessage
            answer = answers[match.groupValues[1]]
            click = null
            Chat.chat(answer?.let { "§6[SBO] §eSphinx answer: §a$it" } ?: "§6[SBO] §cUnknown Sphinx question.")
        }
        Register.onChatMessage(OPTION) { line, match ->
            if (match.groupValues[1] == answer) click = commandOf(line)
        }
        SBOEvent.on(GuiMouseClickBefore::class) { if (it.screen is ChatScreen && click != null) solve() }
    }

    /** Clicks the right answer of the last question, as a click on its chat line would. */
    fun solve() {
        if (!RareMobs.sphinxSolver) return
        val command = click ?: return Chat.chat("§6[SBO] §cNo Sphinx answer to click.")
        click = null
        mc.connection?.sendCommand(command.removePrefix("/"))
    }

    private fun commandOf(line: Component): String? =
        line.visit({ style, _ -> Optional.ofNullable((style.clickEvent as? ClickEvent.RunCommand)?.command) }, Style.EMPTY).orElse(null)
}
