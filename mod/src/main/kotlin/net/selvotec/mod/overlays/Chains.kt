package net.selvotec.mod.overlays

import net.minecraft.ChatFormatting
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.mod.diana.burrows.ChainTracker
import net.selvotec.mod.diana.burrows.ExpiredChains
import net.selvotec.mod.settings.categories.Burrows
import net.selvotec.mod.settings.categories.Trackers.TrackerLook
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.overlay.OverlayTextLine
import net.selvotec.mod.utils.waypoint.WaypointManager

/**
 * Ongoing Chains Display: the Start burrows shown (pending starts) and how many chains run; without
 * Simple Chains Overlay Mode also each chain's next step, the expired chains and the last dig.
 */
object Chains : DianaOverlay<Chains.View>(
    "ChainsOverlay", TrackerLook.CHAINS, { Burrows.ongoingChainsDisplay }, 200f, 60f,
    exampleLines = listOf(OverlayTextLine("§e§lChains"), OverlayTextLine("§7Active§7: §b2")),
) {
    /** [steps]: each running chain's next step, like 3/10. */
    data class View(val pending: Int, val active: Int, val steps: List<String>, val expired: Int, val lastStep: String, val simple: Boolean)

    private var lastStep = "-"

    fun init() {
        initOverlays()
        // Start burrows come and go with their particles, and steps expire: the display follows.
        Register.onTick(20) { if (Burrows.ongoingChainsDisplay) updateLines() }
    }

    fun onBurrowDug(current: Int, max: Int) {
        lastStep = "$current/$max"
        updateLines()
    }

    fun onArrowGuess() = updateLines()

    override fun view() = View(
        WaypointManager.getWaypointsOfType("burrow").count { it.name == "Start" }, ChainTracker.activeChains(),
        ChainTracker.chains().map { "${it.step}/${it.max}" }, ExpiredChains.expired(), lastStep, Burrows.simpleChainsOverlayMode,
    )

    private fun rows(view: View) = listOf(
        Row(null, "Pending Start", ChatFormatting.GRAY, "${view.pending}"),
        Row(null, "Active", ChatFormatting.GRAY, "${view.active}"),
    ) + if (view.simple) emptyList() else (view.steps.mapIndexed { i, step -> Row(null, "Chain ${i + 1}", ChatFormatting.GRAY, step) } + listOf(
        Row(null, "Expired", ChatFormatting.GRAY, "${view.expired}"),
        Row(null, "Last dig", ChatFormatting.GRAY, view.lastStep),
    ))

    override fun generateLines(): List<OverlayTextLine> =
        listOf(OverlayTextLine("§e§lChains")) + rows(view()).map { legacyRow(it) {} }

    override fun NodeBuilder.content(view: View) = tracker("chains") {
        head("Chains")
        rows(view).forEach { row(it) }
    }
}
