/*
 * Checks the rules cloud sync uses to compare, merge and verify saved files. CloudDiff sums
 * trackers and compares PC and cloud file maps per area, using an optional base and the change
 * times CloudChanges records. It picks a side on its own only where one side changed, and merge
 * applies the chosen sides. CloudSync wraps files in an envelope with a counter and a signature
 * and refuses saves that are changed, unsigned or older unless allowed.
 */
package net.selvotec.mod.utils.data.cloud

import com.google.gson.JsonParser
import net.selvotec.mod.TestHost
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.ProfileData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CloudRulesTest {
    private val session = ProfileData.SESSION
    /**
     * Builds a tracker in which -1 marks an unset item.
     */
    private fun tracker(chimeras: Int, mobs: Int = 0) = """{"items": {"CHIMERA": $chimeras, "unset": -1}, "mobs": {"MINOTAUR": $mobs}}"""

    @Test
    fun trackerSumsAndResetStampsMakeTheResetSideNewer() {
        TestHost.mc
        val wrapped = """{"profiles": {"a": ${tracker(2, 3)}, "b": ${tracker(4)}}, "seal": "x"}"""
        // Both profiles are summed: 2 Chimeras + 3 Minotaurs + 4 Chimeras = 9. The -1 does not
        // count, and files that are not trackers are left out.
        assertEquals(mapOf(session to 9.0), CloudDiff.trackerSums(mapOf(session to wrapped, "overlays.json" to "{}")))

        // A unique uuid keeps recorded times apart from other runs.
        val uuid = "rules-" + System.nanoTime()
        CloudChanges.track(uuid, mapOf(session to tracker(10)), now = 100)
        // The first snapshot has nothing to compare with, so no time is recorded.
        assertTrue(CloudChanges.times(uuid).isEmpty())
        CloudChanges.track(uuid, mapOf(session to tracker(12)), now = 200)
        // The count rising from 10 to 12 stamps the items area at 200.
        assertEquals(mapOf("$session/items" to 200L), CloudChanges.times(uuid))
        CloudChanges.track(uuid, mapOf(session to tracker(1)), now = 300)
        // The drop from 12 to 1 counts as a reset and is stamped under the reset key at 300.
        assertEquals(300L, CloudChanges.times(uuid)[CloudDiff.resetKey(session)])

        // The cloud has more Chimeras, but this PC reset its tracker later: this PC is newer.
        val times = CloudTimes(CloudChanges.times(uuid), mapOf("$session/items" to 250L))
        val diff = CloudDiff.compare(mapOf(session to tracker(1)), mapOf(session to tracker(30)), null, times, decide = true)
        assertEquals(CloudSide.PC, diff.areas.single().newer)
        // The PC reset at 300 is later than the cloud's items change at 250.
        assertEquals(CloudSide.PC, diff.areas.single().autoSide)
    }

    @Test
    fun autoDecisionsTakeTheOnlyChangedSideAndLeaveBothChangedToThePlayer() {
        val base = mapOf(session to tracker(1), "overlays.json" to """{"x": 1}""", "soundSettings.json" to """{"v": 1}""")
        val pc = mapOf(session to tracker(2), "overlays.json" to """{"x": 1}""", "soundSettings.json" to """{"v": 2}""")
        val cloud = mapOf(session to tracker(3), "overlays.json" to """{"x": 5}""", "soundSettings.json" to """{"v": 1}""")
        val diff = CloudDiff.compare(pc, cloud, base, CloudTimes(), decide = true)
        // Trackers changed on both sides (1 to 2 and 1 to 3), so no side is chosen. Overlays
        // changed only in the cloud, and sounds changed only on the PC.
        assertEquals(mapOf("trackers" to null, "overlays" to CloudSide.CLOUD, "sounds" to CloudSide.PC), diff.areas.associate { it.id to it.autoSide })
        assertTrue(diff.areas.first { it.id == "trackers" }.bothChanged)
        // One area still needs the player, so the diff is not fully auto-decided.
        assertFalse(diff.autoDecided)
        assertEquals(listOf(CloudAuto(listOf("overlays"), CloudSide.CLOUD), CloudAuto(listOf("sounds"), CloudSide.PC)), diff.auto)

        // Areas missing from the choice map, here trackers, keep the PC file.
        val merged = CloudDiff.merge(pc, cloud, diff.auto.associate { it.path.first() to it.side })
        assertEquals("""{"x": 5}""", merged["overlays.json"])
        assertEquals(pc[session], merged[session])
        // Without deciding, every area waits for the player.
        assertTrue(CloudDiff.compare(pc, cloud, base, CloudTimes(), decide = false).areas.all { it.autoSide == null })
        // Without a base and with no newer side, the changed area counts as changed on both, for the player.
        assertTrue(CloudDiff.compare(pc, cloud, null, CloudTimes(), decide = true).areas.first { it.id == "trackers" }.run { bothChanged && autoSide == null })
    }

    @Test
    fun verificationRefusesAChangedUnsignedOrOlderSave() {
        TestHost.mc
        // A key is set so envelopes are signed. It is cleared at the end so later tests run
        // without one.
        DataManager.sboData.sboKey = "sbo-rules"
        try {
            val files = mapOf(session to tracker(5))
            val counter = CloudSync.state().counter
            val from = CloudSync.syncedSlot() ?: CloudSync.SLOT
            // A counter one above the stored one makes this a newer save.
            val signed = CloudSync.envelope(files, counter + 1)
            assertTrue(CloudSync.verified(signed, false, false, from) is CloudSync.Check.Ok)

            val changed = JsonParser.parseString(signed).asJsonObject.apply {
                getAsJsonObject("files").addProperty(session, tracker(500))
            }.toString()
            // Editing a file inside a signed envelope fails, even with both allowance flags on.
            assertTrue(CloudSync.verified(changed, true, true, from) is CloudSync.Check.Problem)

            val unsigned = CloudSync.envelope(files, counter + 1, sign = false)
            assertTrue(CloudSync.verified(unsigned, false, false, from) is CloudSync.Check.Problem)
            // The third flag lets an unsigned save through, and the result is marked unsigned.
            assertTrue((CloudSync.verified(unsigned, false, true, from) as CloudSync.Check.Ok).unsigned)

            CloudSync.state().counter = 5
            val older = CloudSync.envelope(files, 4)
            CloudSync.state().slot = CloudSync.SLOT
            // With the stored counter at 5, a save with counter 4 is older and is refused. The
            // second flag lets it through.
            assertTrue(CloudSync.verified(older, false, false, CloudSync.SLOT) is CloudSync.Check.Problem)
            assertTrue(CloudSync.verified(older, true, false, CloudSync.SLOT) is CloudSync.Check.Ok)

            DataManager.sboData.sboKey = ""
            val problem = CloudSync.verified(signed, true, true, from) as CloudSync.Check.Problem
            // Without a key, a signed save cannot be checked, and the problem says a key is
            // needed.
            assertTrue(problem.needsSignKey)
        } finally {
            DataManager.sboData.sboKey = ""
        }
    }
}
