package net.selvotec.mod.utils.game

import net.selvotec.mod.utils.time.TimeUtil

/** The SkyBlock mayor: the year the one in office was elected. */
object Mayor {
    /** SkyBlock year 1 began at this Unix time; a year is 372 days of 20 minutes. */
    private const val YEAR_ONE_MS = 1_560_275_700_000L
    private const val DAY_MS = 20 * 60 * 1000L
    private const val YEAR_MS = 372 * DAY_MS
    /** The election closes on Late Spring 27th, the 89th day of the year. */
    private const val ELECTION_DAY = 2 * 31 + 26

    /** The year the mayor in office was elected in. */
    val mayorElectedYear: Int get() {
        val since = TimeUtil.currentTimeMillis() - YEAR_ONE_MS
        val year = (since / YEAR_MS).toInt() + 1
        val day = (since % YEAR_MS / DAY_MS).toInt()
        return if (day >= ELECTION_DAY) year else year - 1
    }
}
