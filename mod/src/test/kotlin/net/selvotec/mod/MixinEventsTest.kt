/*
 * Checks that the mixins are applied at launch and turn game calls into bus events: screen open,
 * content render and close, HUD render, particle packets and sent commands. Each test subscribes
 * with SBOEvent.on and drives the game through TestHost. It then calls the function the
 * subscription returned, which unsubscribes, before asserting, so its listeners do not fire in
 * other tests.
 */
package net.selvotec.mod

import net.minecraft.client.DeltaTracker
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.inventory.ContainerScreen
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket
import net.minecraft.world.Container
import net.minecraft.world.inventory.ChestMenu
import net.selvotec.mod.mixinbase.MixinHealth
import net.selvotec.mod.utils.accessors.TabListAccessor
import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.SentCommandEvent
import net.selvotec.mod.utils.events.impl.guis.GuiCloseEvent
import net.selvotec.mod.utils.events.impl.guis.GuiContentRenderEvent
import net.selvotec.mod.utils.events.impl.guis.GuiOpenEvent
import net.selvotec.mod.utils.events.impl.packets.ParticleReceiveEvent
import net.selvotec.mod.utils.events.impl.render.RenderEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MixinEventsTest {
    private val host = TestHost.also { it.mc }

    @Test
    fun launchAppliesTheMixinsAndReportsAHookWhoseTargetIsMissing() {
        assertTrue((host.mc.gui.tabList as Any) is TabListAccessor)
        // Exactly one hook must have failed, since single() throws on none or several. Its handler
        // targets PlayerTabOverlay.
        val failed = MixinHealth.failedHooks().single()
        assertEquals("Customizers above heads", failed.feature())
        assertEquals("sbo\$submitCustomizer", failed.handler())
        assertEquals("net.minecraft.client.gui.components.PlayerTabOverlay", failed.targetClass())
    }

    @Test
    fun openingAMenuEmitsGuiOpenAndClosingItGuiClose() {
        val events = mutableListOf<String>()
        val open = SBOEvent.on<GuiOpenEvent> { events += "open " + it.screen.title.string }
        val close = SBOEvent.on<GuiCloseEvent> { events += "close " + it.screen.title.string }
        val drawn = SBOEvent.on<GuiContentRenderEvent> { events += "content ${it.mouseX},${it.mouseY}" }
        val screen = ContainerScreen(ChestMenu(1, Container(54)), Component.literal("Museum"))
        host.mc.gui.setScreen(screen)
        // Drawing with the mouse at 3,4 between opening and closing puts the content event between
        // the open and close events.
        screen.extractRenderState(GuiGraphicsExtractor(), 3, 4, 0f)
        host.mc.gui.setScreen(null)
        open()
        close()
        drawn()
        assertEquals(listOf("open Museum", "content 3,4", "close Museum"), events)
    }

    @Test
    fun hudDrawEmitsRenderEventWhoseTextIsDrawn() {
        val off = SBOEvent.on<RenderEvent> { it.context.text(host.mc.font, "overlay", 0, 0, -1, true) }
        host.mc.gui.extractRenderState(DeltaTracker.ONE, true, true)
        off()
        // The listener's text is the newest HUD text, which shows that the event's context draws
        // into the HUD frame just extracted.
        assertEquals("overlay", host.mc.gui.hud.texts.last())
    }

    @Test
    fun particlePacketEmitsParticleReceiveEvent() {
        val seen = mutableListOf<String>()
        val off = SBOEvent.on<ParticleReceiveEvent> { seen += it.packet.particle() }
        // The particle id given to the packet reaches the event unchanged.
        host.mc.connection!!.handleParticleEvent(ClientboundLevelParticlesPacket("minecraft:drip_lava", 1.0, 2.0, 3.0, 0f, 0f, 0f, 0f, 1))
        off()
        assertEquals(listOf("minecraft:drip_lava"), seen)
    }

    @Test
    fun commandSentToTheServerEmitsSentCommandEventWithItsText() {
        val seen = mutableListOf<String>()
        val off = SBOEvent.on<SentCommandEvent> { seen += it.content }
        // A command typed without its slash reaches the event exactly as typed.
        host.type("warp hub")
        off()
        assertEquals(listOf("warp hub"), seen)
    }
}
