/*
 * Picks a spot in the hub from which using the spade would cover many not-yet-searched dig spots,
 * and shows it as a waypoint. The spots come from a bundled gzip table loaded on first use. Each
 * spade throw or held-particle position marks the spots inside its sphere as searched, and a
 * counter bumped on every change invalidates cached per-chunk totals. A tick runs the flow: it
 * times out pending throws, does the hold search, then update() filters known burrows, drops stale
 * picks, picks a new spot and shows the one nearest the player. The spade events record a throw so
 * that undoThrow can restore both the searched flags and the chain state if the guess turns out to
 * be predicted or failed.
 */
package net.selvotec.mod.diana.guesses

import java.io.DataInputStream
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sqrt

import net.minecraft.world.level.ChunkPos
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.diana.DianaState
import net.selvotec.mod.diana.burrows.BurrowDetector
import net.selvotec.mod.diana.burrows.BurrowParticleClock
import net.selvotec.mod.settings.categories.Burrows
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent
import net.selvotec.mod.utils.game.World
import net.selvotec.mod.utils.math.SboVec
import net.selvotec.mod.utils.math.SboVec.Companion.toSboVec
import net.selvotec.mod.utils.waypoint.Waypoint
import net.selvotec.mod.utils.waypoint.WaypointManager

object SpadeGuessOptimizer {
    private const val SPOTS_RESOURCE = "/assets/sbo/diana/hub_spots.bin.gz"
    private const val WAYPOINT_TYPE = "spadeSpot"

    private const val HOLD_SEARCH_RADIUS = 31.0
    private const val HOLD_MOVE_DISTANCE = 2.0
    private const val THROW_DISTANCE_MARGIN = 3.0
    /**
     * A real guess is settled by tick one second after it arrives.
     */
    private val THROW_SETTLE_NANOS = TimeUnit.SECONDS.toNanos(1)
    private const val SAME_BURROW_DISTANCE = 3.0
    private const val QUALITY_RADIUS = 85.0
    private val BURROW_TYPES = listOf("burrow", "arrow", "guess")
    private const val STARTUP_CHAINS = 7
    private const val SPADE_USE_DISTANCE = 100.0
    private const val DETOUR_PER_MISSING_CHAIN = 5.0
    private const val USE_SPADE_DISTANCE = 5.0
    private const val STARTUP_REPEATS = 4

    private const val KNOWN_BURROW_DISTANCE = 10.0
    private const val OLD_GUESS_KNOWN_BURROW_DISTANCE = 30.0

    /**
     * If no guess follows a spade use within this window, tick decides whether the use was
     * answered or failed; the window is shorter when curve guesses are enabled.
     */
    private val NO_GUESS_NANOS = TimeUnit.MILLISECONDS.toNanos(500L)
    private val OLD_GUESS_NO_GUESS_NANOS = TimeUnit.MILLISECONDS.toNanos(800L)

    /**
     * A spot must cover at least 3% of all unsearched spots, and never fewer than one; for
     * example, 1000 unsearched gives ceil(30) = 30.
     */
    private const val MIN_COVERED_SHARE = 0.03
    /**
     * Limits how many candidates pickSpot scores in radius mode, by striding through them.
     */
    private const val MAX_TRIED_SPOTS = 400

    /**
     * Parallel arrays indexed by spot number; searched is sized to match after loadSpots.
     */
    private var spotX = IntArray(0)
    private var spotY = IntArray(0)
    private var spotZ = IntArray(0)
    private var searched = BooleanArray(0)
    /**
     * Keys are ChunkPos.pack of chunk coordinates; only spots inside the hub Y bounds are indexed,
     * so search, pickSpot and isSpot never see the others.
     */
    private val spotsByChunk = HashMap<Long, IntArray>()
    private var spotsLoaded = false
    /**
     * Bumped whenever a searched flag changes; countUnsearched and update compare against it to
     * skip recomputation.
     */
    private var searchVersion = 0

    private var unsearchedByChunk = HashMap<Long, Int>()
    private var middleByChunk = HashMap<Long, SboVec>()
    private var unsearchedTotal = 0
    /**
     * Starting at -1 forces the first countUnsearched call to build the cache.
     */
    private var unsearchedVersion = -1

    private var lastHoldSearch: SboVec? = null

    private var throwFrom: SboVec? = null
    private var throwGuess: SboVec? = null
    private var throwGuessTime = 0L
    private val throwSearched = mutableListOf<Int>()
    /**
     * The chainEnd and waitingForSpade values from before the throw, which undoThrow restores; it
     * is only set once searchThrow got past its pointsAtNearest check.
     */
    private var beforeThrow: Pair<SboVec?, Boolean>? = null
    /**
     * True while throwGuess came from predictThrow rather than from a real guess.
     */
    private var predicted = false

    /**
     * Cleared by onChainDig; while false, throws search nothing and update shows no spot.
     */
    private var pointsAtNearest = true
    private var startup = true
    private var startupRepeats = 0
    private var lastKnownBurrows: List<SboVec> = emptyList()
    private var knownBeforeThrow: List<SboVec> = emptyList()

    private val picked = mutableListOf<Int>()
    private var shown: Int? = null
    private var shownBeforeUse: Int? = null
    private var titled: Int? = null
    private var chainEnd: SboVec? = null
    private var waitingForSpade = false
    private var spadeUseTime = 0L
    private var spadeUsed = false
    private var spadeUseCount = 0
    private var hiddenForUse = false
    private val waypoints = mutableListOf<Waypoint>()
    /**
     * The inputs of the last pick attempt, so that an empty result is not recomputed every tick.
     */
    private var lastPickKey: Any? = null

    /**
     * Inputs seen by the previous update, used to detect whether picks need to be re-filtered.
     */
    private var checkedSearchVersion = -1
    private var checkedShown: Int? = null
    private var checkedStartup = true
    private var checkedDetour = 0.0

    fun init() {
        Register.onTick(1) { tick() }
    }

    fun reset(chainFinished: Boolean = false) {
        // Clearing every flag must bump the version so the cached unsearched counts rebuild.
        searched.fill(false)
        searchVersion++
        lastHoldSearch = null
        picked.clear()
        lastPickKey = null
        clearThrow()

        pointsAtNearest = true
        chainEnd = null
        titled = null
        spadeUsed = false
        spadeUseTime = 0L
        hiddenForUse = false
        // After a finished chain, the next pick centers on where the player stands and waits for a
        // spade use first; otherwise the startup phase restarts.
        waitingForSpade = chainFinished
        if (chainFinished) {
            val player = SBOKotlin.mc.player
            chainEnd = if (player != null) SboVec(player.x, player.y, player.z) else null
        } else {
            startup = true
            startupRepeats = 0
        }
    }

    fun onDeath() {
        // Behaves like a finished chain but without a center, so nothing is shown until something
        // sets chainEnd again.
        reset(true)
        chainEnd = null
        waitingForSpade = false
    }

    fun onWorldChange(event: WorldChangeEvent) {
        // A throw in flight is discarded; if the spade had stopped pointing at the nearest burrow,
        // that state and the chain center are dropped.
        undoThrow()
        clearThrow()
        spadeUseTime = 0L
        if (pointsAtNearest) return
        pointsAtNearest = true
        chainEnd = null
        waitingForSpade = false
    }

    fun onChainDig() {
        // The throw has to settle before pointsAtNearest is cleared, because settleThrow only
        // judges guesses while it is still true.
        settleThrow()
        pointsAtNearest = false
    }

    fun onUseSpade() {
        settleThrow()
        // Only the first use in a pending window records the shown spot, so that onUseFailed can
        // restore it.
        if (spadeUseTime == 0L) shownBeforeUse = shown
        // wasKnown compares the guess against the burrows known at the moment of use, not against
        // those that appear later.
        knownBeforeThrow = lastKnownBurrows
        spadeUseTime = System.nanoTime()
        if (shown != null) {
            show(null)
            // Keeps hidesBurrows true while the waypoint is hidden for the throw.
            hiddenForUse = true
        }
        predictThrow()
    }

    // Assumes the spade points at the nearest known burrow until the real guess arrives
    private fun predictThrow() {
        if (!isActive() || !pointsAtNearest || !World.isInHub()) return
        val player = SBOKotlin.mc.player ?: return
        val eye = player.eyePosition?.toSboVec() ?: return
        // The eye's nearest known burrow stands in for the guess; with no known burrows nothing is
        // predicted.
        val guess = lastKnownBurrows.minByOrNull { it.distanceTo(eye) } ?: return

        throwGuess = guess
        throwFrom = eye
        predicted = true
        searchThrow()
    }

    fun onSpadeGuess(from: SboVec, guess: SboVec) {
        // The predicted search is rolled back first so that the real guess replaces it.
        undoThrow()
        predicted = false
        // Stops the no-guess timeout in tick; throwGuessTime starts the settle timer instead.
        spadeUseTime = 0L
        throwFrom = from
        throwGuess = guess
        throwGuessTime = System.nanoTime()
        searchThrow()
    }

    fun onUseFailed() {
        undoThrow()
        clearThrow()
        spadeUseTime = 0L
        // The spot shown before the use goes back into the candidates if it had been dropped.
        shownBeforeUse?.let { if (it !in picked) picked.add(it) }
    }

    private fun isActive(): Boolean {
        // Needs spade guesses on, plus either the optimizer or max-chain searching while still in
        // startup.
        return Burrows.spadeGuess && (Burrows.spadeGuessOptimizer || Burrows.lookForMaxChains && startup)
    }

    private fun tick() {
        if (!isActive()) {
            picked.clear()
            lastPickKey = null
            undoThrow()
            clearThrow()
            spadeUseTime = 0L
            hiddenForUse = false
            if (shown != null) show(null)
            return
        }
        // Outside the hub or without a spade, only the waypoint is hidden and all state is kept.
        if (!World.isInHub() || !DianaState.hasSpade) {
            if (shown != null) show(null)
            return
        }
        if (!spotsLoaded) loadSpots()
        // Empty arrays mean the table could not be read, so nothing is done.
        if (spotX.isEmpty()) return
        val player = SBOKotlin.mc.player ?: return

        if (throwFrom != null && !predicted && System.nanoTime() - throwGuessTime > THROW_SETTLE_NANOS) settleThrow()
        val noGuessNanos = if (Burrows.curveSpadeGuess) NO_GUESS_NANOS else OLD_GUESS_NO_GUESS_NANOS

        // A use whose window expired counts as a use when PreciseGuessBurrow reported an answer,
        // and is otherwise handled as a failed use.
        if (spadeUseTime != 0L && System.nanoTime() - spadeUseTime > noGuessNanos) {
            undoThrow()
            clearThrow()
            spadeUseTime = 0L
            if (PreciseGuessBurrow.spadeAnswered) {
                waitingForSpade = false
                spadeUsed = true
                spadeUseCount++
            } else onUseFailed()
        }

        // While a close-burrow particle position is known, spots within 31 blocks of it are marked
        // searched; the search repeats only after that position moves 2 blocks.
        val holdSpot = if (Burrows.closeBurrowDetection) BurrowParticleClock.shownFrom() else null
        if (holdSpot != null) {
            val last = lastHoldSearch
            if (last == null || last.distanceTo(holdSpot) >= HOLD_MOVE_DISTANCE) {
                lastHoldSearch = holdSpot
                search(holdSpot, HOLD_SEARCH_RADIUS)
            }
        }

        update(SboVec(player.x, player.y, player.z))

        val live = shown ?: return
        // The spade is requested once per newly shown spot, and only when the player is within 5
        // blocks of its center horizontally.
        if (titled == null || live != titled) {
            val dx = spotX[live] + 0.5 - player.x
            val dz = spotZ[live] + 0.5 - player.z
            if (dx * dx + dz * dz <= USE_SPADE_DISTANCE * USE_SPADE_DISTANCE) { titled = live; BurrowDetector.requestSpade("spot") }
        }
    }

    private fun searchThrow() {
        val from = throwFrom ?: return
        val guess = throwGuess ?: return
        // The use is counted even when the spade no longer points at the nearest burrow; only the
        // searching is skipped then.
        spadeUsed = true
        spadeUseCount++
        if (!pointsAtNearest) return
        beforeThrow = chainEnd to waitingForSpade
        // The radius runs to the top center of the guessed block, minus the margin; a guess 40
        // blocks away marks spots within 37 blocks, each recorded in throwSearched for undo.
        val radius = from.distanceTo(SboVec(guess.x + 0.5, guess.y + 1.0, guess.z + 0.5)) - THROW_DISTANCE_MARGIN
        if (radius > 0) search(from, radius, throwSearched)
        // After startup, a guess away from every burrow known at throw time means the chain center
        // is no longer valid.
        if (!startup && !wasKnown(guess)) chainEnd = null
        waitingForSpade = false
    }

    private fun settleThrow() {
        val guess = throwGuess
        // Predicted throws are never kept; their marks are rolled back.
        if (predicted) { undoThrow() }
        else if (guess != null && pointsAtNearest) {
            val known = wasKnown(guess)
            if (startup) {
                val from = throwFrom
                // In startup, a known guess counts toward ending it only from far enough away;
                // from 30 blocks, 30 - 3 = 27 < 31 is too close and leaves the count unchanged,
                // while an unknown guess resets it to zero.
                val tooClose = from != null && from.distanceTo(guess) - THROW_DISTANCE_MARGIN < HOLD_SEARCH_RADIUS
                if (!known) startupRepeats = 0 else if (!tooClose) startupRepeats++
                if (startupRepeats >= STARTUP_REPEATS) startup = false
            } else if (!known) chainEnd = null
        }
        clearThrow()
    }

    private fun undoThrow() {
        val (end, waiting) = beforeThrow ?: return
        // Only spots newly marked by this throw are unmarked; spots marked earlier stay searched.
        for (index in throwSearched) searched[index] = false
        if (throwSearched.isNotEmpty()) searchVersion++
        throwSearched.clear()
        // Forces the hold search to run again next tick, since it may have marked some of the
        // spots just unmarked.
        lastHoldSearch = null
        beforeThrow = null
        chainEnd = end
        waitingForSpade = waiting
    }

    private fun clearThrow() {
        throwFrom = null
        throwGuess = null
        throwSearched.clear()
        beforeThrow = null
        predicted = false
    }

    private fun wasKnown(guess: SboVec): Boolean {
        // A guess counts as known within 10 blocks of a burrow for curve guesses, and within 30
        // blocks otherwise.
        val knownDistance = if (Burrows.curveSpadeGuess) KNOWN_BURROW_DISTANCE else OLD_GUESS_KNOWN_BURROW_DISTANCE
        return knownBeforeThrow.any { it.distanceTo(guess) <= knownDistance }
    }

    // Marks every spot within the radius as searched, optionally recording which ones were newly marked
    private fun search(center: SboVec, radius: Double, into: MutableList<Int>? = null) {
        val radiusSq = radius * radius
        // Chunk range scanned on each side of the center chunk; radius 31 gives 1 + 1 = 2, so 5×5
        // chunks.
        val chunkRadius = (radius.toInt() shr 4) + 1
        val centerX = floor(center.x).toInt() shr 4
        val centerZ = floor(center.z).toInt() shr 4
        var changed = false
        for (chunkX in centerX - chunkRadius..centerX + chunkRadius) for (chunkZ in centerZ - chunkRadius..centerZ + chunkRadius) {
            val indices = spotsByChunk[ChunkPos.pack(chunkX, chunkZ)] ?: continue
            for (i in indices) {
                if (searched[i]) continue
                val dx = spotX[i] + 0.5 - center.x
                // Distance is measured to the top center of the spot block.
                val dy = spotY[i] + 1.0 - center.y
                val dz = spotZ[i] + 0.5 - center.z
                // Already searched spots are skipped above, so into receives only the newly marked
                // ones.
                if (dx * dx + dy * dy + dz * dz <= radiusSq) { searched[i] = true; into?.add(i); changed = true }
            }
        }
        if (changed) searchVersion++
    }

    /**
     * Visible waypoints are merged in the order burrow, arrow, guess: a position is dropped within
     * 3 blocks of an earlier one (10 if it is an arrow) or within 10 of an accepted arrow; a guess
     * 8 blocks from an arrow is dropped, while one 8 blocks from a burrow is kept.
     */
    private fun knownBurrows(): List<SboVec> {
        val result = ArrayList<SboVec>()
        val arrows = ArrayList<SboVec>()
        for (type in BURROW_TYPES) for (waypoint in WaypointManager.getWaypointsOfType(type)) {
            if (waypoint.hidden) continue
            val pos = waypoint.pos
            var matches = false
            for (known in result) {
                val threshold = if (type == "arrow") KNOWN_BURROW_DISTANCE else SAME_BURROW_DISTANCE
                if (known.distanceTo(pos) <= threshold) { matches = true; break }
            }
            if (matches) continue
            for (arrow in arrows) if (arrow.distanceTo(pos) <= KNOWN_BURROW_DISTANCE) { matches = true; break }
            if (matches) continue
            result.add(pos)
            if (type == "arrow") arrows.add(pos)
        }
        return result
    }

    private fun update(playerPos: SboVec) {
        // True only while waiting for the guess of a real use, not a predicted one.
        val spadeThrow = spadeUseTime != 0L && !predicted
        if (!spadeThrow) hiddenForUse = false
        val burrows = knownBurrows()
        val burrowsChanged = burrows != lastKnownBurrows
        lastKnownBurrows = burrows
        if (startup) {
            // Startup ends once max-chain searching is off or seven distinct burrows are known.
            if (!Burrows.lookForMaxChains || burrows.size >= STARTUP_CHAINS) startup = false
        }
        if (!isActive()) return
        val center = chainEnd

        // A spot is shown only while the spade points at the nearest burrow and either startup
        // runs or a chain center exists with no spade use pending.
        if (!pointsAtNearest || !(startup || center != null && !waitingForSpade)) {
            spadeUsed = false
            if (picked.isNotEmpty() || waypoints.isNotEmpty()) { picked.clear(); show(null) }
            return
        }
        // Nothing is shown while a throw's guess is still awaited.
        if (spadeThrow) { if (shown != null) show(null); return }

        // Example: with a base detour of 20 and 3 known burrows, 20 + 5 × 3 = 35 blocks.
        val detour = detourFor(burrows.size)
        val inputsChanged = burrowsChanged || searchVersion != checkedSearchVersion || startup != checkedStartup || detour != checkedDetour || shown != checkedShown
        checkedSearchVersion = searchVersion
        checkedShown = shown
        checkedStartup = startup
        checkedDetour = detour

        // The shown spot is only dropped once it is too close to a known burrow, unless the spade was used
        var changed = false
        if (inputsChanged || spadeUsed) changed = picked.removeAll { spot ->
            if (spot == shown && !spadeUsed) reachOf(spot, burrows) < HOLD_SEARCH_RADIUS
            else !worthIt(spot, burrows) || !startup && center != null && distanceSq(spot, center) > detour * detour
        }
        spadeUsed = false

        // A key is built only when no pick is left; a new pick is tried only when burrows, use
        // count, startup, center or detour differ from the last attempt.
        val key: List<Any?>? = if (picked.isEmpty()) listOf(
            burrows.mapTo(HashSet()) { it.roundLocationToBlock() }, spadeUseCount, startup, center, detour
        ) else null
        val fresh = key != null && key != lastPickKey
        if (fresh) {
            lastPickKey = key
            val spot = when {
                // Startup scores the whole hub relative to the player; otherwise only spots within
                // the detour of the chain center are scored.
                startup -> pickSpot(burrows, playerPos)
                center != null -> pickSpot(burrows, center, detour)
                else -> null
            }
            if (spot != null) picked.add(spot)
        }

        // Of the remaining picks, the one nearest the player is shown.
        val target = picked.minByOrNull { distanceSq(it, playerPos) }
        if (changed || fresh || target != shown) show(target)
    }

    fun shownSpot(): Waypoint? {
        shown ?: return null
        return waypoints.firstOrNull()?.takeUnless { it.hidden }
    }

    fun hidesBurrows(): Boolean {
        return (shown != null || hiddenForUse) && isActive() && World.isInHub() && DianaState.hasSpade
    }

    fun isNearChainEnd(waypoint: Waypoint): Boolean {
        // Only the optimizer's own waypoint matches, and only after startup.
        return !startup && waypoint in waypoints
    }

    /**
     * Each known burrow below six takes 5 blocks off the detour; with six or more, only the
     * configured base remains.
     */
    private fun detourFor(chains: Int) = Burrows.optimizerDetour + DETOUR_PER_MISSING_CHAIN * (6 - chains).coerceAtLeast(0)

    // Distance from the spot to the nearest known burrow, minus the throw margin
    private fun reachOf(spot: Int, burrows: List<SboVec>): Double {
        // With no known burrows, every spot gets the quality radius as its reach; for example, a
        // nearest burrow 40 blocks away gives a reach of 37.
        if (burrows.isEmpty()) return QUALITY_RADIUS
        var minSq = Double.MAX_VALUE
        for (burrow in burrows) {
            val distanceSq = distanceSq(spot, burrow)
            if (distanceSq < minSq) minSq = distanceSq
        }
        return sqrt(minSq) - THROW_DISTANCE_MARGIN
    }

    private fun countUnsearched() {
        // The counts and mean positions are rebuilt only when the searched flags have changed
        // since the last build.
        if (unsearchedVersion == searchVersion) return
        unsearchedVersion = searchVersion
        unsearchedByChunk = HashMap()
        middleByChunk = HashMap()
        unsearchedTotal = 0
        for ((key, indices) in spotsByChunk) {
            var count = 0
            var x = 0.0
            var y = 0.0
            var z = 0.0
            // Sums the count and coordinates of unsearched spots per chunk; chunks with none are
            // left out of both maps.
            for (i in indices) if (!searched[i]) { count++; x += spotX[i]; y += spotY[i]; z += spotZ[i] }
            if (count == 0) continue
            unsearchedByChunk[key] = count
            middleByChunk[key] = SboVec(x / count, y / count, z / count)
            unsearchedTotal += count
        }
    }

    private fun minCovered() = ceil(unsearchedTotal * MIN_COVERED_SHARE).toInt().coerceAtLeast(1)

    private fun worthIt(spot: Int, burrows: List<SboVec>): Boolean {
        val reach = reachOf(spot, burrows)
        // A spot whose reach is below the hold radius is rejected before any counting.
        if (reach < HOLD_SEARCH_RADIUS) return false
        countUnsearched()
        return coveredBy(spot, reach) >= minCovered()
    }

    private fun coveredBy(spot: Int, reach: Double): Int {
        var total = 0
        // An approximation by whole chunks: a chunk's entire unsearched count is added once its
        // mean position is within reach.
        for ((key, middle) in middleByChunk) if (distanceSq(spot, middle) <= reach * reach) total += unsearchedByChunk.getValue(key)
        return total
    }

    // Chance that at least one of the unknown chains lies among the covered spots
    private fun chanceOf(covered: Int, burrows: List<SboVec>): Double {
        // Example: with 5 burrows known there are 2 chains left, and covering 100 of 1000
        // unsearched spots gives 1 - 0.9² = 0.19; seven or more known burrows still count one
        // chain.
        val chains = (STARTUP_CHAINS - burrows.size).coerceAtLeast(1)
        return 1 - (1 - covered.toDouble() / unsearchedTotal).pow(chains)
    }

    // Without a radius, one spot per chunk (closest to the chunk middle) is tried across the whole hub
    private fun pickSpot(burrows: List<SboVec>, center: SboVec, radius: Double? = null): Int? {
        countUnsearched()
        val minCovered = minCovered()
        val tried = ArrayList<Int>()
        if (radius != null) {
            val minX = floor(center.x - radius).toInt() shr 4
            val maxX = floor(center.x + radius).toInt() shr 4
            val minZ = floor(center.z - radius).toInt() shr 4
            val maxZ = floor(center.z + radius).toInt() shr 4
            for (chunkX in minX..maxX) for (chunkZ in minZ..maxZ) {
                val indices = spotsByChunk[ChunkPos.pack(chunkX, chunkZ)] ?: continue
                for (i in indices) if (distanceSq(i, center) <= radius * radius) tried.add(i)
            }
        } else for (indices in spotsByChunk.values) {
            if (indices.isEmpty()) continue
            // The chunk middle comes from the first spot's chunk coordinates, since all indices in
            // a bucket share a chunk.
            val midX = (spotX[indices[0]] shr 4) * 16 + 8
            val midZ = (spotZ[indices[0]] shr 4) * 16 + 8
            val spot = indices.minByOrNull { (spotX[it] - midX) * (spotX[it] - midX) + (spotZ[it] - midZ) * (spotZ[it] - midZ) } ?: continue
            tried.add(spot)
        }
        // Candidates outside ArrowGuessBurrow's hub bounds are discarded before scoring.
        tried.removeAll { !ArrowGuessBurrow.isInHubBounds(SboVec(spotX[it].toDouble(), spotY[it].toDouble(), spotZ[it].toDouble())) }

        // Stride is ceil(size / 400); 1000 candidates give a stride of 3, so 334 get scored.
        val step = if (radius == null) 1 else (tried.size + MAX_TRIED_SPOTS - 1) / MAX_TRIED_SPOTS
        var best: Int? = null
        var bestScore = 0.0
        var bestDistanceSq = Double.MAX_VALUE
        for (i in tried.indices step step.coerceAtLeast(1)) {
            val spot = tried[i]
            val reach = reachOf(spot, burrows)
            if (reach < HOLD_SEARCH_RADIUS) continue
            val covered = coveredBy(spot, reach)
            if (covered < minCovered) continue
            val distanceSq = distanceSq(spot, center)
            // Radius mode scores by covered count; otherwise chance is divided by distance plus
            // 100, so 0.2 at 100 blocks (0.001) loses to 0.15 at 0 blocks (0.0015); equal scores
            // go to the closer spot.
            val score = if (radius != null) covered.toDouble() else chanceOf(covered, burrows) / (100.0 + sqrt(distanceSq))
            if (score > bestScore || score == bestScore && distanceSq < bestDistanceSq) {
                best = spot
                bestScore = score
                bestDistanceSq = distanceSq
            }
        }
        return best
    }

    private fun distanceSq(spot: Int, pos: SboVec): Double {
        // Uses the block corner coordinates, without the half-block offsets that search uses.
        val dx = spotX[spot] - pos.x
        val dy = spotY[spot] - pos.y
        val dz = spotZ[spot] - pos.z
        return dx * dx + dy * dy + dz * dz
    }

    private fun show(spot: Int?) {
        shown = spot
        // Every earlier waypoint is removed before a new one is added; null only clears them.
        for (waypoint in waypoints) WaypointManager.removeWaypoint(waypoint)
        waypoints.clear()
        spot ?: return
        val waypoint = Waypoint("Spade Spot", spotX[spot], spotY[spot], spotZ[spot], WAYPOINT_TYPE, 0)
        waypoint.preventInvalidRemoval = true
        WaypointManager.addWaypoint(waypoint)
        waypoints.add(waypoint)
    }

    fun isSpot(pos: SboVec): Boolean {
        if (!spotsLoaded) loadSpots()
        // When no spots are loaded, every position is accepted.
        if (spotX.isEmpty()) return true
        val x = floor(pos.x).toInt()
        val y = floor(pos.y).toInt()
        val z = floor(pos.z).toInt()
        // Spots outside the hub Y bounds are not indexed, so they return false here.
        val indices = spotsByChunk[ChunkPos.pack(x shr 4, z shr 4)] ?: return false
        return indices.any { spotX[it] == x && spotY[it] == y && spotZ[it] == z }
    }

    // Resource format: spot count, then per spot a short x, an unsigned byte y and a short z
    private fun loadSpots() {
        // Set before reading so that a missing or broken resource is not retried on every tick.
        spotsLoaded = true
        try {
            val stream = SpadeGuessOptimizer::class.java.getResourceAsStream(SPOTS_RESOURCE)
                ?: return SBOKotlin.logger.warn("Spade Guess Optimizer: $SPOTS_RESOURCE is missing")
            DataInputStream(GZIPInputStream(stream).buffered()).use { input ->
                val count = input.readInt()
                spotX = IntArray(count); spotY = IntArray(count); spotZ = IntArray(count)
                for (i in 0 until count) { spotX[i] = input.readShort().toInt(); spotY[i] = input.readUnsignedByte(); spotZ[i] = input.readShort().toInt() }
            }
        } catch (exception: Exception) {
            SBOKotlin.logger.warn("Spade Guess Optimizer: couldn't read $SPOTS_RESOURCE", exception)
            spotX = IntArray(0)
            return
        }
        searched = BooleanArray(spotX.size)

        val byChunk = HashMap<Long, ArrayList<Int>>()
        for (i in spotX.indices) {
            // Spots outside the hub Y bounds keep their array index but are left out of the chunk
            // index.
            if (spotY[i] <= ArrowGuessBurrow.HUB_BOUNDS.minY || spotY[i] > ArrowGuessBurrow.HUB_BOUNDS.maxY) continue
            byChunk.getOrPut(ChunkPos.pack(spotX[i] shr 4, spotZ[i] shr 4)) { ArrayList() }.add(i)
        }
        for ((k, v) in byChunk) spotsByChunk[k] = v.toIntArray()
    }
}
