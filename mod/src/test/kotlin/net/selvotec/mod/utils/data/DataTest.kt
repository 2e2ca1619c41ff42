/*
 * Checks how DataManager and SboFolder keep per-account and per-profile data on disk. Startup
 * migrates the old folder into an account folder named after the user's uuid and leaves a backup
 * behind. Saves happen through save, saveAll and stopping the game. Hand-edited trackers are
 * caught by their seal. Each SkyBlock profile keeps its own numbers, and an account change without
 * a world moves to that account's folder. Tests share the singleton state, so each one puts back
 * flags and profiles it changed.
 */
package net.selvotec.mod.utils.data

import java.nio.file.Files
import java.util.UUID
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.User
import net.selvotec.mod.TestHost
import net.selvotec.mod.settings.categories.Trackers
import net.selvotec.mod.utils.SboTimerManager
import net.selvotec.mod.utils.http.SboApi
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DataTest {
    /**
     * Reading mc starts the shared host, which runs the startup migration before any test.
     */
    private val host = TestHost.also { it.mc }
    /**
     * Steve's uuid without dashes, which is also the name of his account folder.
     */
    private val steve = "5627dd98e6be3c21b8a8e92344183641"

    @Test
    fun startMigratesTheOldFolderAndSavesLandOnDisk() {
        val config = FabricLoader.getInstance().configDir
        // The account folder is config/sbo/<dashless uuid>.
        assertEquals(config.resolve("sbo/$steve"), SboFolder.account)
        // Steve's uuid stood in the old SboData, so he got its copy; the counters moved into dianaStats.
        assertEquals(7, DataManager.dianaStatsData.mobsSinceInq)
        assertTrue(Files.exists(config.resolve("sbo/backup")))

        DataManager.sboData.trackerLookAnswered = true
        // Saving by property reference writes just that one data file.
        DataManager.save(DataManager::sboData)
        assertTrue(Files.readString(SboFolder.account.resolve("SboData.json")).contains("\"trackerLookAnswered\": true"))

        DataManager.overlayData.overlays.clear()
        DataManager.overlayData.overlays["quit"] = net.selvotec.mod.utils.data.configs.overlay.OverlayValues(1f, 2f, 1f)
        // Stopping the game saves the data, so the new overlay entry reaches the file.
        host.mc.stop()
        assertTrue(Files.readString(SboFolder.account.resolve("overlays.json")).contains("quit"))
    }

    @Test
    fun trackerChangedByHandLoadsMarkedEdited() {
        DataManager.dianaTrackerSessionData.items.CHIMERA = 1
        DataManager.saveAll()
        val file = SboFolder.account.resolve(ProfileData.SESSION)
        val text = Files.readString(file)
        // saveAll writes a seal into the session tracker, used on load to spot hand edits.
        assertTrue(text.contains("\"seal\""))
        DataManager.load()
        assertFalse(DataManager.dianaTrackerSessionData.edited)

        // Changing the number by hand no longer matches the seal, so the load marks only this
        // tracker as edited. It still keeps the edited value of 9.
        Files.writeString(file, text.replace("\"CHIMERA\": 1", "\"CHIMERA\": 9"))
        DataManager.load()
        assertTrue(DataManager.dianaTrackerSessionData.edited)
        assertEquals(9, DataManager.dianaTrackerSessionData.items.CHIMERA)
        assertFalse(DataManager.dianaTrackerTotalData.edited)
        // Cleared so later tests sharing this state do not start with an edited tracker.
        DataManager.dianaTrackerSessionData.edited = false
    }

    @Test
    fun closingWithResetSessionOnGameRestartStartsAFreshSession() {
        Trackers.resetSessionOnGameRestart = true
        DataManager.dianaTrackerSessionData.items.CHIMERA = 1
        DataManager.dianaTrackerTotalData.items.CHIMERA = 1
        // With the flag on, stopping empties the session tracker but leaves the total tracker as
        // it was.
        host.mc.stop()
        Trackers.resetSessionOnGameRestart = false
        DataManager.load()
        assertEquals(0, DataManager.dianaTrackerSessionData.items.CHIMERA)
        assertEquals(1, DataManager.dianaTrackerTotalData.items.CHIMERA)
    }

    @Test
    fun profilesKeepTheirOwnNumbers() {
        val start = ProfileData.current
        DataManager.dianaTrackerTotalData.items.GRIFFIN_FEATHER = 10
        // A new profile starts at 0. Switching back restores 10, and the second profile keeps its
        // 4.
        DataManager.switchProfile("coconut")
        assertEquals(0, DataManager.dianaTrackerTotalData.items.GRIFFIN_FEATHER)
        DataManager.dianaTrackerTotalData.items.GRIFFIN_FEATHER = 4
        DataManager.switchProfile(start)
        assertEquals(10, DataManager.dianaTrackerTotalData.items.GRIFFIN_FEATHER)
        DataManager.switchProfile("coconut")
        assertEquals(4, DataManager.dianaTrackerTotalData.items.GRIFFIN_FEATHER)
        DataManager.switchProfile(start)
    }

    @Test
    fun aRunningTimerCountsIntoTheTrackerOfTheProfileInUse() {
        val start = ProfileData.current
        val timer = SboTimerManager.timerSession
        // 3,600,000 ms is one hour already counted on the starting profile.
        DataManager.dianaTrackerSessionData.items.TIME = 3_600_000
        timer.start()
        DataManager.switchProfile("banana")
        // Right after the switch the timer reads the new profile's tracker, which is near zero.
        assertTrue(timer.elapsedMillis < 1000)
        // A swap keeps when the tracker last counted something, so an idle timer still pauses.
        Thread.sleep(30)
        DataManager.switchProfile(start)
        // Nothing was counted while idle, so the update pauses the timer.
        timer.update(20)
        assertFalse(timer.running)
        timer.pause()
        assertTrue(DataManager.dianaTrackerSessionData.items.TIME >= 3_600_000)
        // Back on the starting profile the hour is intact: getHourTime gives about 1.0.
        assertEquals(1.0, timer.getHourTime(), 0.01)
    }

    @Test
    fun anAccountChangeWithNoWorldMovesToThatAccountsFolderAndData() {
        val steveUser = host.mc.user
        // Disconnecting leaves no world, which is the case this test covers.
        host.mc.disconnect()
        try {
            host.mc.user = User("Alex", UUID.fromString("01234567-89ab-cdef-0123-456789abcdef"))
            // The account change is picked up during ticks.
            host.ticks(20)
            // The dashed uuid becomes the folder name without dashes.
            assertEquals("0123456789abcdef0123456789abcdef", SboFolder.uuid)
            assertEquals(0, DataManager.dianaStatsData.mobsSinceInq)
            assertTrue(Files.exists(SboFolder.account.resolve("settings.json")))

            host.mc.user = steveUser
            host.ticks(20)
            assertEquals(steve, SboFolder.account.fileName.toString())
            assertEquals(7, DataManager.dianaStatsData.mobsSinceInq)
        } finally {
            // Rejoining the hub gives later tests a world even if an assertion failed.
            host.join("hub")
        }
    }

    @Test
    fun serverRepliesComeBackOnTheClientThreadAndFailuresReachError() {
        var active = -1
        var thread: Thread? = null
        SboApi.countActiveUsers().toJsonObject {
            thread = Thread.currentThread()
            // The JSON value's text is parsed as an Int.
            active = it["activeUsers"].toString().toInt()
        }
        host.tickUntil { active >= 0 }
        assertEquals(1, active)
        // The reply runs on the thread that ticks the client, which is the test's thread.
        assertEquals(Thread.currentThread(), thread)

        // With the backend down the request fails with HTTP 503, and the failure goes to the error
        // handler.
        host.backend.down = true
        var error: Exception? = null
        try {
            SboApi.countActiveUsers().toJsonObject { }.error { error = it }
            host.tickUntil { error != null }
        } finally {
            host.backend.down = false
        }
        assertNotNull(error)
        assertTrue(error!!.message!!.contains("503"))
    }
}
