package net.selvotec.mod.guis

/**
 * Compares [AchievementsGui.Entry] values by achievement id.
 */
class AchievementIdComparator : Comparator<AchievementsGui.Entry> {
    override fun compare(a: AchievementsGui.Entry, b: AchievementsGui.Entry): Int =
        compareValues(a.achievement.id, b.achievement.id)
}
