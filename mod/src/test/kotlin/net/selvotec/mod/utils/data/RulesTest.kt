/*
 * Unit-tests the pure JSON rules behind tracker storage. TrackerSeal seals a tracker for one owner
 * and file name and detects changes. ProfileData.splitTree and joinTree keep other profiles apart
 * from the current one. ProfileData.summary and isEmpty combine profiles and decide when data
 * counts as nothing.
 */
package net.selvotec.mod.utils.data

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RulesTest {
    private fun json(text: String) = JsonParser.parseString(text).asJsonObject
    /**
     * Two distinct 32-character owner ids, the length of a uuid without dashes.
     */
    private val a = "a".repeat(32)
    private val b = "b".repeat(32)

    @Test
    fun aSealOpensOnlyForItsOwnerAndFileAndShowsChanges() {
        // Sealed under a path with a folder, yet opened with just the file name, so only the file
        // name is bound.
        val tree = TrackerSeal.sealed(json("""{"items":{"CHIMERA":2}}"""), "x/dianaTrackerTotal.json", a)
        val original = TrackerSeal.original(tree, "dianaTrackerTotal.json", a) { false }!!
        assertFalse(TrackerSeal.changed(tree, original))
        // Another owner cannot open the seal, whatever the callback returns.
        assertNull(TrackerSeal.original(tree, "dianaTrackerTotal.json", b) { true })
        // The same seal does not open for a different file name.
        assertNull(TrackerSeal.original(tree, "dianaTrackerSession.json", a) { false })
        tree.getAsJsonObject("items").addProperty("CHIMERA", 3)
        // After the count changes from 2 to 3, the tree no longer matches its original.
        assertTrue(TrackerSeal.changed(tree, original))

        // A seal from before the account folders opens only for the owner of the old files.
        val legacy = TrackerSeal.sealed(json("""{"edited":false}"""), "dianaTrackerMayor.json", null)
        // A seal with no owner opens only when the callback answers true.
        assertEquals(json("""{"edited":false}"""), TrackerSeal.original(legacy, "dianaTrackerMayor.json", b) { true })
        assertNull(TrackerSeal.original(legacy, "dianaTrackerMayor.json", b) { false })
        // A seal that does not decode gives null instead of failing.
        assertNull(TrackerSeal.original(json("""{"seal":"not base64!"}"""), "dianaTrackerMayor.json", a) { true })
    }

    @Test
    fun splitAndJoinKeepTheOtherProfilesAndDropTheSeal() {
        val file = json("""{"profiles":{"p1":{"items":{"X":1}},"p2":{"items":{"X":2}},"bad":3}}""")
        // Entries that are not objects, like "bad":3, are left out of the other profiles.
        val (mine, others) = ProfileData.splitTree(file, "p1")
        assertEquals(json("""{"items":{"X":1}}"""), mine)
        assertEquals(setOf("p2"), others.keys)
        // A profile missing from the file gives an empty object.
        assertEquals(JsonObject(), ProfileData.splitTree(file, "p3").first)
        // A file of the old shape is wholly the current profile's.
        assertEquals(json("""{"items":{"X":5}}"""), ProfileData.splitTree(json("""{"items":{"X":5}}"""), "p1").first)

        mine.addProperty("seal", "old")
        val joined = ProfileData.joinTree("p1", mine, others)
        // The seal is dropped, and the current profile is written after the others.
        assertEquals(json("""{"profiles":{"p2":{"items":{"X":2}},"p1":{"items":{"X":1}}}}"""), joined)
    }

    @Test
    fun summaryAddsUpCountersAndKeepsTheLatestMayorYear() {
        val p1 = json("""{"year":5,"resetCount":1,"edited":false,"items":{"X":3,"C":-1,"N":-1}}""")
        val p2 = json("""{"year":5,"resetCount":2,"edited":true,"items":{"X":2.5,"C":4,"N":-3}}""")
        val old = json("""{"year":4,"items":{"X":100}}""")
        val sum = ProfileData.summary(ProfileData.MAYOR, listOf(p1, p2, old))
        // Only the latest year counts, so the year-4 entry adds nothing. X is 3+2.5=5.5,
        // resetCount is 1+2=3 and edited is true if any profile is edited. A -1 acts as unset and
        // gives way: C becomes 4, and N keeps -3.
        assertEquals(json("""{"year":5,"resetCount":3,"edited":true,"items":{"X":5.5,"C":4,"N":-3}}"""), sum)
        // A single profile is kept whole, even with an older year.
        assertEquals(json("""{"year":4,"items":{"X":100}}"""), ProfileData.summary(ProfileData.MAYOR, listOf(old)))

        // A zero count, an empty mobs map and the "COA Start Coins" entry do not make a tracker
        // non-empty.
        assertTrue(ProfileData.isEmpty(ProfileData.TOTAL, json("""{"items":{"COA Start Coins":500,"X":0},"mobs":{}}""")))
        assertFalse(ProfileData.isEmpty(ProfileData.TOTAL, json("""{"items":{"X":1}}""")))
        // false and an empty string count as empty stats.
        assertTrue(ProfileData.isEmpty(ProfileData.STATS, json("""{"b2bInq":false,"currentCoaUuid":""}""")))
    }
}
