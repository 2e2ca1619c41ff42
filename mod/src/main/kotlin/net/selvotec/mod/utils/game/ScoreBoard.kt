package net.selvotec.mod.utils.game

import net.minecraft.world.scores.DisplaySlot
import net.selvotec.mod.SBOKotlin.mc
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent

/**
 * The sidebar as the server sends it: its title and lines (each line is a team's prefix and suffix around
 * the score holder, highest score on top). Read again once the scoreboard packets have marked it dirty.
 */
object ScoreBoard {
    @Volatile
    private var dirty = true
    @Volatile
    private var linesDirty = true
    private var title = ""
    private var lines: List<String> = emptyList()

    /** The objective changed: title and lines are read again. */
    fun markDirty() {
        dirty = true
        linesDirty = true
    }

    fun markLinesDirty() {
        linesDirty = true
    }

    /** The sidebar title without formatting, "" when none is shown. */
    fun getTitle(): String {
        if (dirty) {
            dirty = false
            val objective = mc.level?.scoreboard?.getDisplayObjective(DisplaySlot.SIDEBAR)
            title = objective?.let { TextUtil.removeFormatting(it.displayName.string).trim() }.orEmpty()
        }
        return title
    }

    /** The sidebar lines from the top, without formatting. */
    fun getLines(): List<String> {
        if (linesDirty) {
            linesDirty = false
            val board = mc.level?.scoreboard
            val objective = board?.getDisplayObjective(DisplaySlot.SIDEBAR)
            lines = if (board == null || objective == null) emptyList() else board.listPlayerScores(objective)
                .sortedByDescending { it.value }
                .map { entry ->
                    val team = board.getPlayersTeam(entry.owner)
                    val text = (team?.playerPrefix?.string ?: "") + entry.owner + (team?.playerSuffix?.string ?: "")
                    TextUtil.removeFormatting(text).trim()
                }
        }
        return lines
    }
}

object ScoreBoard_SboEventRegister {
    fun register() {
        // A new level brings a new scoreboard.
        SBOEvent.on(WorldChangeEvent::class) { ScoreBoard.markDirty() }
    }
}
