package net.selvotec.mod.diana.burrows

import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.tags.BlockTags
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraft.world.phys.shapes.CollisionContext
import net.selvotec.mod.SBOKotlin.mc
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// parts of a burrow block's faces that can be clicked without a mob's pick box in the way
object OpenBurrowFaces {

    // returned face parts are moved this fraction of the way toward the eye
    private const val OFFSET = 0.003

    private const val EPSILON = 0.001
    private const val MIN_AREA = 0.0001

    private val found = mutableMapOf<BlockPos, Found>()

    // open face parts for a burrow as world-space polygons, or null when out of reach or no mob is near.
    // recomputes only when the eye or the mob boxes changed; entries not asked for within a tick are dropped
    fun find(pos: BlockPos): List<List<Vec3>>? {
        val player = mc.player ?: return null
        val level = mc.level ?: return null
        val eye = player.getEyePosition(mc.deltaTracker.getGameTimeDeltaPartialTick(true))
        val burrow = AABB(pos)

        // the burrow must be within interaction reach
        val reach = player.blockInteractionRange()
        // Squared distances avoid a square root.
        if (burrow.distanceToSqr(eye) > reach * reach) return null

        val line = burrow.minmax(AABB(eye, eye)) // box spanning the eye and the burrow
        // The player is excluded, and the search box is padded by 1 so mobs reaching into the line
        // from just outside are found.
        val mobs = level.getEntities(player, line.inflate(1.0)) { it is LivingEntity && !it.isDeadOrDying && it.isPickable }
            .map { it.boundingBox.inflate(it.pickRadius) } // right-clicks land anywhere inside a mob's pick box
        if (mobs.isEmpty()) return null

        // Drops entries not asked for this tick or the last, and any whose tick lies ahead of the
        // player's, such as after tickCount restarts.
        found.values.removeIf { player.tickCount - it.tick !in 0..1 }
        val state = found.getOrPut(pos) { Found() }
        state.tick = player.tickCount
        if (state.eye == eye && state.mobs == mobs) return state.parts

        state.eye = eye
        state.mobs = mobs
        state.parts = openParts(burrow, eye, mobs) {
            val area = state.area
            // Blockers are gathered again only when the eye-to-burrow box leaves the padded area
            // last scanned, so small moves reuse the list.
            if (area == null || !area.contains(line.minPosition) || !area.contains(line.maxPosition)) {
                state.area = line.inflate(1.0)
                state.blockers = findBlockers(pos, state.area!!, level)
            }
            state.blockers
        }?.map { part -> part.map { it.lerp(eye, OFFSET) } }
        return state.parts
    }

    // solid blocks around the burrow that can hide its faces
    private fun findBlockers(pos: BlockPos, area: AABB, level: ClientLevel): List<AABB> {
        val context = CollisionContext.of(mc.player ?: return emptyList())
        val blockers = mutableListOf<AABB>()
        for (blockPos in BlockPos.betweenClosed(BlockPos.containing(area.minPosition), BlockPos.containing(area.maxPosition))) {
            if (blockPos == pos) continue
            val blockState = level.getBlockState(blockPos)
            if (blockState.isAir || blockState.`is`(BlockTags.MINEABLE_WITH_SHOVEL) || blockState.getDestroySpeed(level, blockPos) == 0f) continue

            blockState.getShape(level, blockPos, context).forAllBoxes { minX, minY, minZ, maxX, maxY, maxZ ->
                blockers += AABB(minX, minY, minZ, maxX, maxY, maxZ).move(blockPos)
            }
        }
        return blockers
    }

    /**
     * the parts of [block]'s faces seen from [eye] that no mob box covers. only faces turned toward the
     * eye are considered; what mobs and, after that, blockers cover in front of a face is cut away.
     *
     * [findBlockers] is only consulted when at least one mob covers a face.
     *
     * @param findBlockers blocks that can hide the burrow
     * @return open face parts in world space - empty when the eye is inside a mob, null when no mob
     *         covers any face
     */
    fun openParts(block: AABB, eye: Vec3, mobs: List<AABB>, findBlockers: () -> List<AABB>): List<List<Vec3>>? {
        // Empty rather than null: a mob covers the eye, so nothing counts as open.
        if (mobs.any { it.contains(eye) }) return emptyList() // eye is inside a mob

        val faces = Direction.entries
            .map { Face(block, it, eye) }
            .filter { it.distance > EPSILON } // only faces turned toward the eye
        val shadows = faces.map { face -> mobs.mapNotNull { face.shadow(it) }.filter(face::isHitBy) }
        if (shadows.all { it.isEmpty() }) return null // no mob covers any face
        // Blockers are only fetched once some face is known to be covered.
        val blockers = findBlockers()

        return buildList {
            faces.forEachIndexed { i, face ->
                var parts = listOf(face.square)
                // cut away what mobs cover on this face
                shadows[i].forEach { shadow -> parts = parts.flatMap { subtract(it, shadow) } }
                // cut away what blocks cover
                blockers.forEach { blocker -> if (parts.isNotEmpty()) face.shadow(blocker)?.let { shadow -> parts = parts.flatMap { subtract(it, shadow) } } }
                parts.forEach { add(face.toWorld(it)) }
            }
        }
    }

    /**
     * one axis aligned face of the burrow: which box axis it points along ([plane]), the face rect on
     * the other two axes ([square]), and how far the camera stands from it ([distance])
     */
    private class Face(block: AABB, direction: Direction, eye: Vec3) {
        private val axis = direction.axis
        /**
         * Axes are taken cyclically (X gives Y, Z; Y gives Z, X; Z gives X, Y), so u, v and the
         * face axis stay right-handed and the square below runs counter clockwise in (u, v).
         */
        private val uAxis = Direction.Axis.entries[(axis.ordinal + 1) % 3]
        private val vAxis = Direction.Axis.entries[(axis.ordinal + 2) % 3]
        private val sign = direction.axisDirection.step
        private val plane = if (sign > 0) block.max(axis) else block.min(axis)
        private val eyeU = eye[uAxis]
        private val eyeV = eye[vAxis]
        /**
         * Positive only when the eye is in front of the face; faces at or below EPSILON are
         * skipped.
         */
        val distance = sign * (eye[axis] - plane)
        val square = listOf(
            Point(block.min(uAxis), block.min(vAxis)), Point(block.max(uAxis), block.min(vAxis)),
            Point(block.max(uAxis), block.max(vAxis)), Point(block.min(uAxis), block.max(vAxis))
        )

        /** what [box] covers on this face, viewed through the eye (null when it sits beyond the face) */
        fun shadow(box: AABB): List<Point>? {
            val near = sign * (box.min(axis) - plane)
            val far = sign * (box.max(axis) - plane)
            val nearDepth = max(min(near, far), 0.0)
            // Capping the far depth just short of the eye keeps the mirror denominator above zero,
            // and clamping near at 0 drops whatever lies behind the face plane.
            val farDepth = min(max(near, far), distance - EPSILON)
            if (farDepth - nearDepth <= EPSILON) return null

            // the box's 8 corners between the eye and the face, projected onto the face and collapsed to a hull
            val corners = ArrayList<Point>(8)
            for (depth in doubleArrayOf(nearDepth, farDepth)) {
                // Scales a corner's offset from the eye onto the face plane: with the eye 2 from
                // the face and a corner at depth 1, mirror is 2/(2-1) = 2, so the corner lands
                // twice as far from the eye's (u, v).
                val mirror = distance / (distance - depth) // projects a corner at [depth] onto the face plane through the eye
                for (u in doubleArrayOf(box.min(uAxis), box.max(uAxis))) for (v in doubleArrayOf(box.min(vAxis), box.max(vAxis))) {
                    corners += Point(eyeU + (u - eyeU) * mirror, eyeV + (v - eyeV) * mirror)
                }
            }
            return hull(corners)
        }

        // a shadow only counts when it overlaps the face
        fun isHitBy(shadow: List<Point>) = area(intersect(square, shadow)) > MIN_AREA

        /** maps face-local points back to world space, reversed on faces pointing the negative way */
        fun toWorld(part: List<Point>): List<Vec3> {
            val world = part.map { point -> Vec3.ZERO.with(axis, plane).with(uAxis, point.u).with(vAxis, point.v) }
            // Negative-facing faces are seen from the other side, so their order is flipped to
            // keep the same winding from outside the block.
            return if (sign > 0) world else world.reversed()
        }
    }

    private class Found {
        var tick = 0
        var eye: Vec3? = null
        var mobs = listOf<AABB>()
        var parts: List<List<Vec3>>? = null
        var area: AABB? = null // the area blockers were last gathered in
        var blockers = listOf<AABB>()
    }

    private class Point(val u: Double, val v: Double)

    /** twice the signed area of a-b-p - the sign says which side of the line the point sits on */
    private fun side(a: Point, b: Point, p: Point) = (b.u - a.u) * (p.v - a.v) - (b.v - a.v) * (p.u - a.u)

    private fun area(polygon: List<Point>): Double {
        var doubleArea = 0.0
        /**
         * Fan from the first vertex; fewer than three points give zero.
         */
        for (i in 1 until polygon.size - 1) doubleArea += side(polygon[0], polygon[i], polygon[i + 1])
        return abs(doubleArea) / 2
    }

    /** cuts the polygon by the directed line a-b, keeps the left side when [left], else the right side */
    private fun clip(polygon: List<Point>, a: Point, b: Point, left: Boolean): List<Point> {
        val out = mutableListOf<Point>()
        polygon.forEachIndexed { i, p ->
            val q = polygon[(i + 1) % polygon.size]
            val sideP = if (left) side(a, b, p) else -side(a, b, p)
            val sideQ = if (left) side(a, b, q) else -side(a, b, q)
            if (sideP >= 0) out += p
            // Strict signs on both ends, so a vertex lying on the line is added once, by the check
            // above, and never again as a crossing.
            if (sideP > 0 && sideQ < 0 || sideP < 0 && sideQ > 0) { // edge pq crosses the line
                val t = sideP / (sideP - sideQ)
                out += Point(p.u + (q.u - p.u) * t, p.v + (q.v - p.v) * t)
            }
        }
        return out
    }

    private fun intersect(polygon: List<Point>, other: List<Point>): List<Point> {
        var parts = polygon
        // Keeping the left side of each edge assumes other is convex and counter clockwise, as
        // hull and the face square are.
        for (i in other.indices) parts = clip(parts, other[i], other[(i + 1) % other.size], true)
        return parts
    }

    /** the pieces of polygon outside the convex, counter clockwise wound hole */
    private fun subtract(polygon: List<Point>, hole: List<Point>): List<List<Point>> {
        // Each hole edge splits off the piece on its right, which lies outside the hole, and the
        // clip continues on the left remainder, so the returned pieces never overlap.
        if (area(intersect(polygon, hole)) <= MIN_AREA) return listOf(polygon) // no overlap - keep the polygon whole

        val parts = mutableListOf<List<Point>>()
        var rest = polygon
        for (i in hole.indices) {
            val a = hole[i]; val b = hole[(i + 1) % hole.size]
            clip(rest, a, b, false).takeIf { area(it) > MIN_AREA }?.let(parts::add)
            rest = clip(rest, a, b, true)
        }
        return parts
    }

    /** convex hull by Andrew's monotone chain, wound counter clockwise */
    private fun hull(points: List<Point>): List<Point> {
        val ordered = points.sortedWith(compareBy({ it.u }, { it.v }))
        // Each chain drops its last point because that point starts the other chain; collinear and
        // repeated points are popped, so fewer than two distinct points give an empty hull.
        return hullChain(ordered) + hullChain(ordered.reversed())
    }

    /** one sweep of Andrew's monotone chain - pops every point that does not turn left */
    private fun hullChain(ordered: List<Point>): List<Point> {
        val chain = mutableListOf<Point>()
        ordered.forEach { p ->
            while (chain.size >= 2 && side(chain[chain.size - 2], chain.last(), p) <= 0) chain.removeLast()
            chain += p
        }
        return chain.dropLast(1)
    }
}
