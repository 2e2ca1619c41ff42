/*
 * Checks the Diana guide screen and the readers that parse SkyBlock menus, using TestHost to join
 * a server, set the SkyBlock sidebar, post the profile ID line and open chest screens filled from
 * "name | lore" strings. Readers store their results per profile, so a new profile ID line makes
 * them report nothing read. Tests wait with tickUntil for a reader or the guide, then check parsed
 * values, the selected guide tab, slot outlines drawn after the screen renders, gear scan states
 * and the bazaar panel text. Each test closes the screens it opens.
 */
package net.selvotec.mod.diana.guide

import com.mojang.blaze3d.platform.InputConstants
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.inventory.ContainerScreen
import net.minecraft.core.component.DataComponents
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.world.Container
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.inventory.ChestMenu
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.component.CustomData
import net.minecraft.world.item.component.ItemLore
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.selvotec.guilib.fabric.GuiLibScreen
import net.selvotec.mod.TestHost
import net.selvotec.mod.diana.guide.attributes.AttributeMenuReader
import net.selvotec.mod.diana.guide.attributes.ShardStock
import net.selvotec.mod.diana.guide.menus.BestiaryReader
import net.selvotec.mod.diana.guide.menus.EventTasksReader
import net.selvotec.mod.diana.guide.menus.MenuGuide
import net.selvotec.mod.diana.guide.menus.PetReader
import net.selvotec.mod.diana.guide.menus.PetRulesReader
import net.selvotec.mod.diana.guide.menus.StatsMenuReader
import net.selvotec.mod.profileviewer.DisplayItem
import net.selvotec.mod.profileviewer.PlayerItems
import net.selvotec.mod.settings.categories.Keybinds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GuideTest {
    private val host = TestHost.also { it.mc }

    /**
     * Null whenever the open screen is not a GuiLibScreen.
     */
    private fun guide() = host.mc.gui.screen() as? GuiLibScreen

    /**
     * The selected tab is the "option" node whose selected attribute is true; its value is the tab
     * key.
     */
    private fun selectedTab() = guide()?.tree?.walk()?.firstOrNull { it.tag == "option" && it.attributes["selected"] == true }?.attributes?.get("value")

    /** On SkyBlock (the sidebar's title) with the SkyBlock profile [profile]. */
    private fun onSkyblock(profile: String = "0a1b2c3d-4e5f-6a7b-8c9d-0e1f2a3b4c5d") {
        host.join("hub")
        host.sidebar("§e§lSKYBLOCK")
        // The profile ID line selects whose stored reads the readers use.
        host.serverChat("Profile ID: $profile")
    }

    /** The server opens the menu [title] and fills it with items named and lored `name | lore | …`. */
    private fun menu(title: String, vararg items: String): ContainerScreen {
        // A 54-slot chest; items fill from slot 10 in order, each written to its slot's own
        // container at the same index, with the first part as name and the rest as lore lines.
        val screen = ContainerScreen(ChestMenu(1, Container(54)), Component.literal(title))
        host.mc.gui.setScreen(screen)
        items.forEachIndexed { i, text ->
            val parts = text.split(" | ")
            screen.menu.slots[10 + i].container.setItem(10 + i, stack(parts[0], parts.drop(1)))
        }
        return screen
    }

    private fun stack(name: String, lore: List<String>, id: String? = null) = ItemStack("item").apply {
        set(DataComponents.CUSTOM_NAME, Component.literal(name))
        set(DataComponents.LORE, ItemLore(lore.map { Component.literal(it) }))
        // The id goes into custom data, where the gear scan matches worn pieces.
        if (id != null) set(DataComponents.CUSTOM_DATA, CustomData.of(CompoundTag().apply { putString("id", id) }))
    }

    @Test
    fun theGuideOpensOnSkyBlockOnTheLoadoutTabAndSaysWhyOffIt() {
        // Without the SkyBlock sidebar the command only prints the reason.
        host.join("hub")
        host.type("sboguide")
        host.ticks(2)
        assertTrue(host.chat.last().contains("The Diana Guide only opens on SkyBlock."))

        onSkyblock()
        host.type("sboguide")
        host.tickUntil { selectedTab() != null }
        assertEquals("loadout", selectedTab())
        guide()!!.onClose()

    }

    @Test
    fun theMenuReadersParseTheirMenusLoreKeptPerProfile() {
        onSkyblock()
        // "1,187.5" parses to 1187.5 with the comma dropped.
        menu("Stats & Equipment", "Your SkyBlock Profile | Magic Find 1,187.5 | Tracking 42")
        host.tickUntil { StatsMenuReader.magicFind.total != null }
        assertEquals(1187.5, StatsMenuReader.magicFind.total)
        assertEquals(42.0, StatsMenuReader.tracking.total)

        menu("Magic Find ➜ Flat Bonuses", "Griffin | Pet | Value: +10", "Bestiary | +12 ✯ Minos Inquisitor | +3 ✯ Minotaur | Value: +15")
        host.tickUntil { StatsMenuReader.magicFind.complete }
        assertEquals(mapOf("Griffin · Pet" to 10.0, "Minos Inquisitor" to 12.0, "Minotaur" to 3.0), StatsMenuReader.magicFind.sources)
        // The flat bonuses set the total to 25, the sum 10 + 12 + 3 of the sources; the Bestiary
        // line's own Value +15 is not added.
        assertEquals(25.0, StatsMenuReader.magicFind.total)

        menu("Bestiary ➜ Mythological Creatures", "Minos Inquisitor IX | Mob Types: ☠ Mythological, ✰ Magic | +18 ✯ Magic Find | Capped at Tier 20")
        host.tickUntil { BestiaryReader.mobs != null }
        val mob = BestiaryReader.mobs!!.getValue("Minos Inquisitor")
        // "IX" gives tier 9, and the types come from the Mob Types line without their symbols.
        assertEquals(listOf(9, 18.0, 40.0, listOf("Mythological", "Magic")), listOf(mob.tier, mob.magicFind, mob.maxMagicFind, mob.types))

        menu("Tasks ➜ Event", "Diana | ✔ Kill an Inquisitor (1/1) | ✖ Dig burrows (120/500)")
        host.tickUntil { EventTasksReader.readAt != null }
        // ✔ and ✖ give done, and "(120/500)" gives the level 120.
        assertEquals(listOf(true, false, 120), listOf(EventTasksReader.find("inquisitor")!!.done, EventTasksReader.find("burrows")!!.done, EventTasksReader.find("burrows")!!.level))

        menu("Autopet", "Griffin | Autopet Rule #1 | When: | Burrow | Equip: [Lvl 100] Griffin ✦ | RULE IS DISABLED")
        host.tickUntil { PetRulesReader.readAt != null }
        val rule = PetRulesReader.getRules()!!.single()
        // The rule has no except part, the equip name drops its level and symbol, and RULE IS
        // DISABLED makes it disabled.
        assertEquals(listOf("Burrow", null, "Griffin", false), listOf(rule.condition, rule.except, rule.equip, rule.enabled))

        menu("Attribute Menu (1/2)", "Magic Find III | Syphon 4 shards to level up!", "Mythological Bane | Syphon 1 shard to unlock!")
        host.tickUntil { AttributeMenuReader.levels?.containsKey("mythological_bane") == true }
        // "III" with 4 shards to go gives (3, 4); an attribute still to unlock gives level 0 with
        // 1 shard.
        assertEquals(listOf(3 to 4, 0 to 1), listOf("magic_find", "mythological_bane").map { AttributeMenuReader.levels!!.getValue(it).let { r -> r.level to r.toNext } })
        // "(1/2)" in the title records page 1 as read out of 2 pages.
        assertEquals(setOf(1) to 2, AttributeMenuReader.pagesRead to AttributeMenuReader.pageCount)
        host.mc.gui.setScreen(null)

        // Another profile keeps its own reads.
        host.serverChat("Profile ID: 99999999-4e5f-6a7b-8c9d-0e1f2a3b4c5d")
        assertNull(BestiaryReader.mobs)
        assertNull(AttributeMenuReader.levels)
    }

    @Test
    fun thePetsMenuOpenedAgainStoresItsPetsOnce() {
        // A profile of its own so earlier reads of the Pets menu do not mix in.
        onSkyblock("5e6f7a8b-4e5f-6a7b-8c9d-0e1f2a3b4c5d")
        host.type("sboguide")
        host.tickUntil { GuideApi.loaded && selectedTab() != null }
        guide()!!.onClose()
        fun openPets(): List<String> {
            menu("Pets", "§7[Lvl 100] §6Griffin", "§7[Lvl 90] §5Bee")
            host.ticks(2)
            host.mc.gui.setScreen(null)
            host.ticks(1)
            // Closing the menu is what stores its pets; merged() then returns the stored list.
            return PetReader.merged(emptyList(), null, null).pets.map { it.type }
        }
        val once = openPets()
        assertEquals(once, openPets())
    }

    @Test
    fun anUpdateRouteOutlinesTheNextClickAndReopensTheTabItCameFrom() {
        onSkyblock()
        // Starting a route sends its first command; the callback reopens the guide when the route
        // ends.
        MenuGuide.start(MenuGuide.MAGIC_FIND) { GuideGui.open("mf") }
        assertEquals("/stats", host.sent.last())
        fun firstItemOutlined(screen: ContainerScreen): Boolean {
            host.ticks(1)
            val frame = GuiGraphicsExtractor()
            ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, frame, 0, 0, 1f)
            val slot = screen.menu.slots[10]
            // The screen's top-left corner plus the slot offset plus 8 gives the middle of the
            // 16-pixel slot, with 176 and 114 + rows × 18 as the chest screen's size.
            val x = (screen.width - 176) / 2 + slot.x + 8
            val y = (screen.height - 114 - screen.menu.rowCount * 18) / 2 + slot.y + 8
            // Each fill is x1, y1, x2, y2; any fill covering the slot's middle counts as an
            // outline.
            return frame.fills.any { it[0] <= x && x < it[2] && it[1] <= y && y < it[3] }
        }
        assertTrue(firstItemOutlined(menu("Stats & Equipment", "Miscellaneous Stats | Click to view!")))

        // Closing the menu ends the route and the callback reopens the guide on the "mf" tab.
        host.mc.gui.setScreen(null)
        host.tickUntil { selectedTab() != null }
        assertEquals("mf", selectedTab())
        guide()!!.onClose()

        // On its target page the attributes route outlines a fix still to make.
        MenuGuide.start(MenuGuide.ATTRIBUTES) { }
        assertTrue(firstItemOutlined(menu("Attribute Menu (1/2)", "Advanced Mode | Toggled: OFF")))
        host.mc.gui.setScreen(null)
    }

    @Test
    fun theGearScanMatchesWornPiecesOnSkyBlockAndTheProfileElsewhere() {
        onSkyblock()
        val slots = GuideData.guide.slots
        host.mc.player!!.setItemSlot(EquipmentSlot.HEAD, stack("Crown of Avarice", listOf("+4 ✯ Magic Find"), id = "CROWN_OF_AVARICE"))
        host.mc.player!!.setItemSlot(EquipmentSlot.CHEST, stack("Leather Tunic", emptyList(), id = "LEATHER_CHESTPLATE"))
        val live = GearScan.scan(slots, null).associate { it.slot.key to it.state }
        // Expected: the helmet's id matches, a leather tunic is not a wanted chestplate, no weapon
        // is held, and the pet cannot be read from worn items.
        assertEquals(mapOf("helmet" to SlotState.HAVE, "chestplate" to SlotState.MISSING, "weapon" to SlotState.MISSING, "pet" to SlotState.UNKNOWN), live)

        // Off SkyBlock the armor comes from the profile, by the SkyBlock id in its attributes.
        host.join("hub")
        val fermento = DisplayItem(id = 299, name = "Fermento Chestplate", extraAttributes = JsonObject(mapOf("id" to JsonPrimitive("FERMENTO_CHESTPLATE"))))
        val scanned = GearScan.scan(slots, PlayerItems(armor = listOf(fermento))).associate { it.slot.key to it.state }
        assertEquals(SlotState.MISSING, scanned["helmet"])
        assertEquals(SlotState.HAVE, scanned["chestplate"])
        // Clears the armor so later tests start with none worn.
        host.mc.player!!.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY)
        host.mc.player!!.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY)
    }

    @Test
    fun shoppingCountsTheShardsBoughtFromTheBazaarLine() {
        onSkyblock()
        menu("Attribute Menu", "Magic Find III | Syphon 4 shards to level up!")
        host.tickUntil { AttributeMenuReader.levels?.get("magic_find") != null }
        val attr = GuideData.guide.attributes.flatMap { it.list }.first { it.key == "magic_find" }
        // Starting the purchase sends the bazaar search command for the attribute's shard.
        net.selvotec.mod.diana.guide.attributes.AttributeShopping.start(attr)
        assertEquals("/bz Magic Find Shard", host.sent.last())
        val bazaar = menu("Bazaar ➜ \"Magic Find Shard\"")
        fun panel() = GuiGraphicsExtractor().also { bazaar.extractRenderState(it, 0, 0, 1f) }.texts
        host.ticks(1)
        val before = panel()
        host.serverChat("[Bazaar] Bought 3x Magic Find Shard for 1,500 coins!")
        val after = panel()
        val at = before.indexOf("▶ Magic Find")
        // The two numbers after the attribute's row both drop by 3 once the bazaar line reports 3
        // shards bought.
        assertEquals(listOf("4", "23"), before.subList(at + 1, at + 3))
        assertEquals(listOf("1", "20"), after.subList(at + 1, at + 3))
        assertEquals(0, ShardStock.have("magic_find"))
        host.mc.gui.setScreen(null)
        // Closing the bazaar brings the guide back, which is then closed too.
        host.tickUntil { guide() != null }
        guide()!!.onClose()
    }
}
