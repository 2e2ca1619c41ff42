/*
 * Drives the profile viewer end to end through the test host. A profile is seeded on the fake
 * backend, the player joins a world, and the "sbopv" command is typed. The test then waits for
 * text to appear in the GuiLibScreen tree and reads tile values from it. Each test needs the
 * SkyBlock sidebar, because the command is refused without it. Screens are closed after each test
 * so the next one starts with none open.
 */
package net.selvotec.mod.profileviewer

import com.google.gson.JsonParser
import net.selvotec.guilib.core.dom.Element
import net.selvotec.guilib.fabric.GuiLibScreen
import net.selvotec.mod.TestHost
import net.selvotec.mod.utils.data.DataManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class ProfileViewerTest {
    /**
     * Reading mc makes sure the shared host is up before any test uses it.
     */
    private val host = TestHost.also { it.mc }

    private fun screen() = host.mc.gui.screen() as? GuiLibScreen
    /**
     * Collects every label in the open screen's tree; with no screen open it gives an empty list.
     */
    private fun texts(): List<String> = screen()?.tree?.walk()?.mapNotNull { it.label }?.toList().orEmpty()
    /** The value next to a tile's or level's label. */
    private fun tile(label: String): String? =
        screen()?.tree?.walk()?.firstOrNull { it.text == label }?.parent?.parent?.children?.last()?.textContent

    @AfterEach
    fun close() {
        screen()?.onClose()
    }

    /**
     * With an empty name, trim leaves the bare "sbopv", which opens the player's own profile. The
     * call returns only once the expected text has been rendered.
     */
    private fun open(name: String, shows: String) {
        host.type("sbopv $name".trim())
        host.tickUntil { shows in texts() }
    }

    @Test
    fun anotherPlayersProfileShowsTheirStatsAndItemsAndAFavouriteIsKept() {
        // Seeds the fake backend, so the viewer shows exactly this JSON for Alex.
        host.backend.partyFinder.profiles.put("Alex", JsonParser.parseString("""{"profileName": "Banana",
            "stats": {"burrows": 12000}, "general": {"sbLevel": 245, "skills": {"mining": {"level": 45}}},
            "networth": {"total": 4200000000.0, "parts": {"bank": 800000000.0}},
            "items": {"inventory": [{"id": 276, "name": "Aspect of the Dragons"}]}}""").asJsonObject)
        host.join("hub")
        host.type("sbopv Alex")
        host.ticks(1)
        // The sidebar does not show SkyBlock yet, so no screen opens and a toast explains why.
        assertNull(screen(), "outside SkyBlock")
        assertEquals("Join Skyblock before opening Profile Viewer!", host.mc.toastManager.toasts.last().message()?.string)

        // A sidebar title with this formatted text is what marks the player as being in SkyBlock.
        host.sidebar("§e§lSKYBLOCK")
        open("Alex", "Banana")
        assertEquals("245", tile("SkyBlock Level"))
        // A total of 4200000000.0 is shortened to "4.2B".
        assertEquals("4.2B", tile("Networth"))
        assertEquals("45", tile("Mining"))
        // Items arrive after the stats, so the test waits until an item node sits under a parent
        // keyed 0, which is where the sword is expected.
        host.tickUntil { "Burrows" in texts() && screen()!!.tree.walk().any { it.tag == "item" && it.parent?.attributes?.get("key") == 0 } }
        assertTrue(screen()!!.tree.walk().any { it.tag == "item" && it.parent?.attributes?.get("key") == 0 }, "the sword in the hotbar")

        assertTrue(screen()!!.click("Add to favourites"))
        // Reloading from disk shows the favourite was saved, not only held in memory.
        DataManager.load()
        assertEquals(listOf("Alex"), DataManager.partyFinderConfigState.viewerFavorites.map { it.name })
        screen()!!.onClose()

        // An unknown name opens the screen with an error message instead of a profile.
        open("Nobody", "No player named Nobody")
        screen()!!.onClose()
    }

    @Test
    fun theOwnProfileShowsItsItemsAndSlayers() {
        host.backend.partyFinder.profiles.put("Steve", JsonParser.parseString("""{"profileName": "Apple",
            "general": {"slayers": {"zombie": {"level": 7}, "wolf": {"level": 6}}},
            "items": {"inventory": [{"id": 267, "name": "Iron Sword"}]}}""").asJsonObject)
        host.join("hub")
        host.sidebar("§e§lSKYBLOCK")
        // The empty name opens the own profile, which is Steve's as the host user.
        open("", "Revenant Horror")
        // The "zombie" slayer is shown as Revenant Horror and "wolf" as Sven Packmaster.
        assertEquals("7", tile("Revenant Horror"))
        assertEquals("6", tile("Sven Packmaster"))
        host.tickUntil { screen()!!.tree.walk().any { it.tag == "item" && it.parent?.attributes?.get("key") == 0 } }
        assertTrue(screen()!!.tree.walk().any { it.tag == "item" && it.parent?.attributes?.get("key") == 0 }, "the own sword in the hotbar")
    }

    @Test
    fun statsShowApiOffForHiddenDataAndRanksAndPartsReadably() {
        host.backend.partyFinder.profiles.put("Zoe", JsonParser.parseString("""{"apisOff": ["banking"],
            "stats": {"dianaRank": "1234.0"}, "networth": {"total": 999.0, "parts": {"fishing_bag": 12.5}}}""").asJsonObject)
        host.join("hub")
        host.sidebar("§e§lSKYBLOCK")
        open("Zoe", "Banking API off")
        // "banking" in apisOff makes Bank read "API off", while Purse has no value and reads "no
        // data".
        assertEquals("API off", tile("Bank"))
        assertEquals("no data", tile("Purse"))
        // The rank string "1234.0" is shown as "#1,234".
        assertEquals("#1,234", tile("Diana Rank"))
        // 999 is below any suffix, so it is shown as it is.
        assertEquals("999", tile("Networth"))
        // The part key "fishing_bag" is shown as the readable "Fishing Bag".
        assertTrue("Fishing Bag" in texts())
        screen()!!.onClose()
    }
}
