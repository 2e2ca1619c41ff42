package net.selvotec.mod.utils.time

object TimeUtil {
    fun currentTimeMillis(): Long = System.currentTimeMillis()

    /** 3723000 ms is "1h 2m 3s"; short leaves out the zero parts and shows tenths under a minute ("3.5s"). */
    fun formatTime(ms: Long, short: Boolean = false): String {
        val totalSeconds = ms / 1000
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        if (short) {
            if (ms < 60_000) return "%.1fs".format(java.util.Locale.ROOT, ms / 1000.0)
            return listOfNotNull(
                "${hours}h".takeIf { hours > 0 },
                "${minutes}m".takeIf { minutes > 0 },
                "${seconds}s".takeIf { seconds > 0 }
            ).joinToString(" ")
        }
        return if (hours > 0) "${hours}h ${minutes}m ${seconds}s" else if (minutes > 0) "${minutes}m ${seconds}s" else "${seconds}s"
    }
}
