/*
 * Tests the supporter customizer. A shared setup saves a look through the editor against
 * TestHost's backend. Most tests then fetch that look and check where it appears: the tab list,
 * chat, nametags, render scale and another mod's tab rows. The last tests check CustomizerEffects'
 * colour, motion and range math directly. alexSavesAqua drives the editor only while the backend
 * has no saved customizer, so later tests reuse the first save. Fetches finish over later ticks,
 * so tests tick until byName or version matches the backend. Tests that edit the backend JSON or
 * DataManager flags undo the change in finally blocks and fetch again.
 */
package net.selvotec.mod.customizer

import com.mojang.blaze3d.vertex.PoseStack
import com.google.gson.JsonParser
import java.util.UUID
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.User
import net.minecraft.network.chat.Component
import net.minecraft.client.multiplayer.PlayerInfo
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.entity.player.AvatarRenderer
import net.minecraft.client.renderer.entity.state.AvatarRenderState
import net.minecraft.world.entity.player.Player
import net.selvotec.guilib.fabric.GuiLibScreen
import net.selvotec.mod.TestHost
import net.selvotec.mod.utils.data.DataManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CustomizerTest {
    /**
     * host is TestHost itself; the mc getter is evaluated only for its effect.
     */
    private val host = TestHost.also { it.mc }
    /**
     * The same digits without dashes are the key used for the supporter list, party-finder stats
     * and team entries.
     */
    private val alex = UUID.fromString("11111111-1111-1111-1111-111111111111")
    private val screen get() = host.mc.gui.screen() as GuiLibScreen

    /** Signs in as Alex, a supporter, picks aqua and a smaller model in the editor and saves; then signs back in. */
    private fun alexSavesAqua() {
        // Backend state lasts across tests, so only the first caller drives the editor and the
        // others reuse its save.
        if (host.backend.customizers.isNotEmpty()) return
        val own = host.mc.user
        // The account is registered as a supporter before signing in, so the editor opens for a
        // supporter rather than showing the setup steps.
        host.backend.supporters += "11111111111111111111111111111111"
        host.mc.setUser(User("Alex", alex))
        host.type("sbocustomizer")
        // The as? cast and the == true keep the condition false while no GuiLibScreen, or one
        // without "Aqua", is open.
        host.tickUntil { (host.mc.gui.screen() as? GuiLibScreen)?.tree?.dump("")?.contains("Aqua") == true }
        screen.click("Aqua")
        // Escape with an unsaved change asks first, and "Keep editing" returns to the editor with
        // the pick kept.
        screen.key("escape")
        assertTrue(screen.tree.dump("").contains("Leave without saving?"))
        screen.click("Keep editing")
        screen.click("Player")
        // This sets the model size that later tests expect as a render scale of 0.5.
        screen.click("1.00x")
        screen.type("0.5")
        screen.click("Save")
        // The save reaches the backend some ticks later, so the test waits for it before leaving.
        host.tickUntil { host.backend.customizers.isNotEmpty() }
        screen.key("escape")
        // Signs back in as the original user so later tests run as their own account.
        host.mc.setUser(own)
    }

    @Test
    fun aSupportersSavedLookShowsInTheTabListChatAndNametag() {
        alexSavesAqua()
        // The aqua pick is stored as "#55FFFF" under "color", and single() requires exactly one
        // saved look.
        assertEquals("#55FFFF", host.backend.customizers.values.single().get("color").asString)
        host.join("mini1A")
        SboCustomizer.fetch()
        // byName is keyed by the lower-case name.
        host.tickUntil { SboCustomizer.byName.containsKey("alex") }

        val tab = host.mc.gui.tabList.getNameForDisplay(PlayerInfo(alex, "Alex"))
        assertEquals("Alex \uE000", tab.string)
        // The hex that was saved comes back on the name's sibling as the named colour aqua.
        assertEquals("aqua", tab.siblings.first { it.string.contains("Alex") }.style.color?.serialize())
        host.serverChat("Alex: hello")
        // A chat line from the player gets the same suffix after the name, before the colon.
        assertEquals("Alex \uE000: hello", host.chat.last())

        val state = AvatarRenderState()
        AvatarRenderer().extractRenderState(Player(host.mc.level!!, "Alex").apply { setUUID(alex) }, state, 1f)
        // The 0.5 size typed in the editor becomes the render scale.
        assertEquals(0.5f, state.scale)

        // The supporter display settings: names outside chat only when asked, others' sizes only when on.
        val text = Component.literal("Party Leader: Alex").visualOrderText
        // With replace-everywhere off, text outside chat gets null, meaning it is left unchanged.
        assertEquals(null, SboCustomizer.replaceEverywhere(text))
        DataManager.sboData.customizerReplaceEverywhere = true
        val colors = mutableListOf<String?>()
        // accept visits each styled character and records its colour. Returning true keeps the
        // visit going.
        SboCustomizer.replaceEverywhere(text)!!.accept { _, style, _ -> colors += style.color?.serialize(); true }
        DataManager.sboData.customizerReplaceEverywhere = false
        // The last character belongs to the name, so it must carry the saved colour.
        assertEquals("aqua", colors.last())
        DataManager.sboData.customizerSizesOfOthers = false
        AvatarRenderer().extractRenderState(Player(host.mc.level!!, "Alex").apply { setUUID(alex) }, state, 1f)
        // With other players' sizes off, the same player renders at scale 1.
        assertEquals(1f, state.scale)
        DataManager.sboData.customizerSizesOfOthers = true
    }

    @Test
    fun aSupportersNametagShowsTheirLineAboveTheNameEachAtItsSize() {
        alexSavesAqua()
        host.join("mini1A")
        SboCustomizer.fetch()
        host.tickUntil { SboCustomizer.byName.containsKey("alex") }
        DataManager.sboData.customizerLineSize = 0.6f
        // The sizes are reset right after submit, before the asserts, so a failing assert cannot
        // leave them changed for other tests.
        DataManager.sboData.customizerNameSize = 1.2f
        val state = AvatarRenderState()
        val renderer = AvatarRenderer()
        renderer.extractRenderState(Player(host.mc.level!!, "Alex").apply { setUUID(alex) }, state, 1f)
        val drawn = SubmitNodeCollector()
        renderer.submit(state, PoseStack(), drawn)
        DataManager.sboData.customizerLineSize = 1f
        DataManager.sboData.customizerNameSize = 1f

        // Destructuring needs at least two submitted nametags, the name first and the supporter
        // line second.
        val (name, line) = drawn.nameTags
        assertEquals("Alex", name.text.string)
        assertEquals(1.2f, name.size, 0.001f)
        assertEquals("\uE000", line.text.string.trim())
        assertEquals(0.6f, line.size, 0.001f)
        // The line must be drawn higher than the name.
        assertTrue(line.at.y > name.at.y)
    }

    @Test
    fun aChatLineWithAMovingNameIsDrawnAgainEachFrame() {
        alexSavesAqua()
        val settings = host.backend.customizers.values.single()
        // remove returns the old element, which the finally block restores; it can be null if
        // there was none.
        val saved = settings.remove("colors")
        settings.add("colors", JsonParser.parseString("""{"name": {"color": "#55FFFF", "effect": "chroma"}}"""))
        fun applied() {
            // The version bump makes the fetch see a changed list and apply it. The wait ends only
            // once the applied version equals it.
            host.backend.customizerVersion++
            SboCustomizer.fetch()
            host.tickUntil { SboCustomizer.version == host.backend.customizerVersion.toString() }
        }
        try {
            applied()
            host.serverChat("Alex: hello")
            fun frame(): List<String?> {
                // Extracts the chat once and takes the last sequence, the newest line.
                val drawn = GuiGraphicsExtractor().also { host.mc.gui.chat.extractRenderState(it) }.sequences.values.last()
                return mutableListOf<String?>().also { colors -> drawn.accept { _, style, _ -> colors += style.color?.serialize(); true } }
            }
            val first = frame()
            // Sleeps 100 ms so a time-based effect moves; two frames with equal colours fail the
            // test.
            Thread.sleep(100)
            assertNotEquals(first, frame())
        } finally {
            settings.remove("colors")
            saved?.let { settings.add("colors", it) }
            // Fetches again after the restore, so later tests see the original look.
            applied()
        }
    }

    @Test
    fun aRankedSupportersStatShowsAboveTheNametagAndTheRankTagInTab() {
        alexSavesAqua()
        val settings = host.backend.customizers.values.single()
        // Kept so the finally block can put the old stat back.
        val stat = settings.get("stat")
        fun applied() {
            host.backend.customizerVersion++
            SboCustomizer.fetch()
            host.tickUntil { SboCustomizer.version == host.backend.customizerVersion.toString() }
        }
        host.backend.partyFinder.player("11111111111111111111111111111111", null).stats.addProperty("burrows", 42)
        // Stats and the team rank are keyed by the dashless UUID.
        host.backend.team["11111111111111111111111111111111"] = "Dev"
        settings.addProperty("stat", "burrows")
        try {
            applied()
            // The customizer line must contain the label and value of the chosen stat.
            assertTrue(SboCustomizer.line(SboCustomizer.byName.getValue("alex"), false).string.contains("Burrows: 42"))
            assertTrue(host.mc.gui.tabList.getNameForDisplay(PlayerInfo(alex, "Alex")).string.startsWith("[Dev] "))
        } finally {
            host.backend.team.clear()
            settings.add("stat", stat)
            applied()
        }
    }

    @Test
    fun anUnchangedListKeepsTheAppliedOne() {
        alexSavesAqua()
        SboCustomizer.fetch()
        host.tickUntil { SboCustomizer.byName.containsKey("alex") }
        // A second fetch of the unchanged list: the wait lasts until its request is sent, and five
        // more ticks let any reply be applied.
        val requests = host.backend.requests.size
        SboCustomizer.fetch()
        host.tickUntil { host.backend.requests.size > requests }
        host.ticks(5)
        assertTrue(SboCustomizer.byName.containsKey("alex"))
    }

    @Test
    fun anotherModsTabRowGetsTheLookThroughItsCompatMixin() {
        alexSavesAqua()
        host.join("mini1A")
        SboCustomizer.fetch()
        host.tickUntil { SboCustomizer.byName.containsKey("alex") }
        // Skysoft's stand-in mod (src/test/skysoft) is installed: SkysoftBetterTabRowMixin decorates its rows.
        val row = Class.forName("com.skysoft.features.misc.bettertab.BetterTabRow")
        fun shown(name: String) = (row.getMethod("getComponent").invoke(row.getConstructor(String::class.java).newInstance(name)) as Component).string
        assertEquals("Alex \uE000", shown("Alex"))
        // A name with no saved look comes back unchanged.
        assertEquals("Nobody", shown("Nobody"))
    }

    @Test
    fun aPlayerWhoIsNoSupporterSeesTheSetupSteps() {
        // Clearing first makes the wait below see only the screen that the command opens.
        host.mc.gui.setScreen(null)
        host.type("sbocustomizer")
        host.tickUntil { (host.mc.gui.screen() as? GuiLibScreen)?.tree?.dump("")?.contains("cz-steps") == true }
        assertTrue(screen.tree.dump("").contains("Link your Minecraft account"))
        // Opening the editor as a non-supporter records false in the access map for the own
        // account's UUID.
        assertEquals(false, DataManager.sboData.customizerAccess[net.selvotec.mod.utils.Player.accountUuid()])
        screen.key("escape")
    }

    @Test
    fun theInfoReportIsSentOnce() {
        host.type("sboinforeport")
        host.click("[Send report]")
        // Waits for the backend to receive the report, then for the chat confirmation, before
        // clicking again.
        host.tickUntil { host.backend.infoReports.isNotEmpty() }
        host.tickUntil { host.chat.any { it.contains("Report sent") } }
        host.click("[Send report]")
        host.ticks(10)
        // The second click, followed by ten ticks, must not send a second report.
        assertEquals(1, host.backend.infoReports.size)
        assertEquals("26.1", JsonParser.parseString(host.backend.infoReports.single()).asJsonObject["mcVersion"].asString)
    }

    @Test
    fun gradientsRunFromTheFirstStopToTheLast() {
        val color = PartColor("#FF0000", to = "#0000FF", mid = listOf("#00FF00"))
        // The stops run from the first colour, through each mid, to "to".
        assertEquals(listOf("#FF0000", "#00FF00", "#0000FF"), color.stops)
        // Index 0 of 5 gets the first stop and index 4 gets the last. The mask drops the bits
        // above the 24-bit RGB.
        assertEquals(0xFF0000, CustomizerEffects.colorAt(color, "name", 0, 5, false) and 0xFFFFFF)
        assertEquals(0x0000FF, CustomizerEffects.colorAt(color, "name", 4, 5, false) and 0xFFFFFF)
    }

    @Test
    fun lettersMoveOnlyWithAMotionAndWithinTheShiftFonts() {
        // With no motion, every sample over 2 s, taken every 50 ms, has a drop of 0.
        assertTrue((0L..2000L step 50).all { CustomizerEffects.dropAt(null, 2, 5, it) == 0 })
        val drops = (0L..2000L step 50).map { CustomizerEffects.dropAt("wavy", 2, 5, it) }
        // A wavy motion keeps every drop within 0 to 3 and moves at least once.
        assertTrue(drops.all { it in 0..3 } && drops.any { it > 0 })
    }

    @Test
    fun chainedTouchingSegmentsShareOneRange() {
        val rank = CustomizerEffects.Segment("rank", PartColor("#FF0000"), 0..4)
        val name = CustomizerEffects.Segment("name", PartColor("#00FF00", chain = true), 6..10)
        // The name is chained and the predicate calls the two touching, so its range widens to
        // cover the rank too, 0 to 10.
        assertEquals(0..10, CustomizerEffects.paints(listOf(rank, name)) { _, _ -> true }[1].range)
        assertEquals(6..10, CustomizerEffects.paints(listOf(rank, name)) { _, _ -> false }[1].range)
        // Without chain the name keeps its own range, even when the predicate returns true.
        assertEquals(6..10, CustomizerEffects.paints(listOf(rank, CustomizerEffects.Segment("name", PartColor("#00FF00"), 6..10))) { _, _ -> true }[1].range)
    }
}
