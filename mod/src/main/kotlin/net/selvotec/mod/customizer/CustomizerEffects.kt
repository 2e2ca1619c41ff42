package net.selvotec.mod.customizer

import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin
import net.minecraft.network.chat.FontDescription
import net.minecraft.network.chat.Style
import net.minecraft.resources.Identifier

object CustomizerEffects {

    /**
     * Captured once when the object initializes, so `animationTimeMillis` counts up from zero and
     * is never negative.
     */
    private val animationStartNanos = System.nanoTime()

    internal fun animationTimeMillis(): Long =
        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - animationStartNanos)

    private const val WAVE_MS = 3000L
    private const val PULSE_MS = 2000L
    private const val CHROMA_MS = 4000L
    private const val CHROMA_SPREAD = 0.6f
    private const val PULSE_WHITE = 0.6f
    private const val SHINE_MS = 3000L
    private const val SHINE_REST = 2.5f
    private const val SHINE_WIDTH = 0.25f
    private const val SHINE_STRENGTH = 0.75f
    private const val FLASH_MS = 1000L
    private const val SPARKLE_MS = 150L
    private const val SPARKLE_ONE_IN = 7
    private const val WAVY_MS = 1500L
    private const val WAVY_STEP = 0.12f
    private const val BOUNCE_MS = 2200L
    private const val BOUNCE_REST = 4
    private const val SHAKE_MS = 90L
    private const val GLITCH_MS = 80L
    private const val GLITCH_SPREAD = 1

    /**
     * Index 0..2 holds the fonts for drops 1..3, so `depth` results map directly onto this list.
     */
    private val SHIFT_FONTS: List<FontDescription.Resource> =
        (1..3).map { FontDescription.Resource(Identifier.fromNamespaceAndPath("sbo", "shift$it")) }

    /**
     * Returns 0 when the style's font is none of the shift fonts, because `indexOf` gives -1;
     * otherwise it returns 1..3.
     */
    fun dropOf(style: Style): Int = SHIFT_FONTS.indexOf(style.font) + 1

    private const val MOVING_SYMBOLS =
        "✿❀☁❤♥★☆✦✧⚡☀☾♪♫❄☘♛♚⚔☠✪✔✌☕⚓✈∞☯♣♠♦☂"

    // Chained segments that touch share one color range spanning the whole chain.
    fun paints(segments: List<Segment>, touching: (first: Segment, second: Segment) -> Boolean): List<Paint> {
        // Each entry holds the index of the first segment in its run, so a run is always
        // contiguous. For example, if segments 1 and 2 chain and touch, the array is [0,1,1].
        val group = IntArray(segments.size)
        for (index in segments.indices) {
            val continues = index > 0 &&
                segments[index].color.chain == true &&
                touching(segments[index - 1], segments[index])
            group[index] = if (continues) group[index - 1] else index
        }
        return segments.indices.map { index ->
            val members = segments.indices.filter { group[it] == group[index] }
            val own = segments[index]
            Paint(
                color = own.color,
                part = own.part,
                motion = own.color.motion,
                range = segments[members.first()].range.first..segments[members.last()].range.last,
            )
        }
    }

    fun moves(color: PartColor, part: String): Boolean =
        colorMoves(color, part) || !isStill(color.motion)

    /**
     * Outside "head", the motion is ignored and only color animation counts.
     */
    internal fun movesAt(color: PartColor, part: String, place: String): Boolean =
        if (place == "head") moves(color, part) else colorMoves(color, part)

    internal fun changesAt(color: PartColor, part: String, place: String, colors: Boolean): Boolean =
        (colors && colorMoves(color, part)) || (place == "head" && !isStill(color.motion))

    /**
     * A wave with no `to` color has a single stop and renders a constant color. Any effect name
     * other than "wave" and "static" counts as moving.
     */
    private fun colorMoves(color: PartColor, part: String): Boolean =
        when (color.effectOf(part)) {
            "wave" -> color.to != null
            "static" -> false
            else -> true
        }

    internal fun isStill(motion: String?): Boolean = motion == null || motion == "none"

    fun colorAt(color: PartColor, part: String, i: Int, length: Int, animate: Boolean, now: Long = animationTimeMillis()): Int =
        Palette(color, color.effectOf(part)).at(i, length, animate, now)

    class Segment(val part: String, val color: PartColor, val range: IntRange)

    class Paint(
        val color: PartColor,
        val part: String,
        private val motion: String?,
        val range: IntRange,
    ) {
        // The length of the shared chain range, not of this segment, so gradients and motions run
        // across the whole chain.
        private val length = range.last - range.first + 1
        private val effect = color.effectOf(part)
        private val palette = Palette(color, effect)
        // Palettes keyed by an alternate start color, created on first use and reused on later
        // frames.
        private var overrides: MutableMap<String, Palette>? = null

        fun at(i: Int, animate: Boolean, now: Long): Int =
            palette.at(i - range.first, length, animate, now)

        fun at(i: Int, hex: String, animate: Boolean, now: Long): Int =
            if (animate && colorMoves(color, part)) {
                // A wave always follows this paint's own palette and ignores `hex`. When the color
                // is still or animation is off, the caller's hex is used unchanged.
                if (effect == "wave") at(i, animate, now)
                else (overrides ?: HashMap<String, Palette>().also { overrides = it })
                    .getOrPut(hex) { Palette(color, effect, hex) }
                    .at(i - range.first, length, animate, now)
            } else parseHex(hex)

        fun moved(style: Style, i: Int, c: Char, animate: Boolean, now: Long): Style =
            CustomizerEffects.moved(style, motion, i - range.first, length, c, animate, now)

        fun dropAt(i: Int, now: Long): Int = CustomizerEffects.dropAt(motion, i - range.first, length, now)
        fun glitchAt(i: Int, now: Long): Boolean = CustomizerEffects.glitchAt(motion, i - range.first, length, now)
    }

    internal fun moved(style: Style, motion: String?, i: Int, length: Int, c: Char, animate: Boolean, now: Long): Style {
        // Only printable ASCII and the listed symbols move; any other character keeps its style.
        if (!animate || isStill(motion) || c !in ' '..'~' && c !in MOVING_SYMBOLS) return style
        // A glitch takes precedence over a drop for the same character.
        if (glitchAt(motion, i, length, now)) return style.withObfuscated(true)
        val drop = dropAt(motion, i, length, now)
        return if (drop > 0) style.withFont(SHIFT_FONTS[drop - 1]) else style
    }

    fun dropAt(motion: String?, i: Int, length: Int, now: Long): Int =
        when (motion) {
            "bounce" -> phase(now, BOUNCE_MS)
                .times(length + BOUNCE_REST).minus(i)
                .let { hop -> if (hop !in 0f..1f) 0 else depth(sin(hop * PI.toFloat())) }
            "wavy" -> depth(swing(phase(now, WAVY_MS) - i * WAVY_STEP))
            "shake" -> if (noise(i, now / SHAKE_MS) % 3 == 0) 1 else 0
            else -> 0
        }

    private fun swing(turns: Float): Float = (1f - cos(turns * 2f * PI.toFloat())) / 2f
    /**
     * Clamps to 0..1 and scales to the font count, so 0.4 becomes round(1.2), which is 1.
     */
    private fun depth(t: Float): Int = round(t.coerceIn(0f, 1f) * SHIFT_FONTS.size).toInt()

    fun glitchAt(motion: String?, i: Int, length: Int, now: Long): Boolean =
        motion == "glitch" && noise(i, now / GLITCH_MS) % (length * GLITCH_SPREAD).coerceAtLeast(1) == 0

    // Deterministic non-negative hash of a character index and a time slot.
    private fun noise(i: Int, slot: Long): Int {
        // Long multiplication wraps silently. The final mask clears the sign bit so callers can
        // use % safely.
        var h = slot * 0x9E3779B97F4A7C15uL.toLong() + i * 0xBF58476D1CE4E5B9uL.toLong()
        h = (h xor (h ushr 31)) * 0x94D049BB133111EBuL.toLong()
        return ((h xor (h ushr 29)) and 0x7FFFFFFF).toInt()
    }

    /**
     * The fraction of the current period in 0..1. The period must be positive, and every caller
     * passes at least one base period.
     */
    private fun phase(now: Long, periodMs: Long): Float = (now % periodMs).toFloat() / periodMs

    /**
     * HSV to RGB at full saturation and value. For example, h=0 gives channel values 255, 0 and 0,
     * which is 0xFF0000.
     */
    private fun hue(h: Float): Int {
        val x = h * 6f
        return (channel(x, 5f) shl 16) or (channel(x, 3f) shl 8) or channel(x, 1f)
    }

    private fun channel(x: Float, offset: Float): Int {
        val k = (offset + x) % 6f
        return ((1f - maxOf(0f, minOf(k, 4f - k, 1f))) * 255).toInt()
    }

    private fun along(stops: IntArray, t: Float): Int {
        if (stops.size == 1) return stops[0]
        val x = t.coerceIn(0f, 1f) * (stops.size - 1)
        // The index is capped so t=1 lands on the last stop with a fraction of 1. For example,
        // three stops at t=0.75 give x=1.5 and a halfway blend of stops 1 and 2.
        val k = x.toInt().coerceAtMost(stops.size - 2)
        return mix(stops[k], stops[k + 1], x - k)
    }

    /**
     * Blends each 8-bit channel linearly and truncates the result. Any bits above the low 24 are
     * dropped.
     */
    private fun mix(a: Int, b: Int, t: Float): Int {
        fun ch(shift: Int) = ((a shr shift) and 0xFF) * (1f - t) + ((b shr shift) and 0xFF) * t
        return (ch(16).toInt() shl 16) or (ch(8).toInt() shl 8) or ch(0).toInt()
    }

    /**
     * `first` lets a Paint override only the start color, while the mid and `to` stops stay
     * shared.
     */
    private class Palette(color: PartColor, private val effect: String, first: String = color.color) {
        private val from = parseHex(first)
        private val stops = if (color.to == null) intArrayOf(from) else buildList {
            add(from)
            (color.mid ?: emptyList()).forEach { add(parseHex(it)) }
            color.to?.let { add(parseHex(it)) }
        }.toIntArray()
        private val path = if (stops.size > 1 && (effect == "wave" || effect == "pulse")) {
            // The path returns to the start color so a looping wave or pulse wraps without a jump.
            // Two stops give [a,b,a], and three give [a,b,c,c,b,a,a].
            if (stops.size > 2) stops + stops.reversedArray() + from else stops + from
        } else {
            stops
        }
        /**
         * The period multiplier grows with the path length: 1 for two stops and 3 for three.
         */
        private val steps = (path.size - 1) / 2f

        fun at(i: Int, length: Int, animate: Boolean, now: Long): Int {
            // The denominator is at least 1, so one-character text gets t=0 instead of a division
            // by zero.
            val t = i.toFloat() / (length - 1).coerceAtLeast(1)
            if (!animate) return if (effect == "chroma") hue(i.toFloat() / length * CHROMA_SPREAD) else along(stops, t)
            return when (effect) {
                "sparkle" -> {
                    val still = along(stops, t)
                    // About one character in seven per 150 ms slot is pushed 75% toward white.
                    if (noise(i, now / SPARKLE_MS) % SPARKLE_ONE_IN == 0) mix(still, 0xFFFFFF, SHINE_STRENGTH) else still
                }
                "chroma" -> hue((i.toFloat() / length * CHROMA_SPREAD + 1f - phase(now, CHROMA_MS)) % 1f)
                "wave" -> if (stops.size == 1) from else along(path, (i.toFloat() / length + phase(now, (WAVE_MS * steps).toLong())) % 1f)
                "flash" -> if (phase(now, FLASH_MS) < 0.5f) along(stops, t)
                    else if (stops.size > 1) along(stops, 1f - t) else mix(from, 0xFFFFFF, PULSE_WHITE)
                "pulse" -> if (stops.size == 1) mix(from, mix(from, 0xFFFFFF, PULSE_WHITE), (1f - cos(phase(now, PULSE_MS) * 2f * PI.toFloat())) / 2f)
                    else {
                        // With two stops, phase 0.25 gives x=0.5 and k=0, and the cosine ease of
                        // 0.5 is a halfway blend. The value of i plays no part here, so the whole
                        // range shares one color.
                        val x = phase(now, (PULSE_MS * steps).toLong()) * (path.size - 1)
                        val k = x.toInt().coerceAtMost(path.size - 2)
                        mix(path[k], path[k + 1], (1f - cos((x - k) * PI.toFloat())) / 2f)
                    }
                "shine" -> {
                    val still = along(stops, t)
                    // The center sweeps from -0.25 to 2.25, while the text only spans 0..1, so
                    // most of each cycle shows no shine.
                    val center = phase(now, SHINE_MS) * SHINE_REST - SHINE_WIDTH
                    // Measured from the character's midpoint. Brightening fades linearly from 75%
                    // at the center to nothing at `SHINE_WIDTH`.
                    val distance = abs((i + 0.5f) / length - center)
                    if (distance >= SHINE_WIDTH) still
                    else mix(still, 0xFFFFFF, (1f - distance / SHINE_WIDTH) * SHINE_STRENGTH)
                }
                else -> along(stops, t)
            }
        }
    }

    fun parseHex(hex: String): Int =
        try {
            // An optional leading '#' is skipped. Text that fails to parse, including values
            // beyond the Int range, gives white.
            Integer.parseInt(hex, if (hex.startsWith('#')) 1 else 0, hex.length, 16)
        } catch (e: NumberFormatException) {
            0xFFFFFF
        }
}
