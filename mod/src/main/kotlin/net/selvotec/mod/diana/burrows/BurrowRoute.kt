package net.selvotec.mod.diana.burrows

import net.selvotec.mod.settings.categories.Warps
import net.selvotec.mod.utils.math.SboVec
import net.selvotec.mod.utils.waypoint.Waypoint
import net.selvotec.mod.utils.waypoint.WaypointManager
import kotlin.math.min

object BurrowRoute {

    private const val MAX_STOPS         = 10     // handful of nearest burrows to plan
    private const val NEAREST_DISTANCE  = 130.0  // nearest burrow is taken directly within this distance
    private const val LOOK_AHEAD        = 4      // stops to chain together
    private const val WARP_BLOCKS       = 100.0  // fixed cost of a warp, in blocks
    private const val WARP_LANDING      = 0.64   // weight of the distance left after landing
    private const val WAIT_FREE_SECONDS   = 60.0  // waiting time that adds no weight
    private const val WAIT_DOUBLE_SECONDS = 180.0 // each further 180s of waiting adds 1 to the weight
    private const val CACHE_NANOS       = 500_000_000L // snapshot lives half a second
    // A planned route must beat going to the nearest burrow by this fraction.
    private const val SWITCH_GAIN = 0.1

    // Chain-end burrows are visited after the other burrows around them.
    private const val END_DISTANCE    = 100.0    // radius of the burrows visited before a chain end
    private const val MAX_BEFORE_END  = 5        // skip clusters bigger than this
    private const val END_LAST_EXTRA  = 30.0     // max extra distance accepted to visit the chain end last

    // Burrows within SAME_DISTANCE of a known one count as the same burrow
    // and keep its first-seen time.
    private const val SAME_DISTANCE = 8.0

    private var cacheTime = 0L
    private val cache = HashMap<String, Waypoint>()
    private val seen = mutableListOf<Seen>()
    // Chain end that is currently being held back, so the threshold stays looser while holding.
    private var heldEnd: SboVec? = null

    fun first(from: SboVec, targets: List<Waypoint>): Waypoint? {
        // With no targets this returns null, and with one target it returns that target without
        // planning or touching the cache.
        if (targets.size <= 1) return targets.firstOrNull()

        val now = System.nanoTime()
        // Cached picks and first-seen times are refreshed at most every CACHE_NANOS. A pick
        // therefore stays fixed for about half a second unless the player or the target set moves
        // by a whole block.
        if (now - cacheTime > CACHE_NANOS) {
            cache.clear()
            cacheTime = now
            updateSeen(targets, now)
        }

        // The key holds the whole-block x,z of the player and of every target in list order.
        // Reordering the same targets makes a new key.
        val key = "${from.x.toInt()},${from.z.toInt()};" +
            targets.joinToString(";") { "${it.pos.x.toInt()},${it.pos.z.toInt()}" }
        // A cached pick is reused only while it is still one of the targets.
        cache[key]?.let { if (it in targets) return it }

        val nearestOrGroup = if (Warps.groupNearbyBurrows) bestFirst(from, targets, now)
                             else targets.minBy { distance(from, it.pos) }
        val route = if (Warps.chainEndsLast) endLast(from, nearestOrGroup, targets) else nearestOrGroup

        cache[key] = route
        return route
    }

    /**
     * If [picked] is a chain end and a few other non-chain-end burrows lie around it,
     * returns the burrow to start with so the chain end is visited last, as long as
     * that route is at most END_LAST_EXTRA longer (60 while already holding this end).
     */
    private fun endLast(from: SboVec, picked: Waypoint, targets: List<Waypoint>): Waypoint {
        if (!ChainTracker.isChainEnd(picked.pos, picked.type)) {
            return picked
        }
        val cluster = targets
            .filter { it !== picked
                && it.pos.distanceToIgnoringY(picked.pos) <= END_DISTANCE
                && !ChainTracker.isChainEnd(it.pos, it.type) }
        // A cluster of at most MAX_BEFORE_END burrows keeps the exhaustive search in shortest() to
        // at most 5! = 120 orders.
        if (cluster.isEmpty() || cluster.size > MAX_BEFORE_END) {
            return picked
        }

        // Route that visits the chain end first, then the rest in any order.
        val e0 = from.distanceToIgnoringY(picked.pos) +
                shortest(picked.pos, cluster, null)
        // Best first stop for a route that ends on the chain end.
        val a = cluster.minBy { c ->
            from.distanceToIgnoringY(c.pos) +
                    shortest(c.pos, cluster - c, picked.pos)
        }
        val ePair = from.distanceToIgnoringY(a.pos) +
                shortest(a.pos, cluster - a, picked.pos)
        val penalty = ePair - e0

        // The wider tolerance while already holding this end keeps the choice from flipping back
        // and forth when the penalty is near 30.
        val tolerance = if (heldEnd == picked.pos) 60.0 else END_LAST_EXTRA
        if (penalty > tolerance) {
            // The held end is released only here, when the detour grows too long.
            if (heldEnd == picked.pos) heldEnd = null
            return picked
        }

        heldEnd = picked.pos
        return a
    }

    /** Shortest distance from [from] to [to] visiting every mob in [stops] in any order. */
    private fun shortest(from: SboVec, stops: List<Waypoint>, to: SboVec?): Double {
        if (stops.isEmpty()) return to?.let { from.distanceToIgnoringY(it) } ?: 0.0
        // This tries every order, so its cost grows factorially with the size of stops.
        return stops.minOf { x -> from.distanceToIgnoringY(x.pos) + shortest(x.pos, stops - x, to) }
    }

    /**
     * The next burrow to dig: the nearest one if it is within NEAREST_DISTANCE,
     * otherwise the first stop of the cheapest route through up to LOOK_AHEAD of the
     * nearest burrows, where each arrival is weighted by how long that burrow has
     * been waiting. The nearest burrow is kept unless the route gains SWITCH_GAIN.
     */
    private fun bestFirst(from: SboVec, targets: List<Waypoint>, now: Long): Waypoint {
        val nearest = targets.sortedBy { distance(from, it.pos) }
        if (distance(from, nearest[0].pos) <= NEAREST_DISTANCE) return nearest[0]

        val closest = nearest.take(MAX_STOPS)
        val n = closest.size
        // Burrows that have been waiting longer weigh more.
        val weight = DoubleArray(n) { 1 + maxOf(0.0, waited(closest[it].pos, now) - WAIT_FREE_SECONDS) / WAIT_DOUBLE_SECONDS }

        val depth = min(n, LOOK_AHEAD)
        val start = DoubleArray(n) { trip(from, closest[it].pos) }
        val legs = Array(n) { i -> DoubleArray(n) { j -> if (i == j) 0.0 else trip(closest[i].pos, closest[j].pos) } }
        val bestFrom = DoubleArray(n) { Double.MAX_VALUE }
        val used = BooleanArray(n)
        for (i in 0 until n) {
            used[i] = true
            // A route's cost adds up, for each stop, its weight times its arrival distance. Early
            // arrival at heavily weighted burrows is therefore cheaper.
            search(bestFrom, depth, used, legs, weight, 1, i, start[i], weight[i] * start[i], i)
            used[i] = false
        }

        val bestI = bestFrom.indices.minBy { bestFrom[it] }
        // Index 0 is the nearest burrow. If its best route costs 1000, another first stop is
        // chosen only below 900.
        if (bestFrom[bestI] >= bestFrom[0] * (1.0 - SWITCH_GAIN)) return closest[0]
        return closest[bestI]
    }

    /**
     * Cost of getting to [to]: flying there directly, or warping to the closest
     * allowed warp and going on from its landing point.
     */
    private fun trip(from: SboVec, to: SboVec): Double {
        var best = distance(from, to)
        for (warp in WaypointManager.allowedWarps()) {
            // For example, a warp landing 50 blocks away with extraBlocks 0 costs 100 + 50 * 0.64
            // = 132.
            best = min(best, WARP_BLOCKS + (distance(warp.pos, to) + warp.extraBlocks) * WARP_LANDING)
        }
        return best
    }

    /** Distance between two points: flat if the player chose to ignore Y, 3D otherwise. */
    internal fun distance(a: SboVec, b: SboVec): Double =
        if (Warps.ignoreYLevel) a.distanceToIgnoringY(b) else a.distanceTo(b)

    private fun updateSeen(targets: List<Waypoint>, now: Long) {
        val next = targets.map { target ->
            val prev = seen.firstOrNull { it.pos.distanceToIgnoringY(target.pos) <= SAME_DISTANCE }
            // A match keeps its first-seen time and follows the burrow's new position. Burrows no
            // longer among the targets are dropped.
            if (prev != null) { prev.pos = target.pos; prev }
            else Seen(target.pos, now)
        }
        seen.clear()
        // distinct() removes duplicates when two targets matched the same Seen entry.
        seen.addAll(next.distinct())
    }

    private fun waited(pos: SboVec, now: Long): Double =
        ((now - (seen.firstOrNull { it.pos.distanceToIgnoringY(pos) <= SAME_DISTANCE }?.since ?: now)) / 1e9)

    private class Seen(var pos: SboVec, val since: Long)

    // Depth-first search over visiting orders of up to [depth] stops; keeps the
    // cheapest weighted cost per first stop and abandons any order that already
    // costs more than the best one found for that first stop.
    private fun search(
        bestFrom: DoubleArray, depth: Int,
        used: BooleanArray,
        legs: Array<DoubleArray>, weight: DoubleArray,
        step: Int, last: Int, plan: Double, cost: Double, root: Int,
    ) {
        // Legs and weights are never negative, so extending an order never lowers its cost.
        // Pruning here cannot discard the cheapest order.
        if (cost >= bestFrom[root]) return
        if (step == depth) { bestFrom[root] = cost; return }
        for (j in used.indices) {
            if (used[j]) continue
            val plan2 = plan + legs[last][j]
            used[j] = true
            search(bestFrom, depth, used, legs, weight, step + 1, j,
                plan2, cost + weight[j] * plan2, root)
            used[j] = false
        }
    }

}
