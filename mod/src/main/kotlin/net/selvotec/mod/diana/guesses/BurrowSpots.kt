package net.selvotec.mod.diana.guesses

import net.selvotec.mod.utils.math.SboVec
import kotlin.math.floor

/**
 * Possible burrow-center blocks, each line "x y z" in the bundled resource.
 * A position that is not in the set is not considered possible.
 * With nothing set, every position is possible.
 */
object BurrowSpots {
    private const val RESOURCE = "/assets/sbo/diana/burrow_spots.txt"

    private val coordinateSeparator = Regex("[\\s,]+")
    private var spots: Set<Long>? = null
    private var loaded = false

    /** Set/clear the restriction. Null treats every position as possible. */
    fun set(blocks: Collection<SboVec>?) {
        spots = blocks?.mapTo(HashSet()) { key(it) }
        // Marking loaded keeps the bundled list from replacing an explicit choice, even null.
        loaded = true
    }

    /** Whether [block] is an allowed burrow center. Loads the bundled list on first use. */
    fun isPossible(block: SboVec): Boolean {
        if (!loaded) load()
        val s = spots ?: return true
        return key(block) in s
    }

    private fun load() {
        // Marked before reading, so a missing or unparsable resource is not retried on every call.
        loaded = true
        // A missing resource or one without valid lines leaves the restriction disabled.
        // An empty set would drop every guess, so only install a non-empty parse.
        val text = BurrowSpots::class.java.getResourceAsStream(RESOURCE)
            ?.use { it.readBytes().decodeToString() } ?: return
        val parsed = HashSet<Long>()
        for (line in text.lineSequence()) {
            val trimmed = line.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue
            // Non-integer tokens are dropped; lines left with other than three integers are
            // ignored.
            val coords = trimmed.split(coordinateSeparator).mapNotNull { it.toIntOrNull() }
            if (coords.size == 3) parsed.add(key(coords[0], coords[1], coords[2]))
        }
        if (parsed.isNotEmpty()) spots = parsed
    }

    /** Pack a block coordinate into a single non-allocating long (21+12+21 bits). */
    private fun key(block: SboVec): Long =
        key(floor(block.x).toInt(), floor(block.y).toInt(), floor(block.z).toInt())

    /**
     * Each value is masked to its field, so x and z wrap outside ±1048576 and y outside 0..4095 (y
     * = -1 becomes 4095). Example: (1, 2, 3) packs to 2^33 + 3*4096 + 2 = 8589946882.
     */
    private fun key(x: Int, y: Int, z: Int): Long =
        ((x.toLong() and 0x1FFFFF) shl 33) or
            ((z.toLong() and 0x1FFFFF) shl 12) or
            (y.toLong() and 0xFFF)
}
