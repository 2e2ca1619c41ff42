package net.selvotec.mod.diana.burrows

import java.util.concurrent.TimeUnit

import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.sbo.ChainTarget
import net.selvotec.mod.utils.math.SboVec
import net.selvotec.mod.utils.time.TimeUtil

object ExpiredChains {

    private val EXPIRE_MS = TimeUnit.MINUTES.toMillis(30)
    private const val MATCH_DISTANCE = 10.0
    private const val MAX_TARGETS = 100
    private const val MAX_CHAINS = 7

    // Remember the arrow's candidates as targets for the next step of the chain
    fun onArrowGuess(candidates: List<SboVec>, step: Int, max: Int) {
        val now = TimeUtil.currentTimeMillis()
        // All candidates of one arrow share the same time, which serves as their chain key;
        // coordinates are truncated to whole blocks.
        val targets = candidates.map { ChainTarget(it.x.toInt(), it.y.toInt(), it.z.toInt(), step, max, now) }
        save(withoutOldOnes(DataManager.sboData.chainTargets + targets, now).takeLast(MAX_TARGETS))
    }

    // Forget the targets of the chain this dig belongs to
    fun onBurrowDug(step: Int, max: Int, pos: SboVec) {
        save(withoutDug(DataManager.sboData.chainTargets, step, max, pos))
    }

    // Returns true when the position is a target of an expired chain, which is then forgotten
    fun take(pos: SboVec): Boolean {
        val targets = DataManager.sboData.chainTargets
        val expired = expiredAt(targets, pos, TimeUtil.currentTimeMillis()) ?: return false
        // Removes every target sharing the matched time, so the whole chain goes.
        save(targets.filter { it.time != expired })
        return true
    }

    internal fun withoutDug(targets: List<ChainTarget>, step: Int, max: Int, pos: SboVec): List<ChainTarget> {
        val dug = targets.filter { it.step == step && it.max == max }
            .minByOrNull { it.pos().distanceTo(pos) } ?: return targets
        // Only the nearest target of the same step within MATCH_DISTANCE counts; then all
        // candidates of that arrow go, e.g. three candidates for step 2 of 4 saved at one time.
        if (dug.pos().distanceTo(pos) > MATCH_DISTANCE) return targets
        return targets.filter { it.time != dug.time }
    }

    internal fun withoutOldOnes(targets: List<ChainTarget>, now: Long): List<ChainTarget> {
        val live = targets.filter { now - it.time <= EXPIRE_MS }
        // With 6 live chain times everything stays, expired entries included; at 7 the expired
        // ones are dropped.
        return if (live.map { it.time }.distinct().size >= MAX_CHAINS) live else targets
    }

    // The last saved chain wins on a position collision
    internal fun expiredAt(targets: List<ChainTarget>, pos: SboVec, now: Long): Long? {
        // The position must match exactly.
        val target = targets.findLast { it.pos() == pos } ?: return null
        val time = target.time
        return time.takeIf { now - it > EXPIRE_MS }
    }

    private fun save(targets: List<ChainTarget>) {
        // Skips the write when nothing changed.
        if (targets == DataManager.sboData.chainTargets) return
        DataManager.sboData.chainTargets = targets
        DataManager.sboData.save()
    }
}
