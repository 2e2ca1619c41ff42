/*
 * Tracks burrow chains in memory. Each dig either continues the chain whose pending step with the
 * same number lies nearest, or takes a new chain id. Each dig is also held for five seconds, so
 * that an arrow guess fired within 8 blocks of it becomes that chain's next step. A spade guess
 * adds a one-position next step for the last dig, and a matching arrow guess later replaces it.
 * Ticks prune steps that are over 30 minutes old or have no waypoint within 10 blocks, and arrow
 * steps and digs are also passed to ExpiredChains.
 */
package net.selvotec.mod.diana.burrows

import net.selvotec.mod.overlays.Chains

import java.util.concurrent.TimeUnit

import net.selvotec.mod.utils.events.impl.game.TickEvent
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent
import net.selvotec.mod.utils.math.SboVec
import net.selvotec.mod.utils.waypoint.WaypointManager

object ChainTracker {

    private const val MATCH_DISTANCE = 10.0
    private const val ARROW_ORIGIN_DISTANCE = 8.0
    private val LINK_NANOS = TimeUnit.SECONDS.toNanos(5)
    private val EXPIRE_NANOS = TimeUnit.MINUTES.toNanos(30)
    private const val PRUNE_TICKS = 20

    /**
     * Pending steps, where several can share a chain id; once a dig resolves to a chain, every
     * step of that chain is removed.
     */
    private val steps = mutableListOf<Step>()
    private var lastDigStep = 0
    private var lastDigMax = 0
    private var lastDigChain = 0
    private var nextChain = 0
    private var spadeStep: Step? = null
    private val digsWaitingForArrow = mutableListOf<Dig>()
    private var ticks = 0

    fun onBurrowDug(current: Int, max: Int, pos: SboVec?) {
        if (current > 1 && pos != null) ExpiredChains.onBurrowDug(current, max, pos)
        val now = System.nanoTime()
        // A dig that continues a known chain joins the chain of the nearest matching step
        val chain = if (current > 1 && pos != null) {
            // No distance limit applies here: any pending step with the same step and max matches,
            // so a dig of 2/4 takes the id of whichever 2/4 step lies closest, however far away it
            // is.
            steps.filter { it.step == current && it.max == max }
                .minByOrNull { it.distanceTo(pos) }?.chain
        } else null
        val resolved = chain ?: nextChain.also { nextChain++ }
        steps.removeAll { it.chain == resolved } // a fresh dig supersedes anything older of its chain
        lastDigStep = current
        lastDigMax = max
        lastDigChain = resolved
        spadeStep = null
        digsWaitingForArrow.removeAll { now - it.time > LINK_NANOS }
        // The final dig of a chain waits for no arrow, since there is no next step to guess.
        if (pos != null && current < max) digsWaitingForArrow.add(Dig(pos, current, max, resolved, now))
        Chains.onBurrowDug(current, max)
    }

    /** The chains with a step still waiting to be dug. */
    fun activeChains(): Int = steps.map { it.chain }.distinct().size

    /** Each chain with a step still waiting to be dug: its furthest step. */
    fun chains(): List<Step> = steps.groupBy { it.chain }.values.map { chain -> chain.maxBy { it.step } }

    fun onArrowGuess(origin: SboVec, candidates: List<SboVec>) {
        Chains.onArrowGuess()
        if (candidates.isEmpty()) return
        val now = System.nanoTime()
        digsWaitingForArrow.removeAll { now - it.time > LINK_NANOS }
        val dig = digsWaitingForArrow
            .filter { it.pos.distanceTo(origin) <= ARROW_ORIGIN_DISTANCE }
            .minByOrNull { it.pos.distanceTo(origin) } ?: return
        digsWaitingForArrow.remove(dig)
        spadeStep?.let { spade ->
            if (candidates.any { it.distanceTo(spade.positions[0]) <= MATCH_DISTANCE }) {
                steps.remove(spade)
                spadeStep = null
            }
        }
        add(candidates, dig.step + 1, dig.max, dig.chain)
        ExpiredChains.onArrowGuess(candidates, dig.step + 1, dig.max)
    }

    fun onSpadeGuess(pos: SboVec) {
        if (lastDigStep == 0 || lastDigStep >= lastDigMax) return
        spadeStep?.let { steps.remove(it) }
        spadeStep = null
        // A guess within 10 blocks of an existing step adds nothing, so a spade guess never
        // duplicates an arrow step.
        if (nearest(pos) != null) return
        spadeStep = add(listOf(pos), lastDigStep + 1, lastDigMax, lastDigChain)
    }

    fun onWorldChange(event: WorldChangeEvent) {
        lastDigStep = 0
        spadeStep = null
    }

    // Every PRUNE_TICKS ticks: drop steps that expired or have no waypoint near them anymore
    fun onTick(event: TickEvent) {
        if (steps.isEmpty()) return
        // The counter only advances while steps exist, so pruning runs on every 20th tick that has
        // steps.
        ticks++
        if (ticks % PRUNE_TICKS != 0) return
        val now = System.nanoTime()
        val live = WaypointManager.getAllGuessesAndBurrows()
        steps.removeAll { now - it.time > EXPIRE_NANOS || live.none { w -> it.distanceTo(w.pos) <= MATCH_DISTANCE } }
        spadeStep?.let { if (it !in steps) spadeStep = null }
    }

    fun isChainEnd(pos: SboVec, type: String): Boolean {
        val step = nearest(pos) ?: return false
        if (!step.isChainEnd) return false
        if (type != "burrow") return true
        // For burrows, only the one nearest to this step counts as its end
        val distance = step.distanceTo(pos)
        // Example: if this step lies 3 blocks from pos but another burrow lies 2 blocks from the
        // step, pos is not the end.
        return WaypointManager.getWaypointsOfType("burrow").none { step.distanceTo(it.pos) < distance }
    }

    fun stepAt(pos: SboVec): Step? = nearest(pos)

    fun clear() {
        steps.clear()
        lastDigStep = 0
        lastDigMax = 0
        spadeStep = null
        digsWaitingForArrow.clear()
    }

    private fun add(positions: List<SboVec>, step: Int, max: Int, chain: Int): Step {
        val entry = Step(positions, step, max, chain, System.nanoTime())
        steps.add(entry)
        return entry
    }

    private fun nearest(pos: SboVec): Step? {
        var best: Step? = null
        var bestDistance = MATCH_DISTANCE
        for (step in steps) {
            for (p in step.positions) {
                val d = p.distanceTo(pos)
                // Starting at MATCH_DISTANCE limits matches to 10 blocks, and the <= comparison
                // lets a later position win a tie.
                if (d <= bestDistance) { bestDistance = d; best = step }
            }
        }
        return best
    }

    private class Dig(val pos: SboVec, val step: Int, val max: Int, val chain: Int, val time: Long)

    class Step(val positions: List<SboVec>, val step: Int, val max: Int, val chain: Int, val time: Long) {
        val isChainEnd get() = step == max
        /**
         * positions is never empty as built here, because arrow steps require non-empty candidates
         * and spade steps hold exactly one position.
         */
        fun distanceTo(pos: SboVec) = positions.minOf { it.distanceTo(pos) }
    }

}
