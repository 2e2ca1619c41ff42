/*
 * Tests CloudSync against the test host's backend, where slots maps an SBO key to its entries and
 * the "sbo" entry holds a "data" envelope string and a "version" number. Before each test the play
 * timers are paused, the key is set, auto sync is unpaused and an upload runs to the end, so the
 * cloud starts equal to this PC. After each test the key is cleared and any screen is closed.
 * otherPc writes an entry as another PC would, cloudFiles reads the uploaded files back, and
 * keepMine answers the chat question CloudSync asks before taking a save it doubts.
 */
package net.selvotec.mod.utils.data.cloud

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Optional
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Style
import net.selvotec.guilib.fabric.GuiLibScreen
import net.selvotec.mod.TestHost
import net.selvotec.mod.guis.CloudSyncGui
import net.selvotec.mod.utils.SboKey
import net.selvotec.mod.utils.SboTimerManager
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.DataReset
import net.selvotec.mod.utils.data.ProfileData
import net.selvotec.mod.utils.data.SboFolder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The cloud sync jobs: this PC against a slot another PC (the test) fills in the backend stand-in. */
class CloudSyncTest {
    private val host = TestHost.also { it.mc }
    private val key = "sbo-cloud-test"
    /**
     * getOrPut adds an empty map for the key on first read, so getValue("sbo") on it throws until
     * an upload has put that entry in.
     */
    private val slots get() = host.backend.slots.getOrPut(key) { LinkedHashMap() }
    /**
     * A getter, so each read takes the items object DataManager holds at that moment.
     */
    private val session get() = DataManager.dianaTrackerSessionData.items

    @BeforeEach
    fun synced() {
        // No play time runs on from earlier tests, so only what a test changes differs from the cloud.
        SboTimerManager.run { listOf(timerMayor, timerSession, timerTotal, timerCoaSession, timerCoaMayor) }.forEach { it.pause() }
        DataManager.sboData.sboKey = key
        CloudSync.autoPaused = false
        CloudSync.upload(true)
        host.tickUntil { CloudSync.busy == null }
    }

    @AfterEach
    fun noKey() {
        DataManager.sboData.sboKey = ""
        host.mc.gui.setScreen(null)
    }

    private fun cloudFiles(): Map<String, String> {
        // The data field is itself a JSON string, and its files object maps each file's name to
        // that file's text, which the tests search for values such as "CHIMERA": 3.
        val data = JsonParser.parseString(slots.getValue("sbo").get("data").asString).asJsonObject
        return data.getAsJsonObject("files").entrySet().associate { it.key to it.value.asString }
    }

    /** Another PC's upload: this PC's files with the session tracker's Chimeras set. */
    private fun otherPc(chimeras: Int, counter: Long = CloudSync.state().counter + 1, sign: Boolean = true) {
        // Map plus replaces only the session entry, so every other file matches this PC;
        // otherPc(13) gives a session file whose current profile has items.CHIMERA 13.
        val files = CloudSync.collectFiles() + (ProfileData.SESSION to """{"profiles": {"${ProfileData.current}": {"items": {"CHIMERA": $chimeras}}}}""")
        slots["sbo"] = JsonObject().apply {
            // By default the counter is one above this PC's, which a join takes as a newer save;
            // sign false or a lower counter makes CloudSync ask in chat instead.
            addProperty("data", CloudSync.envelope(files, counter, sign))
            // One above the stored version, read from the entry the setup upload made.
            addProperty("version", slots.getValue("sbo").get("version").asInt + 1)
        }
    }

    /** Clicks the question's "Keep mine" link. */
    private fun keepMine() {
        // Takes the newest chat line with that text and walks its styled parts. visit stops at the
        // first present Optional, the run command of the part that itself reads Keep mine, and get
        // throws if no part has one.
        val command = host.mc.gui.chat.messages.last { it.getString().contains("Keep mine") }.visit({ style, part ->
            Optional.ofNullable((style.clickEvent as? ClickEvent.RunCommand)?.command?.takeIf { part.contains("Keep mine") })
        }, Style.EMPTY).get()
        host.type(command.removePrefix("/"))
    }

    @Test
    fun changedDataGoesUpOnWorldChangeAndOnQuit() {
        session.CHIMERA = 3
        host.join("hub")
        host.tickUntil { CloudSync.busy == null && cloudFiles().getValue(ProfileData.SESSION).contains("\"CHIMERA\": 3") }
        assertTrue(cloudFiles().getValue(ProfileData.SESSION).contains("\"CHIMERA\": 3"))

        session.CHIMERA = 4
        // No ticks follow stop, so the upload on quit has already landed when stop returns.
        host.mc.stop()
        assertTrue(cloudFiles().getValue(ProfileData.SESSION).contains("\"CHIMERA\": 4"))
    }

    @Test
    fun sboKeyRefusesAMalformedKeyAndAWellFormedOneStartsAutoSync() {
        DataManager.sboData.sboKey = ""
        // "cloud-test" is refused: the key stays empty and chat says why.
        host.type("sbokey cloud-test")
        assertEquals("", SboKey.get())
        assertTrue(host.chat.last().contains("not an SBO key"))
        host.type("sbokey $key")
        assertEquals(key, SboKey.get())
        assertTrue(SboFolder.account.resolve("SboData.json").toFile().readText().contains("\"sboKey\": \"$key\""))
        session.CHIMERA = 9
        // With the key set, the next world change uploads with no other step, which shows auto
        // sync has started.
        host.join("hub")
        host.tickUntil { CloudSync.busy == null && cloudFiles().getValue(ProfileData.SESSION).contains("\"CHIMERA\": 9") }
        assertTrue(cloudFiles().getValue(ProfileData.SESSION).contains("\"CHIMERA\": 9"))
    }

    @Test
    fun theSettingsOpenTheCloudSyncWindowWithAutoSyncOff() {
        CloudSync.state().autoSync = false
        host.type("sbo")
        host.ticks(1)
        (host.mc.gui.screen() as GuiLibScreen).click("General")
        (host.mc.gui.screen() as GuiLibScreen).click("Open Cloud Sync")
        host.ticks(1)
        val screen = host.mc.gui.screen() as GuiLibScreen
        assertTrue(screen.tree.walk().any { it.textContent == "Auto Sync: off" }, screen.tree.dump())
        CloudSync.state().autoSync = null
    }

    @Test
    fun aNewerCloudSaveIsVerifiedAndApplied() {
        otherPc(13)
        host.join("hub")
        host.tickUntil { session.CHIMERA == 13 }
        assertEquals(13, session.CHIMERA)
        assertTrue(host.chat.any { it.contains("Loaded your newer cloud save") })
    }

    @Test
    fun whenBothChangedTheCompareViewShowsEachAreaAndAppliesThePickedSides() {
        otherPc(11)
        session.CHIMERA = 5
        DataManager.dianaStatsData.mobsSinceInq = 42
        // Paused so no world change syncs on its own; the cloud has CHIMERA 11 while this PC has
        // CHIMERA 5 and mobsSinceInq 42.
        CloudSync.autoPaused = true
        CloudSyncGui.open()
        val screen = host.mc.gui.screen() as GuiLibScreen
        screen.click("Compare")
        host.tickUntil { screen.tree.walk().any { it.id == "trackers-cloud" } }
        val areas = screen.tree.walk().filter { it.className == "cs-area-title" }.map { it.children.first().text }.toList()
        assertEquals(listOf("Trackers", "Drop counters"), areas)
        val before = slots.getValue("sbo").get("version").asInt
        // Takes the cloud side for Trackers while Drop counters keep this PC's side, so after
        // Apply CHIMERA is 11, mobsSinceInq stays 42 and the merged data is uploaded, raising the
        // version.
        screen.click("#trackers-cloud")
        screen.click("Apply")
        host.tickUntil { slots.getValue("sbo").get("version").asInt > before }
        assertEquals(11, session.CHIMERA)
        assertEquals(42, DataManager.dianaStatsData.mobsSinceInq)
        assertTrue(cloudFiles().getValue(ProfileData.STATS).contains("\"mobsSinceInq\": 42"))
    }

    @Test
    fun anUnsignedOrOlderSaveIsNotAppliedWithoutAskingAndRefusingKeepsTheLocalData() {
        val chimeras = session.CHIMERA
        otherPc(500, sign = false)
        host.join("hub")
        host.tickUntil { host.chat.any { it.contains("not signed") } }
        keepMine()
        assertEquals(chimeras, session.CHIMERA)
        // Keeping the local data pauses auto sync, so it is unpaused before the older-save case.
        assertTrue(CloudSync.autoPaused)

        CloudSync.autoPaused = false
        otherPc(600, counter = CloudSync.state().counter - 1)
        host.join("hub")
        host.tickUntil { host.chat.any { it.contains("older than") } }
        keepMine()
        assertEquals(chimeras, session.CHIMERA)
    }

    @Test
    fun resetDataResetsOnThePcInTheCloudAfterABackupOrBoth() {
        fun backups(tag: String) = CloudSync.backups().count { it.name.startsWith(tag) }
        DataManager.dianaStatsData.mobsSinceInq = 42
        DataManager.sboData.achievements.add(119)
        val resets = backups("Reset_")
        val version = slots.getValue("sbo").get("version")
        // A PC-only reset writes a Reset_ backup, clears the chosen parts, pauses auto sync and
        // leaves the cloud version unchanged.
        DataReset.run(setOf(DataReset.Part.DROP_COUNTERS, DataReset.Part.ACHIEVEMENTS), false, DataReset.Where.PC)
        assertEquals(0, DataManager.dianaStatsData.mobsSinceInq)
        assertTrue(DataManager.sboData.achievements.isEmpty())
        assertTrue(backups("Reset_") > resets)
        assertTrue(CloudSync.autoPaused)
        assertEquals(version, slots.getValue("sbo").get("version"))

        // A cloud reset removes the sbo entry and keeps the old cloud data in a CloudSave_ backup.
        DataReset.run(emptySet(), false, DataReset.Where.CLOUD)
        host.tickUntil { "sbo" !in slots }
        assertNull(slots["sbo"])
        assertTrue(CloudSync.backups().any { it.name.startsWith("CloudSave_") && it.readText().contains("mobsSinceInq") })

        DataManager.dianaStatsData.mobsSinceInq = 7
        // Both sides: the local 7 becomes 0, and a new entry with mobsSinceInq 0 is uploaded.
        DataReset.run(setOf(DataReset.Part.DROP_COUNTERS), false, DataReset.Where.BOTH)
        host.tickUntil { "sbo" in slots }
        assertTrue(cloudFiles().getValue(ProfileData.STATS).contains("\"mobsSinceInq\": 0"))
    }
}
