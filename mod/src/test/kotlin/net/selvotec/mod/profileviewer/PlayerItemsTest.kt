/*
 * Checks that PlayerItems.unpack reads a base64 string of gzip-compressed JSON and returns null
 * for any other input. It also checks how the decoded wardrobe, armor and backpacks feed
 * wardrobeSet, all and stored.
 */
package net.selvotec.mod.profileviewer

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.GZIPOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class PlayerItemsTest {
    /**
     * Builds input in the shape unpack expects: the JSON bytes are gzipped first, then
     * base64-encoded.
     */
    private fun pack(json: String): String {
        val bytes = ByteArrayOutputStream()
        GZIPOutputStream(bytes).use { it.write(json.toByteArray()) }
        return Base64.getEncoder().encodeToString(bytes.toByteArray())
    }

    @Test
    fun `base64 gzip JSON decodes, and the active wardrobe set falls back to the worn armor`() {
        val items = PlayerItems.unpack(pack("""{"armor":[{"id":310,"name":"Helmet"}],"wardrobe":[[{"id":298}]],"wardrobeSlot":2,"backpacks":[{"slot":3,"items":[{"id":1}]}]}"""))!!
        assertEquals(298, items.wardrobeSet(1)!![0]!!.id)
        // Slot 2 is the wardrobeSlot in use, so its set comes from the worn armor list; the
        // wardrobe list holds only one set.
        assertEquals("Helmet", items.wardrobeSet(2)!![0]!!.name)
        assertNull(items.wardrobeSet(3))
        // all() gives the armor, then the wardrobe items; the backpack item appears only in
        // stored().
        assertEquals(listOf(310, 298), items.all().map { it.id })
        assertEquals(listOf(1), items.stored().map { it.id })
    }

    @Test
    fun `bytes that are not base64 gzip JSON give no items`() {
        assertNull(PlayerItems.unpack("not base64!"))
        // Valid base64 whose bytes are plain JSON rather than gzip still gives null.
        assertNull(PlayerItems.unpack(Base64.getEncoder().encodeToString("{}".toByteArray())))
    }
}
