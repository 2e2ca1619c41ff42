/*
 * Drives the Sphinx solver through the shared TestHost. A Sphinx question in server chat must add
 * an answer line, and the clickable options that follow are remembered. Either the bound key or a
 * left click in the open chat then sends the command of the right option. The test changes global
 * settings, the key binding and RareMobs.sphinxSolver, and puts them back itself, so later tests
 * start from the defaults.
 */
package net.selvotec.mod.diana.sphinx

import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket
import net.selvotec.mod.TestHost
import net.selvotec.mod.config.KeybindEntry
import net.selvotec.mod.settings.categories.Keybinds
import net.selvotec.mod.settings.categories.RareMobs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SphinxSolverTest {
    /**
     * TestHost is one shared object, so anything a test changes on it stays for the next test.
     */
    private val host = TestHost.also { it.mc }

    /**
     * Sends one answer option as a system chat line whose click runs command; false puts it in
     * chat rather than the action bar.
     */
    private fun option(text: String, command: String) = host.mc.connection!!.handleSystemChat(ClientboundSystemChatPacket(
        Component.literal(text).withStyle { it.withClickEvent(ClickEvent.RunCommand(command)) }, false))

    /** A key goes down and up, a tick seeing each. */
    private fun press(name: String) {
        // Looks the key code up by its key name, so press("k") uses the code of key.keyboard.k.
        val code = InputConstants.getKey("key.keyboard.$name").value
        host.mc.keyboardHandler.keyPress(code, true)
        host.ticks(1)
        host.mc.keyboardHandler.keyPress(code, false)
        host.ticks(1)
    }

    @Test
    fun theSphinxQuestionGetsItsAnswerShownAndTheSolveClicksIt() {
        // The answer is looked for in the last two chat lines because the question and the answer
        // both land in chat.
        host.serverChat("[NPC] Sphinx: Which mayor hosts the Mythological Ritual?")
        assertTrue(host.chat.takeLast(2).any { it.contains("Sphinx answer: §aDiana") })
        // Only options that come after the question count; B carries the command for the answer
        // Diana.
        option("A) Marina", "/sphinxanswer a")
        option("B) Diana", "/sphinxanswer b")
        // The binding is global, so the finally unbinds it even when an assertion fails.
        Keybinds.sphinxSolverKey = "key.keyboard.k"
        try {
            press("k")
            assertEquals("/sphinxanswer b", host.sent.last())
            // A second press finds nothing left to answer, so the first press used the answer up.
            press("k")
            assertTrue(host.chat.last().contains("No Sphinx answer"))
        } finally {
            Keybinds.sphinxSolverKey = KeybindEntry.UNBOUND
        }

        // A click anywhere in the open chat clicks the right answer too.
        host.serverChat("[NPC] Sphinx: Which mayor hosts the Mythological Ritual?")
        option("B) Diana", "/sphinxanswer b")
        // T opens the chat screen, where a left button press (button 0) sends the remembered
        // answer.
        press("t")
        host.mc.mouseHandler.onButton(0, true)
        host.mc.gui.setScreen(null)
        assertEquals("/sphinxanswer b", host.sent.last())

        // With the solver off, the question must be the last chat line, with no answer after it;
        // the setting is turned back on before the assertion.
        RareMobs.sphinxSolver = false
        host.serverChat("[NPC] Sphinx: Which mayor hosts the Mythological Ritual?")
        RareMobs.sphinxSolver = true
        assertTrue(host.chat.last().startsWith("[NPC] Sphinx"))
    }
}
