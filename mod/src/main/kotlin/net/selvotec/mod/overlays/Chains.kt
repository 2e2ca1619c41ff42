package net.selvotec.mod.overlays

import net.minecraft.ChatFormatting
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.mod.diana.burrows.ChainTracker
import net.selvotec.mod.settings.categories.Burrows
import net.selvotec.mod.settings.categories.Trackers.TrackerLook
import net.selvotec.mod.utils.overlay.OverlayTextLine

/** Ongoing Chains Display: how many burrow chains run, and the step of the last dig. */
object Chains : DianaOverlay<Chains.View>(
    "ChainsOverlay", TrackerLook.CHAINS, { Burrows.ongoingChainsDisplay }, 200f, 60f,
    exampleLines = listOf(OverlayTextLine("§e§lChains"), OverlayTextLine("§7Active§7: §b2")),
) {
    data class View(val active: Int, val lastStep: String)

    private var lastStep = "-"

    fun init() = initOverlays()

    fun onBurrowDug(current: Int, max: Int) {
        lastStep = "$current/$max"
        updateLines()
    }

    fun onArrowGuess() = updateLines()

    override fun view() = View(ChainTracker.activeChains(), lastStep)

    private fun rows(view: View) = listOf(
        Row(null, "Active", ChatFormatting.GRAY, "${view.active}"),
        Row(null, "Last dig", ChatFormatting.GRAY, view.lastStep),
    )

    override fun generateLines(): List<OverlayTextLine> =
        listOf(OverlayTextLine("§e§lChains")) + rows(view()).map { legacyRow(it) {} }

    override fun NodeBuilder.content(view: View) = tracker("chains") {
        head("Chains")
        rows(view).forEach { row(it) }
    }
}
