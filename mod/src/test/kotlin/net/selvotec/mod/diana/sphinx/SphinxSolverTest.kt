package net.selvotec.mod.diana.sphinx

import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket
import net.selvotec.mod.TestHost
import net.selvotec.mod.settings.categories.RareMobs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SphinxSolverTest {
    private val host = TestHost.also { it.mc }

    private fun option(text: String, command: String) = host.mc.connection!!.handleSystemChat(ClientboundSystemChatPacket(
        Component.literal(text).withStyle { it.withClickEvent(ClickEvent.RunCommand(command)) }, false))

    @Test
    fun theSphinxQuestionGetsItsAnswerShownAndTheSolveClicksIt() {
        host.serverChat("[NPC] Sphinx: Which mayor hosts the Mythological Ritual?")
        assertTrue(host.chat.takeLast(2).any { it.contains("Sphinx answer: §aDiana") })
        option("A) Marina", "/sphinxanswer a")
        option("B) Diana", "/sphinxanswer b")
        SphinxSolver.solve()
        assertEquals("/sphinxanswer b", host.sent.last())
        SphinxSolver.solve()
        assertTrue(host.chat.last().contains("No Sphinx answer"))

        RareMobs.sphinxSolver = false
        host.serverChat("[NPC] Sphinx: Which mayor hosts the Mythological Ritual?")
        RareMobs.sphinxSolver = true
        assertTrue(host.chat.last().startsWith("[NPC] Sphinx"))
    }
}
