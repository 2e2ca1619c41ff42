package net.selvotec.mod.utils.hubcache

/** The chunks of the hub's main island, the island around spawn at x 0 z 0. */
object HubIsland {
    /** Chunk z to the chunk x ranges of the island in that row, as /sbodebughubscan writes them. */
    val ISLAND_CHUNKS: Map<Int, List<IntRange>> = mapOf(
        -14 to listOf(-7..5),
        -13 to listOf(-9..7),
        -12 to listOf(-11..9),
        -11 to listOf(-12..10),
        -10 to listOf(-13..11),
        -9 to listOf(-14..12),
        -8 to listOf(-15..13),
        -7 to listOf(-15..13),
        -6 to listOf(-16..14),
        -5 to listOf(-16..14),
        -4 to listOf(-16..14),
        -3 to listOf(-17..17),
        -2 to listOf(-17..17),
        -1 to listOf(-17..17),
        0 to listOf(-17..15),
        1 to listOf(-17..15),
        2 to listOf(-17..15),
        3 to listOf(-17..15),
        4 to listOf(-16..14),
        5 to listOf(-16..14),
        6 to listOf(-16..14),
        7 to listOf(-15..13),
        8 to listOf(-15..-4, -1..13),
        9 to listOf(-14..-4, -1..12),
        10 to listOf(-13..11),
        11 to listOf(-12..10),
        12 to listOf(-11..9),
        13 to listOf(-9..7),
        14 to listOf(-7..5),
    )

    fun contains(chunkX: Int, chunkZ: Int): Boolean = ISLAND_CHUNKS[chunkZ]?.any { chunkX in it } == true
}
