package net.selvotec.mod.utils.game

import net.selvotec.mod.SBOKotlin.mc
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent

/** The tab list as the server sends it, read again once the tab list packets have marked it dirty. */
object TabList {
    @Volatile
    private var dirty = true
    private var lines: List<String> = emptyList()

    fun markDirty() {
        dirty = true
    }

    /** The shown names of the listed players, without formatting. */
    fun getLines(): List<String> {
        if (dirty) {
            dirty = false
            lines = mc.connection?.listedOnlinePlayers.orEmpty()
                .map { TextUtil.removeFormatting(it.tabListDisplayName?.string ?: it.name).trim() }
        }
        return lines
    }
}

object TabList_SboEventRegister {
    fun register() {
        SBOEvent.on(WorldChangeEvent::class) { TabList.markDirty() }
    }
}
