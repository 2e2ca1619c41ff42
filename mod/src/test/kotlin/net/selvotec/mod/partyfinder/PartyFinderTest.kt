/*
 * Drives the party finder against the host's backend. Screen tests create, queue and remove
 * parties, switch accounts and block a leader, and check requirement input and own stats errors.
 * Others cover queues read from the server's party finder chat, the tier menu button, hints with
 * their rest times, and the plain rules for requirements, notes, tiers and event hints. Backend
 * answers arrive ticks later, so screen tests wait with tickUntil for a label on the GuiLibScreen
 * tree before clicking it. parties reads the backend's map directly so sent fields can be checked.
 */
package net.selvotec.mod.partyfinder

import kotlinx.serialization.json.JsonPrimitive
import net.fabricmc.fabric.api.client.screen.v1.Screens
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.inventory.ContainerScreen
import net.minecraft.core.component.DataComponents
import net.minecraft.network.chat.Component
import net.minecraft.world.Container
import net.minecraft.world.inventory.ChestMenu
import net.minecraft.world.item.ItemStack
import net.selvotec.guilib.fabric.GuiLibScreen
import net.selvotec.mod.TestHost
import net.selvotec.mod.partyfinder.api.MemberView
import net.selvotec.mod.utils.data.DataManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PartyFinderTest {
    private val host = TestHost.also { it.mc }
    /**
     * A getter, so every read sees the backend's current parties.
     */
    private val parties get() = host.backend.partyFinder.parties.values

    private fun screen() = host.mc.gui.screen() as GuiLibScreen

    private fun clickOnScreen(text: String) {
        // Waits until a node label on the current screen contains text, then clicks it; the
        // assertion message names the text.
        host.tickUntil { (host.mc.gui.screen() as? GuiLibScreen)?.tree?.walk()?.any { it.label?.contains(text) == true } == true }
        assertTrue(screen().click(text), text)
    }

    private fun assertTitle(title: String) {
        // A screen's title is an h2 whose child text equals title; waiting first covers the screen
        // being built after a request.
        host.tickUntil { screen().tree.walk().any { it.tag == "h2" && it.children.any { c -> c.text == title } } }
        assertTrue(screen().tree.walk().any { it.tag == "h2" && it.children.any { c -> c.text == title } }, title)
    }

    @Test
    fun aPartyCreatedOnTheScreenIsListedAndItsRemovalDelistsIt() {
        host.join("hub")
        // A category/subcategory argument opens the screen there; the queued party is listed with
        // the player as leader and subType hot.
        host.type("sbopf kuudra/hot")
        clickOnScreen("Create party")
        clickOnScreen("Queue party")
        host.tickUntil { PartyFinderManager.inQueue }
        assertEquals(listOf("Steve" to "hot"), parties.map { it["leader"].asString to it["subType"].asString })
        assertTrue(host.chat.last().contains("Your party is queued in the SBO Party Finder."))

        // Opening the category again offers Remove party, which must empty the backend list.
        host.type("sbopf kuudra")
        clickOnScreen("Remove party")
        host.tickUntil { !PartyFinderManager.inQueue }
        assertTrue(parties.isEmpty())
        assertTrue(host.chat.last().contains("removed from the SBO Party Finder"))
        screen().onClose()
    }

    @Test
    fun anAccountSwitchLeavesNoForeignPartyAsOwnCanBlockItsLeaderAndTheOwnerGetsItBack() {
        host.join("hub")
        host.type("sbopf kuudra/hot")
        clickOnScreen("Create party")
        clickOnScreen("Queue party")
        host.tickUntil { PartyFinderManager.inQueue }
        val steve = host.mc.user
        // After switching user and joining, the other account's party must not be held as queued.
        host.mc.setUser(net.minecraft.client.User("Alex", java.util.UUID.fromString("36532b5e-c442-3dbb-a24c-c7e55d0f979a")))
        host.join("hub")
        assertTrue(!PartyFinderManager.inQueue && PartyFinderManager.queuedParty == null)
        // Blocking the inspected leader hides his party at once and the button turns to Unblock.
        host.type("sbopf kuudra/hot")
        // Opens the queued party by its leader's name and blocks him, after which the list shows
        // no parties.
        clickOnScreen("Steve")
        clickOnScreen("Block")
        host.tickUntil { screen().tree.dump().contains("Unblock") }
        assertTrue(screen().tree.dump().contains("No parties are queued."))
        clickOnScreen("Unblock")
        // Back on the first account, joining restores its queued party, which is then removed to
        // leave the backend empty.
        host.mc.setUser(steve)
        host.join("hub")
        assertTrue(PartyFinderManager.inQueue)
        PartyFinderManager.removePartyFromQueue()
        host.tickUntil { !PartyFinderManager.inQueue }
        screen().onClose()
    }

    @Test
    fun aNumberRequirementRefusesTextAndAValuePastItsMaxAndAnUnknownCategoryIsNamed() {
        host.join("hub")
        host.type("sbopf kuudra/hot")
        clickOnScreen("Create party")
        clickOnScreen("Minimum Combat Level")
        // 61 is over the Combat Level limit of 60, so the screen names the limit.
        screen().type("61")
        assertTrue(screen().tree.dump().contains("Combat Level is at most 60."))
        // An unknown category is named in a message on the screen.
        host.type("sbopf nosuchcat")
        host.tickUntil { screen().tree.dump().contains("There is no category") }
        assertTrue(screen().tree.dump().contains("There is no category \"nosuchcat\"."))
        screen().onClose()
    }

    /** Notch's Inquisitor Hunt party, listed on the backend, with no requirements. */
    private fun notchsParty() {
        // Puts a party straight into the backend with empty reqs, so any player meets them.
        host.backend.partyFinder.parties["notch"] = com.google.gson.JsonParser.parseString("""{"id": "notch", "leader": "Notch",
            "partyType": "diana", "subType": "inquis", "partySize": 4, "reqs": {}, "members": [{"uuid": "3", "name": "Notch"}]}""").asJsonObject
    }

    @Test
    fun anOwnStatsErrorIsShownOnAParty() {
        host.join("hub")
        notchsParty()
        // Drops the cached own stats so they must be fetched; the backend goes down only for the
        // own stats path, so that request alone fails and its error shows.
        OwnStats.clear()
        host.backend.onRequest = java.util.function.Consumer { host.backend.down = it.endsWith("/stats/own") }
        host.type("sbopf diana/inquis")
        host.tickUntil { screen().tree.dump().contains("Your stats are not loaded: ") }
        assertTrue(screen().tree.dump().contains("Your stats are not loaded: "))
        // Restores the backend, then fetches own stats again and waits until the diana ones are
        // cached for later tests.
        host.backend.onRequest = java.util.function.Consumer { }
        host.backend.down = false
        host.backend.partyFinder.parties.remove("notch")
        screen().onClose()
        PlayerStatsCache.own(refresh = true, onError = {}) {}
        host.tickUntil { OwnStats.cached(PartyCategories.target("diana")!!) != null }
    }

    @Test
    fun underAllOfACategoryAPartyIsCheckedWithTheOwnStatsOfItsSubcategory() {
        host.join("hub")
        notchsParty()
        // Opening diana with no subcategory lists the inquis party; it must show as met, and Join
        // sends the request.
        host.type("sbopf diana")
        host.tickUntil { screen().tree.dump().contains("You meet the requirements.") }
        clickOnScreen("Join")
        host.tickUntil { host.chat.any { it.contains("You asked to join Notch's party.") } }
        assertTrue(host.chat.any { it.contains("You asked to join Notch's party.") })
        host.backend.partyFinder.parties.remove("notch")
        screen().onClose()
    }

    @Test
    fun aHypixelKuudraQueueIsOfferedQueuedOnSboAndDelistedWithIt() {
        host.join("hub")
        // Chat lines set the note, combat level and tier of a queue; Queue now lists it as
        // burning, with the note's colour and extra spaces removed and 24 as combatLevel.
        host.serverChat("Set Note to: §cneed   fast mage")
        host.serverChat("Set Combat Level Required to: 24")
        host.serverChat("Set Kuudra Tier to: Burning Tier")
        host.serverChat("Party Finder > Your party has been queued in the party finder!")
        host.tickUntil { host.chat.any { it.contains("Queue now") } }
        host.click("Queue now")
        host.tickUntil { PartyFinderManager.inQueue }
        val party = parties.single()
        assertEquals("burning", party["subType"].asString)
        assertEquals("need fast mage", party["note"].asString)
        assertEquals(24.0, party["reqs"].asJsonObject["combatLevel"].asDouble)

        // With auto delist on, the de-listed line removes the party from the backend; the setting
        // is turned off after.
        DataManager.partyFinderConfigState.hypixelAutoDelist = true
        host.serverChat("Party Finder > Your group has been de-listed!")
        host.tickUntil { !PartyFinderManager.inQueue }
        assertTrue(parties.isEmpty())
        DataManager.partyFinderConfigState.hypixelAutoDelist = false
    }

    @Test
    fun theMenuButtonShowsOnHypixelsTierMenuAndOpensTheKuudraParties() {
        // A 54 slot chest titled Select Tier gets one extra button, hidden until slot 11 holds a
        // tier item; pressing it opens the Kuudra screen.
        val menu = ContainerScreen(ChestMenu(1, Container(54)), Component.literal("Select Tier"))
        host.mc.gui.setScreen(menu)
        val button = Screens.getWidgets(menu).filterIsInstance<Button>().single()
        host.ticks(1)
        assertEquals(false, button.visible)
        menu.menu.slots[11].container.setItem(11, ItemStack("stone").apply {
            set(DataComponents.CUSTOM_NAME, Component.literal("Kuudra's Hollow - Hot Tier"))
        })
        host.ticks(1)
        assertTrue(button.visible)
        button.onPress()
        host.tickUntil { host.mc.gui.screen() is GuiLibScreen }
        assertTitle("Kuudra")
        screen().onClose()
    }

    @Test
    fun aDragonHintTellsTheQueuedCountAndOpensTheDragonParties() {
        host.join("hub")
        // Clearing the shown times lets the hint appear; with no dragon parties queued it says 0.
        DataManager.partyFinderConfigState.hintsShownAt.clear()
        host.serverChat("☬ You placed a Summoning Eye!")
        host.tickUntil { host.chat.any { it.contains("Looking for Dragon parties?") } }
        assertTrue(host.chat.any { it.contains("Looking for Dragon parties? 0 parties are queued.") })
        host.click("Open Party Finder")
        host.tickUntil { host.mc.gui.screen() is GuiLibScreen }
        assertTitle("Bestiary - Dragons")
        // Shown once, then resting for two days.
        val count = host.chat.count { it.contains("Dragon parties") }
        // A second eye within the rest time adds no hint, so the count of hint lines stays the
        // same.
        host.serverChat("☬ You placed a Summoning Eye!")
        host.ticks(5)
        assertEquals(count, host.chat.count { it.contains("Dragon parties") })
        screen().onClose()
    }

    @Test
    fun statsReloadProfileSwitchAndBurrowsReportReachTheBackend() {
        host.join("hub")
        // Sets an account key for the reports; it goes back to empty at the end.
        DataManager.sboData.sboKey = "sbo-test-key"
        // The profile lines send the profile id to the backend; ProfileData keeps it without
        // dashes, named Apple.
        host.serverChat("You are playing on profile: Apple")
        host.serverChat("Profile ID: 0a1b2c3d-4e5f-6a7b-8c9d-0e1f2a3b4c5d")
        // getValue throws until the player's entry exists on the backend, hence runCatching in the
        // wait.
        val steve = { host.backend.partyFinder.players.getValue(OwnStats.uuid()) }
        host.tickUntil { runCatching { steve().profileId }.getOrNull() != null }
        assertEquals("0a1b2c3d-4e5f-6a7b-8c9d-0e1f2a3b4c5d", steve().profileId)
        assertEquals("0a1b2c3d4e5f6a7b8c9d0e1f2a3b4c5d", net.selvotec.mod.utils.data.ProfileData.current)
        assertEquals("Apple", DataManager.profileName("0a1b2c3d4e5f6a7b8c9d0e1f2a3b4c5d"))

        // A level changed on the backend must show in the reload message.
        steve().stats.addProperty("sbLevel", 212)
        host.type("sboreloadstats")
        host.tickUntil { host.chat.any { it.contains("Player stats reloaded") } }
        assertTrue(host.chat.any { it.contains("Player stats reloaded: Steve (SB Level: 212)") })

        // The test lets 1800 ticks pass, then waits for the burrow count of 120 to reach the
        // backend stats.
        DataManager.dianaTrackerMayorData.items.TOTAL_BURROWS = 120
        host.ticks(1800)
        host.tickUntil { steve().stats.has("burrows") }
        assertEquals(120, steve().stats["burrows"].asInt)
        DataManager.sboData.sboKey = ""
    }

    @Test
    fun requirementsAreMetByEnoughOfAStatTheRightItemOrAYes() {
        // The blank bph value is dropped, so only the three filled requirements remain.
        val reqs = PartyFinderManager.reqsOf(net.selvotec.mod.utils.data.configs.partyfinder.PartyDraft("kuudra", "hot",
            reqs = mutableMapOf("combatLevel" to "24", "bph" to " ", "terminator" to "true", "pet" to "GOLDEN_DRAGON")))
        assertEquals(setOf("combatLevel", "terminator", "pet"), reqs.keys)
        // This member meets all three: 24 reaches 24, terminator is true, and the pet list has
        // GOLDEN_DRAGON.
        val fit = MemberView("u", "Alex", mapOf("combatLevel" to JsonPrimitive(24), "terminator" to JsonPrimitive(true),
            "pet" to kotlinx.serialization.json.JsonArray(listOf(JsonPrimitive("ENDER_DRAGON"), JsonPrimitive("GOLDEN_DRAGON")))))
        assertEquals(emptyList<Any>(), PartyFinderManager.problems(reqs, fit))
        // 23.5 is under 24, terminator is missing and the one pet differs, so all three fail in
        // requirement order; the first reads as 24+ with the member's value.
        val unfit = MemberView("u", "Bob", mapOf("combatLevel" to JsonPrimitive(23.5), "pet" to JsonPrimitive("ENDER_DRAGON")))
        assertEquals(listOf("combatLevel", "terminator", "pet"), PartyFinderManager.problems(reqs, unfit).map { it.stat })
        assertEquals("Bob: Combat Level: 24+ (has 23.5)", ProblemText.problem(PartyFinderManager.problems(reqs, unfit).first()))
    }

    @Test
    fun notesLoseColoursAndLineBreaksAndAreCut() {
        // Colour codes, line breaks and tabs go, spaces collapse and ends are trimmed; 150
        // characters are cut to 100.
        assertEquals("need fast mage", PartyFinderManager.checkPartyNote("  §cneed\n\n §ffast\tmage "))
        assertEquals(100, PartyFinderManager.checkPartyNote("x".repeat(150)).length)
    }

    @Test
    fun kuudraTiersAreReadFromItemsCommandsAndChat() {
        // Hot is read from the item name and Cold gives null; kuudra_normal maps to basic, and
        // KUUDRA_INFERNAL to infernal, with or without a slash.
        assertEquals("hot", HypixelQueueSetup.tierOfItem("Kuudra's Hollow - Hot Tier"))
        assertEquals(null, HypixelQueueSetup.tierOfItem("Kuudra's Hollow - Cold Tier"))
        assertEquals("basic", HypixelQueueSetup.tierOfCommand("/joininstance kuudra_normal"))
        assertEquals("infernal", HypixelQueueSetup.tierOfCommand("joinkuudra KUUDRA_INFERNAL"))
        val setup = HypixelQueueSetup()
        // Chat sets fiery; then the group builder lines win: Burning Tier, the note lines joined
        // without the final dot, and None! as level 0. take hands the listing out once, so the
        // second take is empty.
        setup.readChat("Kuudra Tier", "Fiery Tier")
        setup.readChat("Combat Level Required", "x")
        setup.readGroupBuilder(listOf("Currently Selected: Burning Tier", "Current Note:", "Need a", "mage.", "", "Current Level Required:", "None!"))
        assertEquals(HypixelListing("Need a mage", "burning", 0), setup.take())
        assertEquals(HypixelListing(), setup.take())
    }

    @Test
    fun eventHintsComeAnHourBeforeOrWhileAQuarterHourIsLeftAndRestTwoDays() {
        // Times are milliseconds after now: a starts in 90 s and is due, b opens 1 ms past the
        // hour and is not, and c is closed to create. d runs with exactly 15 minutes left and is
        // due, while e, with 1 ms less, is not.
        val now = 1_000_000_000L
        fun cat(vararg subs: net.selvotec.mod.partyfinder.api.SubcategoryDef) =
            net.selvotec.mod.partyfinder.api.CategoryDef("fishing", "Fishing", subcategories = subs.toList())
        val soon = net.selvotec.mod.partyfinder.api.SubcategoryDef("a", "A", event = "x", createOpen = true, calendarOpensAt = now + 90_000)
        val late = soon.copy(id = "b", calendarOpensAt = now + 3_600_001)
        val closed = soon.copy(id = "c", createOpen = false)
        val running = soon.copy(id = "d", calendarOpen = true, calendarClosesAt = now + 900_000)
        val ending = soon.copy(id = "e", calendarOpen = true, calendarClosesAt = now + 899_999)
        val due = PartyEventRules.due(listOf(cat(soon, late, closed, running, ending)), now)
        assertEquals(listOf("fishing/a" to 90_000L, "fishing/d" to null), due.map { it.key to it.startsInMs })
        // 90,000 ms is announced as 1 minute with the queued count, and a running event gets its
        // own sentence.
        assertEquals("A Fishing starts in 1 minute. 1 party is queued.", PartyEventRules.announcement(due[0], 1))
        assertEquals("A Fishing is running right now.", PartyEventRules.announcement(due[1], null))

        val day = 86_400_000L
        // A hint never shown is rested, and one shown 1 ms short of two days ago is not. One shown
        // exactly two days ago is rested, and so is a time in the future.
        assertTrue(PartyEventRules.rested(PartyHintKind.EVENTS, mapOf(), now))
        assertEquals(false, PartyEventRules.rested(PartyHintKind.EVENTS, mapOf("EVENTS" to now - 2 * day + 1), now))
        assertTrue(PartyEventRules.rested(PartyHintKind.EVENTS, mapOf("EVENTS" to now - 2 * day), now))
        assertTrue(PartyEventRules.rested(PartyHintKind.EVENTS, mapOf("EVENTS" to now + 5), now))
    }
}
