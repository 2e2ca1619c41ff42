package net.selvotec.mod

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals
import net.fabricmc.loader.impl.FabricLoaderImpl
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.Style
import net.minecraft.network.protocol.game.ClientboundLoginPacket
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket
import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket
import net.minecraft.network.protocol.game.ClientboundSetObjectivePacket
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket
import net.minecraft.network.protocol.game.ClientboundSetScorePacket
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket
import java.nio.file.Files
import java.nio.file.Path
import java.util.Optional
import net.selvotec.backend.Backend
import net.minecraft.world.scores.DisplaySlot
import java.util.EnumSet
import java.util.UUID

/** The host for tests: the game stand-in started once per JVM with both mods, as the example starts it. */
object TestHost {
    /** The backend stand-in, which the mod's `sbo.api` points at. */
    val backend: Backend by lazy { Backend.start().also { System.setProperty("sbo.api", it.url()) } }

    /** Steve's SboData.json in the old config/SBO folder, from before the account folders. */
    const val LEGACY_SBO_DATA = """{"mobsSinceInq": 7, "cloudSync": {"5627dd98-e6be-3c21-b8a8-e92344183641": {}}}"""

    val mc: Minecraft by lazy {
        backend
        val config = Path.of(System.getProperty("fabric.run.dir", "run"), "config")
        config.toFile().deleteRecursively()
        Files.createDirectories(config.resolve("SBO"))
        Files.writeString(config.resolve("SBO/SboData.json"), LEGACY_SBO_DATA)
        FabricLoaderImpl.launch().also { it.connect().handleLogin(ClientboundLoginPacket("hub", "Steve")) }
    }

    val chat get() = mc.gui.chat.messages.map { it.getString() }
    val sent get() = mc.connection!!.sent

    fun join(world: String) = mc.connect().handleLogin(ClientboundLoginPacket(world, "Steve"))

    fun serverChat(text: String, actionBar: Boolean = false) =
        mc.connection!!.handleSystemChat(ClientboundSystemChatPacket(Component.literal(text), actionBar))

    fun type(command: String) = mc.connection!!.sendCommand(command)

    fun suggest(input: String): List<String> {
        val dispatcher = ClientCommandManager.getActiveDispatcher()!!
        return dispatcher.getCompletionSuggestions(dispatcher.parse(input, ClientCommandInternals.source(mc))).join().list.map { it.text }
    }

    /** A tab list line as the server lists it; returns the entry's id. */
    fun tab(line: String): UUID = UUID.randomUUID().also {
        mc.connection!!.handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket(
            EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER, ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME),
            listOf(ClientboundPlayerInfoUpdatePacket.Entry(it, "!$it", Component.literal(line)))))
    }

    /** The sidebar titled title with lines from the top, as the server sends it (team lines with falling scores). */
    fun sidebar(title: String, vararg lines: String) {
        val connection = mc.connection!!
        connection.handleAddObjective(ClientboundSetObjectivePacket("SBoard", Component.literal(title)))
        connection.handleSetDisplayObjective(ClientboundSetDisplayObjectivePacket(DisplaySlot.SIDEBAR, "SBoard"))
        lines.forEachIndexed { i, line ->
            connection.handleSetPlayerTeamPacket(ClientboundSetPlayerTeamPacket("team_$i", Component.literal(line), Component.literal(""), listOf("§$i")))
            connection.handleSetScore(ClientboundSetScorePacket("§$i", "SBoard", lines.size - i))
        }
    }

    fun ticks(n: Int) = repeat(n) { mc.runTick() }

    /** Ticks until the condition holds, as server replies come back on the client thread. */
    fun tickUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            mc.runTick()
            Thread.sleep(10)
        }
    }

    /** Clicks the newest chat line holding text, as the game runs its click command. */
    fun click(text: String) {
        val line = mc.gui.chat.messages.last { it.getString().contains(text) }
        val command = line.visit({ style, _ ->
            Optional.ofNullable((style.clickEvent as? ClickEvent.RunCommand)?.command)
        }, Style.EMPTY).get()
        type(command.removePrefix("/"))
    }
}
