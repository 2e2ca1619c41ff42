/*
 * Parses version text into three numbers and a list of dot-separated pre-release identifiers, and
 * orders versions by them. The numbers compare first, then a release ranks above its pre-releases,
 * then identifiers compare one by one. parse returns null for text that does not match.
 */
package net.selvotec.mod.config

/** A mod version such as "0.8.1-beta.2", ordered as semantic versions are. */
class ModVersion private constructor(
    private val numbers: List<Int>,
    private val pre: List<String>,
) : Comparable<ModVersion> {
    /** Before every version of this release line (major.minor), pre-releases included. */
    val lineStart: ModVersion get() = ModVersion(listOf(numbers[0], numbers[1], 0), listOf("0"))

    override fun compareTo(other: ModVersion): Int {
        for (i in 0 until 3) numbers[i].compareTo(other.numbers[i]).let { if (it != 0) return it }
        // A release comes after its pre-releases.
        if (pre.isEmpty() || other.pre.isEmpty()) return other.pre.size.compareTo(pre.size).let { if (pre.isEmpty() == other.pre.isEmpty()) 0 else it }
        // Numeric identifiers compare as numbers and rank below text ones, so beta.2 < beta.10 and
        // 1 < alpha.
        for (i in 0 until minOf(pre.size, other.pre.size)) {
            val a = pre[i].toIntOrNull()
            val b = other.pre[i].toIntOrNull()
            val c = when {
                a != null && b != null -> a.compareTo(b)
                a != null -> -1
                b != null -> 1
                else -> pre[i].compareTo(other.pre[i])
            }
            if (c != 0) return c
        }
        // If every shared identifier ties, the longer list is later: 1.0.0-beta < 1.0.0-beta.1.
        return pre.size.compareTo(other.pre.size)
    }

    override fun equals(other: Any?) = other is ModVersion && compareTo(other) == 0
    override fun hashCode() = numbers.hashCode() * 31 + pre.hashCode()
    override fun toString() = numbers.joinToString(".") + if (pre.isEmpty()) "" else "-" + pre.joinToString(".")

    companion object {
        // Allows a leading v and makes the patch optional (0 when absent); text after '+' is
        // ignored, so "v0.8-rc.1+abc" gives 0.8.0-rc.1.
        private val FORMAT = Regex("^v?(\\d+)\\.(\\d+)(?:\\.(\\d+))?(?:-([0-9A-Za-z.-]+))?(?:\\+.*)?$")

        /** Null for text that is not a version. */
        fun parse(text: String?): ModVersion? {
            val match = FORMAT.matchEntire(text?.trim() ?: return null) ?: return null
            val (major, minor, patch, pre) = match.destructured
            return ModVersion(listOf(major.toInt(), minor.toInt(), patch.toIntOrNull() ?: 0), if (pre.isEmpty()) emptyList() else pre.split('.'))
        }
    }
}
