/*
 * A development-only debug tool that measures how much of the Hub island has been captured and
 * writes a map plus a text report of it. While tracking is on, updateCoverage records a 256-bit
 * solid-column mask per chunk from live and cached Hub chunks, flood fills from block x 0 z 0 and
 * lists neighbouring chunks never seen as gaps. updateHudLines turns that state into HUD text with
 * an arrow toward the nearest gap, and onRender draws it. The stop command, or the command with
 * any other argument, runs scan, which rebuilds the chunk set independently of the tracked masks,
 * paints a PNG and writes the report. The shared fields are reset on start, stop and disconnect.
 */
package net.selvotec.mod.diana.guesses

import it.unimi.dsi.fastutil.longs.LongArrayList
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.roundToInt
import net.fabricmc.loader.api.FabricLoader
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.settings.categories.General
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.impl.game.DisconnectEvent
import net.selvotec.mod.utils.events.impl.render.RenderEvent
import net.selvotec.mod.utils.game.World
import net.selvotec.mod.utils.hubcache.HubChunkCache
import net.selvotec.mod.utils.hubcache.HubIsland
import net.selvotec.mod.utils.math.SboVec
import net.selvotec.mod.utils.overlay.CachedOverlayText
import net.minecraft.core.BlockPos
import net.minecraft.tags.BlockTags
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.level.chunk.status.ChunkStatus
import net.minecraft.world.level.levelgen.Heightmap

object HubBoundsScan {

    /**
     * scan reads live chunks from -50 to 50 inclusive on both axes, a 101 by 101 chunk square
     * around the origin.
     */
    private const val CHUNK_RANGE = 50
    private const val SCAN_MIN_Y = 30
    /**
     * Each block becomes a SCALE by SCALE square in the PNG; overlay marks set only the top-left
     * pixel of that square.
     */
    private const val SCALE = 2
    private const val VOID_COLOR = 0x0A0F1E
    private const val UPDATE_TICKS = 20
    /**
     * At most this many cached chunks are turned into masks per update; the rest are counted in
     * pending.
     */
    private const val NEW_CHUNKS_PER_UPDATE = 150
    /**
     * Clockwise from straight ahead, one arrow per 45 degree sector of the relative yaw.
     */
    private val ARROWS = arrayOf("↑", "↗", "→", "↘", "↓", "↙", "←", "↖")

    private var active = false
    /**
     * Packed ChunkPos key to four longs, one bit per column, as built by solidColumns.
     */
    private val solidByChunk = HashMap<Long, LongArray>()
    private var islandChunkCount = 0
    /**
     * Chunk keys around island chunks, diagonals included, that have no mask yet.
     */
    private var gaps: List<Long> = emptyList()
    private var pending = 0
    /**
     * Kept so updateHudLines can reuse the overlay objects by index.
     */
    private var hudLines: List<CachedOverlayText> = emptyList()

    fun init() {
        // Outside a development environment neither the command nor the tick hooks are registered.
        if (!FabricLoader.getInstance().isDevelopmentEnvironment) return

        Register.command(
            "sbodebughubscan",
            subCommands = "start|stop",
            onTabComplete = { _ -> listOf("start", "stop") },
            onCommand = {
                when (it.getOrNull(0)?.lowercase()) {
                    "start" -> {
                        // Masks are rebuilt from scratch; gaps and HUD lines keep their old values
                        // until the next update.
                        active = true
                        solidByChunk.clear()
                        Chat.chat("§6[SBO] §eHub scan started, fly to the arrow until nothing is missed, then /sbodebughubscan stop")
                    }
                    "stop" -> {
                        // scan does not read solidByChunk, so clearing it first leaves the report
                        // unaffected.
                        active = false
                        solidByChunk.clear()
                        gaps = emptyList()
                        islandChunkCount = 0
                        pending = 0
                        hudLines = emptyList()
                        scan()
                    }
                    else -> scan()
                }
            }
        )
        // Coverage is recomputed once per second at 20 ticks, while the HUD text is rebuilt every
        // tick from its results.
        Register.onTick(UPDATE_TICKS) { if (active) updateCoverage() }
        Register.onTick(1) { if (active) updateHudLines() }
    }

    fun onDisconnect(event: DisconnectEvent) {
        // Runs on the client thread through execute; active stays as it is, so tracking resumes on
        // the next visit.
        SBOKotlin.mc.execute {
            solidByChunk.clear()
            gaps = emptyList()
            islandChunkCount = 0
            pending = 0
            hudLines = emptyList()
        }
    }

    private fun updateCoverage() {
        val world = SBOKotlin.mc.level ?: return
        val player = SBOKotlin.mc.player ?: return
        if (!World.isInHub()) return

        // shr 4 floors toward negative infinity, so block -1 maps to chunk -1, not 0.
        val pcx = player.blockX shr 4
        val pcz = player.blockZ shr 4
        // One chunk past render distance, so with 12 the loop covers 27 by 27 chunks.
        val radius = SBOKotlin.mc.options.renderDistance().get() + 1
        for (cx in pcx - radius..pcx + radius) for (cz in pcz - radius..pcz + radius) {
            val key = ChunkPos.pack(cx, cz)
            // A chunk is read once; later changes to it are not picked up.
            if (key in solidByChunk) continue
            // With load set to false a chunk that is not loaded yields null instead of being
            // loaded.
            val chunk = world.chunkSource.getChunk(cx, cz, ChunkStatus.FULL, false) ?: continue
            solidByChunk[key] = solidColumns(chunk, world.minY)
        }

        // Cached chunks are read a limited number at a time, the rest is counted as pending
        var budget = NEW_CHUNKS_PER_UPDATE
        pending = 0
        for ((key, capture) in HubChunkCache.cachedChunks("hub")) {
            if (key in solidByChunk) continue
            // Post-decrement lets exactly 150 unrecorded chunks through; a capture whose
            // createChunk returns null still uses budget and is retried next pass.
            if (budget-- <= 0) {
                pending++
                continue
            }
            val chunk = capture.createChunk(world, ChunkPos.getX(key), ChunkPos.getZ(key)) ?: continue
            // The finally discards the copy even when solidColumns throws.
            try {
                solidByChunk[key] = solidColumns(chunk, world.minY)
            } finally {
                discardCopy(chunk)
            }
        }

        // The island is recomputed from all masks every pass, so it grows as new chunks are
        // recorded.
        val island = islandChunks()
        islandChunkCount = island.size
        // Each island chunk adds its 3 by 3 neighbourhood; recorded keys, including the island
        // itself, are filtered out, leaving only unseen chunks.
        gaps = HashSet<Long>().apply {
            for (key in island) {
                val cx = ChunkPos.getX(key)
                val cz = ChunkPos.getZ(key)
                for (dx in -1..1) for (dz in -1..1) add(ChunkPos.pack(cx + dx, cz + dz))
            }
        }.filter { it !in solidByChunk }
    }

    private fun discardCopy(chunk: LevelChunk) {
        chunk.clearAllBlockEntities()
    }

    // One bit per column (lz * 16 + lx) that has any block above the bottom of the world
    private fun solidColumns(chunk: LevelChunk, worldMinY: Int): LongArray {
        val bits = LongArray(4)
        for (lx in 0 until 16) for (lz in 0 until 16) {
            // WORLD_SURFACE height is one above the top non-air block; a column whose top block
            // sits on the bottom layer counts as empty, e.g. with minY -64 a height of -63 gives
            // topY -64, below -63.
            if (chunk.getHeight(Heightmap.Types.WORLD_SURFACE, lx, lz) - 1 < worldMinY + 1) continue
            val i = lz * 16 + lx
            // i shr 6 picks the long and i and 63 the bit; lx 5 lz 4 gives i 69, long 1, bit 5.
            bits[i.shr(6)] = bits[i.shr(6)] or (1L shl (i and 63))
        }
        return bits
    }

    // Flood fill over solid columns starting at x 0 z 0, returns the chunks it reached
    private fun islandChunks(): Set<Long> {
        // Visited bits per chunk in the same layout as the masks; its keys are the result.
        val island = HashMap<Long, LongArray>()
        val queue = LongArrayList()
        fun visit(x: Int, z: Int) {
            // x and 15 gives the local coordinate for negatives too, so x -1 lands in chunk -1 at
            // local 15.
            val chunkKey = ChunkPos.pack(x shr 4, z shr 4)
            val solid = solidByChunk[chunkKey] ?: return
            val i = z.and(15) * 16 + x.and(15)
            val bit = 1L shl (i and 63)
            // Columns in unrecorded chunks or without a set bit stop the fill.
            if (solid[i.shr(6)] and bit == 0L) return
            val chunk = island.getOrPut(chunkKey) { LongArray(4) }
            if (chunk[i.shr(6)] and bit != 0L) return
            chunk[i.shr(6)] = chunk[i.shr(6)] or bit
            // Block x in the high 32 bits and z in the low 32, as in columnKey; the low half is
            // masked so a negative z does not overwrite x.
            queue.add(((x.toLong()) shl 32) or (z.toLong() and 0xFFFFFFFFL))
        }
        // If column 0 0 is unrecorded or empty the island stays empty and the HUD asks the player
        // to go to spawn.
        visit(0, 0)
        var h = 0
        // h is the queue head; entries are never removed, so the list grows to the island's column
        // count.
        while (h < queue.size) {
            val key = queue.getLong(h++)
            val x = (key shr 32).toInt()
            val z = key.toInt()
            visit(x + 1, z); visit(x - 1, z); visit(x, z + 1); visit(x, z - 1)
        }
        return island.keys
    }

    private fun updateHudLines() {
        val player = SBOKotlin.mc.player ?: run {
            hudLines = emptyList()
            return
        }
        val lines = ArrayList<String>()
        lines += "§6Hub scan §7$islandChunkCount island chunks, " +
            (if (gaps.isEmpty()) "§a" else "§c") + "${gaps.size} missed" +
            (if (pending > 0) " §7(reading $pending cached)" else "")
        if (!World.isInHub()) lines += "§cNot in the Hub, paused"
        // Warns when the cache setting is off or the cache holds no hub chunks.
        if (!General.hubChunkCache || HubChunkCache.cachedChunks("hub").isEmpty()) {
            lines += "§cChunk Cache is not storing chunks!"
        }
        if (General.chunkCacheHubIslandOnly) {
            lines += "§cTurn off \"Cache Hub Island Only\", it clips the cache"
        }
        val px = player.x
        val pz = player.z
        // Nearest by squared distance from the player to each gap's chunk centre.
        val nearest = gaps.minByOrNull { (centerX(it) - px).let { dx -> dx * dx } + (centerZ(it) - pz).let { dz -> dz * dz } }
        if (nearest != null) {
            val dx = centerX(nearest) - px
            val dz = centerZ(nearest) - pz
            val dist = Math.sqrt(dx * dx + dz * dz).toInt()
            // Matches the Minecraft yaw convention where 0 faces +z and -90 faces +x; a gap due
            // east, dx positive and dz 0, gives -90.
            val targetYaw = Math.toDegrees(atan2(-dx, dz))
            // floorMod keeps the difference in 0 to 359, with 0 straight ahead.
            val relative = Math.floorMod((targetYaw - player.yRot).roundToInt(), 360)
            // Adding 22 centres each sector on its arrow: 0 to 22 and 338 to 359 give the up
            // arrow, 23 to 67 the next.
            val arrow = ARROWS[(relative + 22) / 45 % 8]
            lines += "§eNearest missed: §f§l$arrow §e${dist}m §7(x ${centerX(nearest).toInt()}, z ${centerZ(nearest).toInt()})"

            var n = 0; var e = 0; var s = 0; var w = 0
            for (key in gaps) {
                val gx = centerX(key) - px
                val gz = centerZ(key) - pz
                // Each gap counts once toward its dominant axis; ties go to south or north, and
                // north is negative z.
                if (abs(gx) > abs(gz)) if (gx > 0) e++ else w++ else if (gz > 0) s++ else n++
            }
            lines += "§7N §f$n  §7E §f$e  §7S §f$s  §7W §f$w"
        } else if (islandChunkCount == 0) {
            lines += "§eGo to the Hub spawn, x 0 z 0 is not loaded yet"
        } else if (pending == 0) {
            lines += "§aWhole island loaded, /sbodebughubscan stop"
        }
        // Existing overlay objects get new text by index; only extra lines create new ones and
        // surplus old ones are dropped.
        hudLines = lines.mapIndexed { index, line -> hudLines.getOrNull(index)?.apply { text = line } ?: CachedOverlayText(line) }
    }

    fun onRender(event: RenderEvent) {
        if (!active || SBOKotlin.mc.player == null || hudLines.isEmpty()) return
        val font = SBOKotlin.mc.font
        val x = 6
        // The panel starts a third of the way down the scaled screen, and the fill spans every
        // line plus a small margin.
        var y = SBOKotlin.mc.window.guiScaledHeight / 3
        val width = hudLines.maxOf { it.width(font) } + 6
        event.context.fill(x - 3, y - 3, x + width - 3, y + hudLines.size * (font.lineHeight + 1) + 1, -0x70000000)
        for (line in hudLines) {
            event.context.text(font, line.orderedText, x, y, -1, true)
            y += font.lineHeight + 1
        }
    }

    /**
     * Block centre of a chunk, e.g. chunk 3 gives 56.0.
     */
    private fun centerX(key: Long) = ChunkPos.getX(key) * 16 + 8.0
    private fun centerZ(key: Long) = ChunkPos.getZ(key) * 16 + 8.0

    // Block column key: x in the high 32 bits, z in the low 32 bits
    private fun columnKey(x: Int, z: Int) = (x.toLong() shl 32) or (z.toLong() and 0xFFFFFFFFL)
    /**
     * The signed shift restores negative x; toInt keeps the low 32 bits as z.
     */
    private fun columnX(key: Long) = (key shr 32).toInt()
    private fun columnZ(key: Long) = key.toInt()

    private fun scan() {
        val world = SBOKotlin.mc.level ?: return
        // Live chunks are stored after cached copies, so at the same key the live chunk replaces
        // the copy.
        val chunks = HashMap<Long, LevelChunk>()

        val cached = HubChunkCache.cachedChunks("hub")
        // Copies are tracked apart from the map so each one is discarded, including ones replaced
        // by live chunks or left on an early return.
        val copies = ArrayList<LevelChunk>(cached.size)
        try {
            for ((key, capture) in cached) {
                val chunk = capture.createChunk(world, ChunkPos.getX(key), ChunkPos.getZ(key)) ?: continue
                copies.add(chunk)
                chunks[key] = chunk
            }
            var live = 0
            if (World.isInHub()) {
                for (cx in -CHUNK_RANGE until CHUNK_RANGE + 1) for (cz in -CHUNK_RANGE until CHUNK_RANGE + 1) {
                    val chunk = world.chunkSource.getChunk(cx, cz, ChunkStatus.FULL, false) ?: continue
                    chunks[ChunkPos.pack(cx, cz)] = chunk
                    live++
                }
            }
            if (chunks.isEmpty()) {
                Chat.chat("§6[SBO] §cNo Hub chunks loaded or cached")
                return
            }
            // The report is written inside the try, while the copies still hold their blocks.
            writeReport(world.minY, chunks, cached.size, live)
        } finally {
            for (chunk in copies) discardCopy(chunk)
        }
    }

    private fun writeReport(
        worldMinY: Int,
        chunks: Map<Long, LevelChunk>,
        cachedCount: Int,
        liveCount: Int
    ) {
        // Bounding box of all chunk keys; chunks inside it that were never loaded stay black, the
        // zero pixel value of TYPE_INT_RGB.
        val minCX = chunks.keys.minOf { ChunkPos.getX(it) }
        val maxCX = chunks.keys.maxOf { ChunkPos.getX(it) }
        val minCZ = chunks.keys.minOf { ChunkPos.getZ(it) }
        val maxCZ = chunks.keys.maxOf { ChunkPos.getZ(it) }
        val originX = minCX * 16
        val originZ = minCZ * 16

        // Width is 16 blocks per chunk times SCALE, e.g. chunks -50 to 50 give 3232 pixels.
        val image = BufferedImage(16 * (maxCX - minCX + 1) * SCALE, 16 * (maxCZ - minCZ + 1) * SCALE, BufferedImage.TYPE_INT_RGB)
        val solidColumns = HashSet<Long>()
        val grassByColumn = HashMap<Long, MutableList<Grass>>()

        for ((key, chunk) in chunks) {
            val cx = ChunkPos.getX(key)
            val cz = ChunkPos.getZ(key)

            for (lx in 0 until 16) for (lz in 0 until 16) {
                val x = cx * 16 + lx
                val z = cz * 16 + lz
                val topY = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, lx, lz) - 1
                // Same empty-column test as solidColumns.
                if (topY < worldMinY + 1) {
                    paint(image, x - originX, z - originZ, VOID_COLOR)
                    continue
                }
                solidColumns.add(columnKey(x, z))

                // Grass with air directly above, marked covered when any non-leaf block is higher up
                val grass = ArrayList<Grass>()
                var aboveIsAir = true
                var covered = false
                // Walking down, grass is taken with the covered flag from blocks strictly above;
                // its own block then marks everything below as covered. The list runs top to
                // bottom.
                for (y in topY downTo SCAN_MIN_Y) {
                    val state = chunk.getBlockState(BlockPos(x, y, z))
                    val block = state.block
                    if (block === Blocks.GRASS_BLOCK && aboveIsAir) grass.add(Grass(x, y, z, covered))
                    aboveIsAir = block === Blocks.AIR
                    if (!aboveIsAir && !state.`is`(BlockTags.LEAVES)) covered = true
                }
                if (grass.isNotEmpty()) grassByColumn[columnKey(x, z)] = grass

                val color = grass.firstOrNull()?.let {
                    // Brightness rises from 120 at y 60 to 255 at y 120, e.g. y 90 gives 187; the
                    // two branches mix that value into different channel patterns for grass inside
                    // and outside the bounds.
                    val shade = 120 + 135 * (it.y - 60).coerceIn(0, 60) / 60
                    if (inBounds(it)) ((shade / 3) shl 16) or (shade shl 8) or (shade / 4)
                    else (shade shl 16) or ((shade / 5) shl 8) or shade
                } ?: run {
                    // Columns without grass get a grey from 35 to 85 by top height; multiplying by
                    // 0x010101 copies g into all three channels.
                    val g = 35 + 50 * (topY - 50).coerceIn(0, 100) / 100
                    g * 0x010101
                }
                paint(image, x - originX, z - originZ, color)
            }
        }

        // Same start and four-neighbour rule as islandChunks, but over block columns of this
        // scan's chunk set.
        val main = mainIsland(solidColumns)
        val mainGrass = main.mapNotNull { grassByColumn[it] }.flatten()

        // The overlay goes on after the terrain so its marks stay visible; the PNG is overwritten
        // on each scan.
        drawOverlay(image, originX, originZ)
        val png = File(SBOKotlin.mc.gameDirectory, "sbo_hubscan.png")
        ImageIO.write(image, "png", png)

        val islandChunks = main.mapTo(HashSet()) {
            // floorDiv keeps negative blocks in the right chunk, e.g. -1 maps to -1.
            ChunkPos.pack(Math.floorDiv(columnX(it), 16), Math.floorDiv(columnZ(it), 16))
        }
        // Same neighbourhood rule as updateCoverage, checked against the chunks of this scan.
        val gaps = HashSet<Long>().apply {
            for (key in islandChunks) {
                val cx = ChunkPos.getX(key)
                val cz = ChunkPos.getZ(key)
                for (dx in -1..1) for (dz in -1..1) add(ChunkPos.pack(cx + dx, cz + dz))
            }
        }.filter { it !in chunks }

        val report = ArrayList<String>()
        report += "Chunks: ${chunks.size} ($cachedCount cached, $liveCount live), never loaded chunks next to the main island: ${gaps.size}"
        report += "Map: ${png.absolutePath}, top left = x $originX z $originZ, $SCALE pixels = 1 block, grid every 50 blocks"

        if (mainGrass.isEmpty()) {
            report += "No grass on the main island (the island at x 0 z 0)"
        } else {
            val open = mainGrass.filter { !it.covered }
            report += "Main island: ${main.size} columns, ${mainGrass.size} grass blocks (${mainGrass.size - open.size} covered), ${mainGrass.count { !inBounds(it) }} outside current bounds"
            // mainGrass is non-empty in this branch, so each min and max exists.
            report += "  min X ${mainGrass.minByOrNull { it.x }!!.pos()}, max X ${mainGrass.maxByOrNull { it.x }!!.pos()}"
            report += "  min Z ${mainGrass.minByOrNull { it.z }!!.pos()}, max Z ${mainGrass.maxByOrNull { it.z }!!.pos()}"
            report += "  min Y ${mainGrass.minByOrNull { it.y }!!.pos()}, max Y ${mainGrass.maxByOrNull { it.y }!!.pos()}"
            if (open.isNotEmpty()) {
                report += "  open sky: min Y ${open.minByOrNull { it.y }!!.pos()}, max Y ${open.maxByOrNull { it.y }!!.pos()}"
            }
        }

        // Chat lines are cut at 300 characters; the text file keeps them whole.
        for (line in report) Chat.chat("§6[SBO] §e" + line.take(300))

        val details = ArrayList<String>().apply {
            addAll(report)
            add("")
            add("Main island grass per y: total, open sky, covered, examples (x y z, * = covered)")
            // Rows run in ascending y; examples are the six grass blocks with the smallest x.
            for ((y, grass) in mainGrass.groupBy { it.y }.toSortedMap()) {
                val covered = grass.count { it.covered }
                val examples = grass.sortedBy { it.x }.take(6)
                    .joinToString(", ") { "${it.x} ${it.y} ${it.z}" + if (it.covered) "*" else "" }
                add("y $y: ${grass.size}, open ${grass.size - covered}, covered $covered: $examples")
            }
            add("")
            add("Main island chunks for HubIsland.ISLAND_CHUNKS (chunk z to chunk x ranges):")
            for ((cz, row) in islandChunks.groupBy { ChunkPos.getZ(it) }.mapValues { (_, keys) -> keys.map { ChunkPos.getX(it) } }.toSortedMap()) {
                val ranges = ArrayList<IntRange>()
                // Sorted x values merge into consecutive runs, e.g. 3 4 5 8 becomes 3..5 and 8..8,
                // printed as Kotlin map entries.
                for (cx in row.sorted()) {
                    val last = ranges.lastOrNull()
                    if (last != null && last.last + 1 == cx) ranges[ranges.lastIndex] = last.first..cx else ranges.add(cx..cx)
                }
                add("        $cz to listOf(${ranges.joinToString(", ") { "${it.first}..${it.last}" }}),")
            }
            add("")
            add("Never loaded chunks next to the main island, fly there and scan again (chunk center x z): " +
                gaps.joinToString(", ") { "${ChunkPos.getX(it) * 16 + 8} ${ChunkPos.getZ(it) * 16 + 8}" })
        }
        val txt = File(SBOKotlin.mc.gameDirectory, "sbo_hubscan.txt")
        txt.writeText(details.joinToString("\n"))
        Chat.chat("§6[SBO] §eHeight histogram: " + txt.absolutePath)

        SBOKotlin.logger.info("[HubBoundsScan]\n" + report.joinToString("\n"))
    }

    private fun mainIsland(solidColumns: Set<Long>): Set<Long> {
        val start = columnKey(0, 0)
        // Returns empty when column 0 0 is not solid, which empties mainGrass and the island chunk
        // list.
        if (start !in solidColumns) return emptySet()
        val island = HashSet<Long>()
        val queue = ArrayDeque<Long>()
        island.add(start)
        queue.add(start)
        while (queue.isNotEmpty()) {
            val key = queue.removeFirst()
            val x = columnX(key)
            val z = columnZ(key)
            for (next in longArrayOf(columnKey(x + 1, z), columnKey(x - 1, z), columnKey(x, z + 1), columnKey(x, z - 1))) {
                // add returns false for columns already in the island, so each column is queued
                // once.
                if (next in solidColumns && island.add(next)) queue.add(next)
            }
        }
        return island
    }

    private fun Grass.pos() = "$x $y $z"

    private fun inBounds(grass: Grass) =
        ArrowGuessBurrow.isInHubBounds(SboVec(grass.x, grass.y, grass.z))

    private fun paint(image: BufferedImage, bx: Int, bz: Int, color: Int) {
        // No bounds check; callers pass columns from chunks inside the bounding box.
        for (sx in 0 until SCALE) for (sz in 0 until SCALE) image.setRGB(bx * SCALE + sx, bz * SCALE + sz, color)
    }

    private fun drawOverlay(image: BufferedImage, originX: Int, originZ: Int) {
        for (x in originX until originX + image.width / SCALE) {
            for (z in originZ until originZ + image.height / SCALE) {
                val cx = Math.floorDiv(x, 16)
                val cz = Math.floorDiv(z, 16)
                val inside = HubIsland.contains(cx, cz)
                // A pixel is an edge when a four-neighbour block lies in a chunk of the other
                // membership; only the inside side of the border is marked.
                val edge = inside != HubIsland.contains(Math.floorDiv(x + 1, 16), cz)
                    || inside != HubIsland.contains(Math.floorDiv(x - 1, 16), cz)
                    || inside != HubIsland.contains(cx, Math.floorDiv(z + 1, 16))
                    || inside != HubIsland.contains(cx, Math.floorDiv(z - 1, 16))
                if (inside && edge) drawOverlayPx(originX, originZ, image, x, z, 0xFFD020)
            }
        }

        // Outline of the HUB_BOUNDS rectangle; drawOverlayPx clips the parts outside the image.
        val b = ArrowGuessBurrow.HUB_BOUNDS
        for (x in b.minX.toInt()..b.maxX.toInt()) {
            drawOverlayPx(originX, originZ, image, x, b.minZ.toInt(), 0xFF2020)
            drawOverlayPx(originX, originZ, image, x, b.maxZ.toInt(), 0xFF2020)
        }
        for (z in b.minZ.toInt()..b.maxZ.toInt()) {
            drawOverlayPx(originX, originZ, image, b.minX.toInt(), z, 0xFF2020)
            drawOverlayPx(originX, originZ, image, b.maxX.toInt(), z, 0xFF2020)
        }

        for (x in originX until originX + image.width / SCALE) for (z in originZ until originZ + image.height / SCALE) {
            // Axes are dashed every third block and grid lines every sixth; Kotlin's signed
            // remainder still gives 0 for multiples like -50, and the axis wins where both apply.
            val onAxis = (x == 0 || z == 0) && (x + z) % 3 == 0
            val onGrid = (x % 50 == 0 || z % 50 == 0) && (x + z) % 6 == 0
            when {
                onAxis -> drawOverlayPx(originX, originZ, image, x, z, 0x6080FF)
                onGrid -> drawOverlayPx(originX, originZ, image, x, z, 0x304070)
            }
        }
    }

    private fun drawOverlayPx(originX: Int, originZ: Int, image: BufferedImage, x: Int, z: Int, rgb: Int) {
        val ix = (x - originX) * SCALE
        val iz = (z - originZ) * SCALE
        // Points outside the image are skipped.
        if (ix in 0 until image.width && iz in 0 until image.height) image.setRGB(ix, iz, rgb)
    }

    /**
     * covered is true when a non-air, non-leaf block lies anywhere above it in the column.
     */
    private class Grass(val x: Int, val y: Int, val z: Int, val covered: Boolean)
}
