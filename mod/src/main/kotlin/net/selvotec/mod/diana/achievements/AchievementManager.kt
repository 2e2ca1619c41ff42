package net.selvotec.mod.diana.achievements

import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager

/** The SBO achievements the player unlocked, by id, kept in SboData. */
object AchievementManager {
    fun isUnlocked(id: Int): Boolean = id in DataManager.sboData.achievements

    /** Unlocks it once: saved and told in chat. */
    fun unlockAchievement(id: Int) {
        if (!DataManager.sboData.achievements.add(id)) return
        DataManager.sboData.save()
        Chat.chat("§6[SBO] §aAchievement unlocked: §e#$id")
    }

    /** Keeps the highest magic find a drop came with. */
    fun trackMagicFind(mf: Int) {
        if (mf <= DataManager.sboData.highestDropMagicFind) return
        DataManager.sboData.highestDropMagicFind = mf
        DataManager.sboData.save()
    }
}
