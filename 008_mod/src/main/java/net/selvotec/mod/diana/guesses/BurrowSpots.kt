package net.selvotec.mod.diana.guesses

import net.selvotec.mod.utils.math.SboVec

/**
 * Set of block coordinates where a burrow can spawn, loaded from a bundled resource or
 * set at runtime. When no set is available, every block counts as possible.
 */
object BurrowSpots {

    private const val RESOURCE = "/assets/sbo/diana/burrow_spots.txt"

    private var spots: Set<Long>? = null
    private var loaded = false

    /** Replaces the set with [blocks]. Null clears it, so every block counts as possible. */
    fun set(blocks: Collection<SboVec>?) {
        // An empty collection gives an empty set, which rejects every block. Only null allows all.
        this.spots = blocks?.mapTo(HashSet()) { key(it) }
        // Once set, the bundled resource is never loaded over it.
        this.loaded = true
    }

    /** True if [block] is in the set, or if no set is available. */
    fun isPossible(block: SboVec): Boolean {
        if (!loaded) load()
        val current = spots ?: return true
        return key(block) in current
    }

    private fun load() {
        // Set first so a missing or unparsable resource is not read again on every lookup.
        loaded = true

        val stream = BurrowSpots::class.java.getResourceAsStream(RESOURCE) ?: return
        val text = stream.use { it.readBytes().decodeToString() }

        val blocks = HashSet<Long>()
        for (line in text.lineSequence()) {
            val trimmed = line.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue
            // Splits on whitespace or commas, so "1, 2, 3" and "1 2 3" both parse. A line without
            // exactly three integers is skipped.
            val coords = trimmed.split(Regex("[\\s,]+")).mapNotNull { it.toIntOrNull() }
            if (coords.size != 3) continue
            blocks.add(key(coords[0], coords[1], coords[2]))
        }

        // No parsed lines leaves spots null, allowing every block, rather than rejecting all.
        if (blocks.isNotEmpty()) {
            spots = blocks
        }
    }

    /**
     * Floor, not truncation, so x = -0.5 maps to block -1.
     */
    private fun key(block: SboVec): Long = key(
        Math.floor(block.x).toInt(),
        Math.floor(block.y).toInt(),
        Math.floor(block.z).toInt(),
    )

    /** Packs x and z into 21 bits each and y into 12 bits. */
    private fun key(x: Int, y: Int, z: Int): Long {
        val ux = x.toLong() and 0x1FFFFFL
        val uz = z.toLong() and 0x1FFFFFL
        val uy = y.toLong() and 0xFFFL
        // Fields sit at bits 33-53, 12-32 and 0-11. For example, (1, 64, 2) gives 8589934592 +
        // 8192 + 64 = 8589942848. Values beyond the masks wrap and can collide.
        return (ux shl 33) or (uz shl 12) or uy
    }
}
