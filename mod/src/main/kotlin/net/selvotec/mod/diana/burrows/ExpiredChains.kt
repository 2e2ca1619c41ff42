/*
 * Keeps a persisted list of burrow chain targets in which all targets from one arrow guess share a
 * timestamp, and that timestamp identifies the chain. Arrow guesses append targets, digging
 * removes the nearest matching chain, and take consumes a chain only once it is older than 30
 * minutes. Every write goes through save.
 */
package net.selvotec.mod.diana.burrows

import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.sbo.ChainTarget
import net.selvotec.mod.utils.math.SboVec
import net.selvotec.mod.utils.time.TimeUtil
import java.util.concurrent.TimeUnit

object ExpiredChains {
    private val EXPIRE_MS = TimeUnit.MINUTES.toMillis(30)
    private const val MATCH_DISTANCE = 10.0

    private const val MAX_TARGETS = 100
    private const val MAX_CHAINS = 7

    fun onArrowGuess(candidates: List<SboVec>, step: Int, max: Int) {
        val now = TimeUtil.currentTimeMillis()
        // Coordinates are truncated to Int, and every candidate gets the same now, so together
        // they form one chain.
        val added = candidates.map { ChainTarget(it.x.toInt(), it.y.toInt(), it.z.toInt(), step, max, now) }
        // Old chains are pruned before the cap, so takeLast only drops the earliest appended
        // targets.
        save(withoutOldOnes(DataManager.sboData.chainTargets + added, now).takeLast(MAX_TARGETS))
    }

    fun onBurrowDug(step: Int, max: Int, pos: SboVec) {
        save(withoutDug(DataManager.sboData.chainTargets, step, max, pos))
    }

    fun take(pos: SboVec): Boolean {
        val targets = DataManager.sboData.chainTargets
        val time = expiredAt(targets, pos, TimeUtil.currentTimeMillis()) ?: return false
        save(targets.filter { it.time != time })
        return true
    }

    /** The chains whose targets are kept past 30 minutes: each arrow's targets share a time. */
    fun expired(): Int {
        val now = TimeUtil.currentTimeMillis()
        return DataManager.sboData.chainTargets.filter { now - it.time > EXPIRE_MS }.distinctBy { it.time }.size
    }

    internal fun withoutDug(targets: List<ChainTarget>, step: Int, max: Int, pos: SboVec): List<ChainTarget> {
        // The closest target with the same step and max selects which chain to remove.
        val dug = targets.filter { it.step == step && it.max == max }
            .minByOrNull { it.pos().distanceTo(pos) }
            ?: return targets
        // A dig more than 10 blocks from every candidate leaves the list unchanged, so save does
        // not write.
        if (dug.pos().distanceTo(pos) > MATCH_DISTANCE) return targets
        return targets.filter { it.time != dug.time }
    }

    // Expired targets are only dropped once enough distinct chains are still running.
    internal fun withoutOldOnes(targets: List<ChainTarget>, now: Long): List<ChainTarget> {
        val running = targets.filter { now - it.time <= EXPIRE_MS }
        // With 6 running chains and 3 expired ones, all 9 chains are kept, and only a 7th running
        // chain drops the expired ones.
        return if (running.distinctBy { it.time }.size >= MAX_CHAINS) running else targets
    }

    internal fun expiredAt(targets: List<ChainTarget>, pos: SboVec, now: Long): Long? {
        // findLast picks the most recently appended target at exactly this position, because
        // positions can repeat across chains.
        val target = targets.findLast { it.pos() == pos } ?: return null
        // A target within 30 minutes gives null, so take returns false and leaves it stored.
        return target.time.takeIf { now - it > EXPIRE_MS }
    }

    private fun save(targets: List<ChainTarget>) {
        // Skips persisting when the new list equals the stored one.
        if (targets == DataManager.sboData.chainTargets) return
        DataManager.sboData.chainTargets = targets
        DataManager.sboData.save()
    }
}
