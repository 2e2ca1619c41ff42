package net.selvotec.mod.utils.waypoint

import java.util.concurrent.CopyOnWriteArrayList
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.world.phys.Vec3
import net.selvotec.mod.SBOKotlin.mc
import net.selvotec.mod.diana.RareMob
import net.selvotec.mod.diana.burrows.BurrowRoute
import net.selvotec.mod.diana.burrows.ChainTracker
import net.selvotec.mod.diana.burrows.OpenBurrowFaces
import net.selvotec.mod.diana.guesses.SpadeGuessOptimizer
import net.selvotec.mod.settings.categories.Burrows
import net.selvotec.mod.settings.categories.RareMobs
import net.selvotec.mod.settings.categories.Warps
import net.selvotec.mod.utils.Player
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.game.World
import net.selvotec.mod.utils.math.SboVec
import net.selvotec.mod.utils.render.RenderUtils3D

/** The waypoints shown in the world, and the warps toward them. */
object WaypointManager : LevelRenderEvents.CollectSubmits {
    private val GUESS_AND_BURROW_TYPES = setOf("burrow", "arrow", "guess")
    private val RARE_MOBS = mapOf("Inquisitor" to RareMob.INQ, "Manticore" to RareMob.MANTICORE, "King Minos" to RareMob.KING, "Sphinx" to RareMob.SPHINX)
    /** A guess the player stands this close to, with no burrow found there, was wrong. */
    private const val REACHED_DISTANCE = 3.0

    /** "name: x: 1, y: 2, z: 3 …" as players share spots, with a rank and a channel before. */
    private val SHARED_SPOT = Regex("^(?:(?:Party|Co-op|Guild) > )?(?:\\[[^]]+] )?(\\w{1,16}): x: (-?\\d+),? y: (-?\\d+),? z: (-?\\d+)(.*)$")

    private val waypoints = CopyOnWriteArrayList<Waypoint>()

    fun init() {
        LevelRenderEvents.COLLECT_SUBMITS.register(this)
        Register.onChatMessage(SHARED_SPOT) { _, match ->
            val (player, x, y, z, rest) = match.destructured
            onSharedSpot(player, x.toInt(), y.toInt(), z.toInt(), rest)
        }
        Register.onTick(1) { removeReachedGuesses() }
    }

    fun addWaypoint(waypoint: Waypoint) {
        waypoints.add(waypoint)
    }

    fun removeWaypoint(waypoint: Waypoint) {
        waypoints.remove(waypoint)
    }

    fun getWaypointsOfType(type: String): List<Waypoint> = waypoints.filter { it.type == type }

    fun getAllGuessesAndBurrows(): List<Waypoint> = waypoints.filter { it.type in GUESS_AND_BURROW_TYPES }

    /** [player] as a message shows the sender (rank, colours), [mob] by its full name: the waypoint is named as [onSharedSpot] names it. */
    fun removeRareMobWaypointBySpawner(player: String, mob: String) {
        val short = RARE_MOBS.entries.firstOrNull { it.value == RareMob.fromName(mob) }?.key ?: mob
        removeRareMobWaypoint(rareMobName(TextUtil.removeFormatting(player).trim().substringAfterLast(' '), short))
    }

    private fun removeRareMobWaypoint(name: String) {
        waypoints.removeIf { it.type == "rareMob" && it.name == name }
    }

    fun removeRareMobAndWorldWaypoints() {
        waypoints.removeIf { it.type == "rareMob" || it.type == "world" }
    }

    /** The spade spot while one is shown, else the next guess or burrow as the route plans it from the player. */
    fun nextTarget(): Waypoint? = SpadeGuessOptimizer.shownSpot()
        ?: BurrowRoute.first(Player.lastPosition, getAllGuessesAndBurrows().filter { !it.hidden })

    private fun rareMobName(player: String, mob: String) = "$player's $mob"

    /** A rare mob's waypoint, in place of the one of that name. */
    fun addRareMobWaypoint(name: String, x: Int, y: Int, z: Int) {
        removeRareMobWaypoint(name)
        addWaypoint(Waypoint(name, x, y, z, "rareMob", 0))
    }

    private fun onSharedSpot(player: String, x: Int, y: Int, z: Int, rest: String) {
        if (player == Player.name) return
        val mob = RARE_MOBS.entries.firstOrNull { rest.contains(it.key, ignoreCase = true) }
        if (mob != null) {
            if (RareMobs.receiveRareMob && mob.value in RareMobs.ReceiveMobs) addRareMobWaypoint(rareMobName(player, mob.key), x, y, z)
        } else {
            waypoints.removeIf { it.type == "world" && it.name == player }
            addWaypoint(Waypoint(player, x, y, z, "world", 0))
        }
    }

    private fun removeReachedGuesses() {
        val player = mc.player ?: return
        val at = SboVec(player.x, player.y, player.z)
        waypoints.removeIf {
            (it.type == "arrow" || it.type == "guess") && !it.preventInvalidRemoval &&
                at.distanceToIgnoringY(it.pos.add(0.5, 0.0, 0.5)) <= REACHED_DISTANCE
        }
    }

    // Warps

    /** The warps that may be used, with where they land. */
    fun allowedWarps(): List<WarpPoint> = namedWarps().map { it.second }

    private fun namedWarps(): List<Pair<String, WarpPoint>> =
        hubWarps.toList() + Warps.allowedWarps.map { it.lowercaseName to it.warpPoint }

    fun warpToGuess() {
        if (!World.isInHub()) return
        val target = nextTarget() ?: return Chat.chat("§6[SBO] §eNo guess or burrow to warp to.")
        warpTo(target.pos)
    }

    fun warpToRareMob() {
        if (!World.isInHub()) return
        val mob = waypoints.lastOrNull { it.type == "rareMob" } ?: return Chat.chat("§6[SBO] §eNo rare mob to warp to.")
        warpTo(mob.pos)
    }

    /** To the rare mob when one was shared, else to the guess. */
    fun warpBoth() {
        if (waypoints.any { it.type == "rareMob" }) warpToRareMob() else warpToGuess()
    }

    /** Sends the warp whose landing is nearest the target, when it lands nearer than the player stands. */
    private fun warpTo(target: SboVec) {
        val (name, warp) = namedWarps().minByOrNull { BurrowRoute.distance(it.second.pos, target) + it.second.extraBlocks } ?: return
        if (BurrowRoute.distance(warp.pos, target) + warp.extraBlocks >= BurrowRoute.distance(Player.lastPosition, target)) {
            return Chat.chat("§6[SBO] §eNo warp is closer than you are.")
        }
        Chat.command("warp $name")
    }

    // Drawing

    override fun collectSubmits(context: LevelRenderContext) {
        if (waypoints.isEmpty()) return
        val hideBurrows = SpadeGuessOptimizer.hidesBurrows()
        for (waypoint in waypoints) {
            if (waypoint.hidden) continue
            if (hideBurrows && waypoint.type in GUESS_AND_BURROW_TYPES && !SpadeGuessOptimizer.isNearChainEnd(waypoint)) continue
            val color = colorOf(waypoint)
            // With Avoid Dead Mob Hitbox, a burrow behind a mob shows only the faces that can be hit past it.
            val open = if (Burrows.avoidDeadMobHitbox && waypoint.type == "burrow") OpenBurrowFaces.find(BlockPos(waypoint.x, waypoint.y, waypoint.z)) else null
            if (open != null) open.forEach { RenderUtils3D.drawFace(context, it, color) } else RenderUtils3D.drawBlock(context, waypoint.pos, color)
            // A sub guess is a highlighted block; with Show Text On Sub Guess it is labelled "Possible".
            if (waypoint.name == "Sub Guess" && !Burrows.showTextOnSubGuess) continue
            // Show Chain Step: the step and the chain's length, like 3/10.
            val chainStep = if (Burrows.showChainStep && waypoint.step > 0) ChainTracker.stepAt(waypoint.pos) else null
            val label = if (waypoint.name == "Sub Guess") "Possible"
                else if (chainStep != null) "${waypoint.name} (${waypoint.step}/${chainStep.max})" else waypoint.name
            RenderUtils3D.drawLabel(context, center(waypoint).add(0.0, 1.0, 0.0).toVec3(), Component.literal(label))
        }
        val next = nextTarget() ?: return
        val player = mc.player ?: return
        RenderUtils3D.drawLine(context, player.eyePosition, center(next).toVec3(), colorOf(next))
    }

    private fun center(waypoint: Waypoint) = waypoint.pos.add(0.5, 0.5, 0.5)

    private fun SboVec.toVec3() = Vec3(x, y, z)

    private fun colorOf(waypoint: Waypoint): Int = when {
        waypoint.type == "spadeSpot" -> Burrows.SpadeGuessOptimizerColor
        Burrows.highlightChainEnds && ChainTracker.isChainEnd(waypoint.pos, waypoint.type) -> Burrows.ChainEndColor
        waypoint.type == "burrow" -> when (waypoint.name) { "Mob" -> 0xFF5555; "Treasure" -> 0xFFAA00; else -> 0x55FF55 }
        waypoint.type == "rareMob" -> 0xFF55FF
        else -> 0xFFFFFF
    } or 0xFF000000.toInt()
}
