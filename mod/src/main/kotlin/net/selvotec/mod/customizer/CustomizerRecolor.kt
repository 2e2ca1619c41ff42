package net.selvotec.mod.customizer

import java.util.Optional
import java.util.regex.Pattern
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.network.chat.Style
import net.minecraft.network.chat.TextColor
import net.selvotec.mod.utils.data.DataManager

/**
 * Repaints player names, levels, ranks and tags in tab and head lines with their customizer colors.
 */
object CustomizerRecolor {

    // a bracketed level like "[233]", optionally followed by symbols, at the end of the searched region
    private val LEVEL = Pattern.compile("(\\[\\d+])(?:\\s*[^\\[\\]\\sA-Za-z0-9_]+)?\\s*$")

    // a bracketed rank like "[VIP]" or "[MVP++]" at the end of the searched region
    private val RANK = Pattern.compile("(\\[[A-Z]+\\+*])\\s*$")

    // default gray of the tag brackets
    private const val TAG_BRACKETS = 0xAAAAAA

    // the colors of the vanilla formatting codes
    private val CHAT_COLORS: Set<Int> = ChatFormatting.entries.mapNotNull { TextColor.fromLegacyFormat(it)?.value }.toSet()

    private val NO_SYMBOLS = "" to ""

    /** The symbols shown before and after [part], empty when styles are hidden or the width must be kept. */
    fun symbolsOf(customizer: PlayerCustomizer?, part: String, keepWidth: Boolean = false): Pair<String, String> {
        if (customizer == null || keepWidth || !stylesShown(customizer)) return NO_SYMBOLS
        val color = customizer.colors?.get(part)
        val look = if (part == "name") customizer.look else null
        // A color set for the part wins over the look's symbols; the look only counts for the
        // name.
        val before = color?.before ?: look?.before
        val after = color?.after ?: look?.after
        // Symbols are padded with a space on the inner side, such as "★ " before and " ★" after.
        return (if (before != null) "$before " else "") to (if (after != null) " $after" else "")
    }

    // styles of other players are only shown when enabled in the settings
    fun stylesShown(customizer: PlayerCustomizer?): Boolean =
        customizer != null && (DataManager.sboData.customizerLooksOfOthers || SboCustomizer.isOwn(customizer))

    /** The styled tag component for [rank], maybe nothing. */
    fun tagOf(rank: String, partColor: PartColor? = null): Component? {
        val def = SboCustomizer.ranks[rank] ?: return null
        val tag = def.tag ?: return null
        var comp = Component.empty().append(Component.literal("[").withStyle(tagOfBracket(partColor?.open)))

        // Without a given color the tag uses the rank's own colors.
        val fallback = partColor ?: PartColor(def.color, def.to)
        comp = comp.append(colored(tag, fallback, "tag", false))

        return comp.append(Component.literal("] ").withStyle(tagOfBracket(partColor?.close)))
    }

    // whether the colors of [name] may move; unknown players count as moving
    fun colorsMove(name: String): Boolean =
        SboCustomizer.byName[name.lowercase()]?.let { SboCustomizer.uuidOf(it.uuid) }?.let(SboCustomizer::animates) ?: true

    /** The recolored [line] for [player], cached unless the player's colors move in this place. */
    fun recolored(line: Component, player: String, place: String, tag: TagLook?): Component {
        val lower = player.lowercase()
        // Players whose colors move here skip the cache, since their output changes with time.
        if ((if (place == "tab") SboCustomizer.movingInTab else SboCustomizer.movingAtHead).contains(lower)) {
            val customizer = SboCustomizer.byName[lower]
            return recolor(
                line, player, customizer, place, tag, animate = colorsMove(player), moveChars = place == "head"
            )
        }

        val key = Triple(line, lower, place)
        synchronized(recolorCache) {
            // A get on this access-ordered map moves the entry to the most recent end, so even a
            // lookup must hold the lock.
            recolorCache[key]?.let { return it }
        }

        // The recolor runs outside the lock, so two threads may build the same line at once; the
        // later store replaces the earlier one.
        val result = recolor(line, player, SboCustomizer.byName[lower], place, tag)
        synchronized(recolorCache) {
            recolorCache[key] = result
        }
        return result
    }

    private class StyledChar(val char: Char, val style: Style)

    // finds [playerName] in [text] as a whole word, ignoring case
    private fun findPlayerNameRange(text: String, playerName: String, from: Int = 0): IntRange? {
        if (playerName.isEmpty()) return null
        val nameLength = playerName.length
        val startFrom = from.coerceIn(0, text.length)
        /**
         * When the name is longer than the text the range is empty and nothing matches.
         */
        for (index in startFrom..text.length - nameLength) {
            val end = index + nameLength
            // Rejects matches inside a longer word, such as "Bob" in "Bobby".
            if (index > 0 && isNameChar(text[index - 1])) continue
            if (end < text.length && isNameChar(text[end])) continue

            if (!text.regionMatches(index, playerName, 0, nameLength, true)) continue
            // The first whole-word match at or after from wins.
            return index..<end
        }

        return null
    }

    fun isNameChar(c: Char): Boolean = c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '_'

    fun recolor(
        line: Component,
        playerName: String,
        customizer: PlayerCustomizer?,
        place: String,
        tag: TagLook? = null,
        afterName: Component? = null,
        animate: Boolean = false,
        from: Int = 0,
        nameOnly: Boolean = false,
        forceRank: Boolean = false,
        keepWidth: Boolean = false,
        moveChars: Boolean = animate && place == "head",
    ): Component {
        val look = customizer?.takeIf { it.shows("name", place) }
        val name = look?.colorOf("name")
        val level = customizer?.takeIf { !nameOnly && it.shows("level", place) }?.colorOf("level")
        val rank = customizer?.takeIf { !nameOnly && (forceRank || it.shows("rank", place)) }?.colorOf("rank")
        val tagRule = tag?.let { SboCustomizer.ranks[it.rank] }
        val tagChosen = tagRule?.tag

        // With nothing to paint or add, the line is returned as it came.
        if (name == null && level == null && rank == null && tagChosen == null && afterName == null) return line

        val chars = ArrayList<StyledChar>()
        val plain = StringBuilder()

        // flattens the line into styled chars, applying legacy § codes on the way
        line.visit({ style, text ->
            var current = style
            var i = 0
            while (i < text.length) {
                val format = if (text[i] == '\u00A7' && i + 1 < text.length) ChatFormatting.getByCode(text[i + 1]) else null
                if (format != null) {
                    // A reset returns to the style of the visited piece, not to an empty style.
                    current =
                        if (format == ChatFormatting.RESET) style
                        else current.applyLegacyFormat(format)

                    // Both chars of a code are skipped, so chars and plain stay the same length
                    // and share indices.
                    i += 2
                    continue
                }

                chars += StyledChar(text[i], current)
                plain.append(text[i])
                i++
            }

            // Returning empty keeps the visit going over every piece of the line.
            Optional.empty<Unit>()
        }, Style.EMPTY)

        val text = plain.toString()

        val playerRange = findPlayerNameRange(text, playerName, from) ?: return line

        // a name already painted with a non-vanilla color is left as it is
        val colored = playerRange.any { chars[it].style.color?.let { color -> color.value !in CHAT_COLORS } == true }

        // A name that is already colored and has nothing added before or after it leaves the line
        // untouched.
        if (colored && tagChosen == null && afterName == null) return line

        val styles = stylesShown(customizer)

        // the rank right before the name
        val rankMatch = if (!colored && (rank != null || level != null)) RANK.matcher(text).region(0, playerRange.first).takeIf { it.find() } else null

        // levels are only searched before the rank or the name
        val levelEnd = rankMatch?.start() ?: playerRange.first

        // Only group 1 is painted, so the symbols after the level keep their own style.
        val levelRange =
            if (level != null && !colored) LEVEL.matcher(text).region(0, levelEnd).let { level ->
                if (level.find()) level.start(1)..<level.end(1) else null
            } else null

        // Ends at group 1, leaving out the trailing spaces the rank pattern allows.
        val rankRange =
            if (rank != null && rankMatch != null) rankMatch.start()..<rankMatch.end(1) else null

        // Counts symbol chars inserted so far; level, rank and name are handled left to right, so
        // each later range is offset by all earlier insertions.
        var shift = 0

        fun withSymbols(range: IntRange, part: String): IntRange {
            val at = range.first + shift..range.last + shift
            val (before, after) = symbolsOf(customizer, part, keepWidth)
            if (before.isEmpty() && after.isEmpty()) return at

            // inserted symbols take the style of the neighboring char of the part
            if (after.isNotEmpty()) chars.addAll(at.last + 1, after.map { StyledChar(it, chars[at.last].style) })
            if (before.isNotEmpty()) chars.addAll(at.first, before.map { StyledChar(it, chars[at.first].style) })
            shift += before.length + after.length
            // With range 4..8, before "★ " and after " ★", the result is 4..12 and shift grows by
            // 4.
            return at.first..at.last + before.length + after.length
        }

        val placedLevel = levelRange?.let { withSymbols(it, "level") }
        val placedRank = rankRange?.let { withSymbols(it, "rank") }
        val placedName = if (name != null && !colored) withSymbols(playerRange, "name") else playerRange.first + shift..playerRange.last + shift

        // At the head the tag starts the line; in tab it sits right before the name and its
        // symbols.
        val insertAt = if (place == "head") 0 else placedName.first

        val (tagBefore, tagAfter) = if (tagChosen != null) symbolsOf(customizer, "tag", keepWidth) else NO_SYMBOLS
        // For tag "X" with no symbols this is "[X] ", four chars long.
        val tagText = if (tagChosen != null) "$tagBefore[$tagChosen]$tagAfter " else ""

        // Ranges at or after the insert point move right by the tag length; ranges before it stay.
        fun moved(range: IntRange) =
            if (range.first >= insertAt) range.first + tagText.length..range.last + tagText.length else range

        val nameAt = moved(placedName)
        val levelAt = placedLevel?.let(::moved)
        val rankAt = placedRank?.let(::moved)
        // the tag segment leaves out the trailing space
        val tagAt = if (tagChosen != null) insertAt..<insertAt + tagText.length - 1 else null

        // without an own tag color the rank colors are used
        val tagColor = tag?.color ?: tagRule?.let { PartColor(it.color, it.to) }
        // Sorted by start, so the output loop can walk the segments with one index.
        val segments = listOfNotNull(
            level?.let { color -> levelAt?.let { CustomizerEffects.Segment("level", color, it) } },
            rank?.let { color -> rankAt?.let { CustomizerEffects.Segment("rank", color, it) } },
            name?.takeUnless { colored }?.let { CustomizerEffects.Segment("name", it, nameAt) },
            tagColor?.let { color -> tagAt?.let { CustomizerEffects.Segment("tag", color, it) } },
        ).sortedBy { it.range.first }

        if (afterName == null && segments.isEmpty()) return line

        // neighboring segments count as joined when only spaces lie between them
        val paints = CustomizerEffects.paints(segments) { a, b ->
            (a.range.last + 1..<b.range.first).all { idx ->
                if (idx in insertAt..<insertAt + tagText.length) tagText[idx - insertAt] == ' '
                else chars[if (idx < insertAt) idx else idx - tagText.length].char == ' '
            }
        }

        // one timestamp for the whole line
        val now = CustomizerEffects.animationTimeMillis()

        var out: MutableComponent = Component.empty()
        val run = StringBuilder()
        var runStyle: Style? = null
        fun flush() {
            runStyle?.let { out = out.append(Component.literal(run.toString()).withStyle(it)) }
            run.clear()
        }

        // the segments are sorted, so a single index walks through them
        var seg = 0

        // output indices include the inserted tag chars
        val total = chars.size + tagText.length
        for (outIdx in 0..<total) {
            val inTag = outIdx in insertAt..<insertAt + tagText.length
            // Tag chars get -1, which is never used as an index because every read checks inTag
            // first.
            val index = if (inTag) -1 else if (outIdx < insertAt) outIdx else outIdx - tagText.length
            val c = if (inTag) tagText[outIdx - insertAt] else chars[index].char
            val base = if (inTag) Style.EMPTY else chars[index].style
            // Skips segments that end before this char so the current one can be tested directly.
            while (seg < segments.size && outIdx > segments[seg].range.last) seg++
            val open =
                if (seg < segments.size && outIdx in segments[seg].range) seg
                else -1

            var fillingStyle =
                if (open < 0) base
                else base.withColor(colorOf(segments, paints, animate, now, open, outIdx, c))

            if (open >= 0 && styles) fillingStyle = segments[open].color.styled(fillingStyle, keepWidth)

            if (open >= 0 && moveChars) fillingStyle = paints[open].moved(fillingStyle, outIdx, c, true, now)

            // chars with the same style are joined into one literal
            if (fillingStyle != runStyle) {
                flush()
                runStyle = fillingStyle
            }

            run.append(c)
            // afterName is placed right after the name's last char; a null runStyle makes the next
            // char start a new run.
            if (afterName != null && outIdx == nameAt.last) {
                flush()
                runStyle = null
                out = out.append(afterName)
            }
        }

        // Emits the last run, which no style change has flushed.
        flush()
        return out
    }

    // colors [text] as [part], char by char when it has a gradient, an effect or moving chars
    fun colored(text: String, color: PartColor, part: String, animate: Boolean, styled: Boolean = false, moveChars: Boolean = animate): MutableComponent {
        // Without a gradient, an effect or chars that must move, the whole text becomes a single
        // literal.
        if (color.to == null && color.effectOf(part) == "static" && (!moveChars || CustomizerEffects.isStill(color.motion))
        ) return Component.literal(text).withStyle { colorLook(styled, color, it.withColor(CustomizerEffects.parseHex(color.color))) }

        val now = CustomizerEffects.animationTimeMillis()
        var out: MutableComponent = Component.empty()

        // An empty text gives an empty component rather than a loop over nothing.
        if (text.isEmpty()) return out

        val paint = CustomizerEffects.Paint(color, part, color.motion, text.indices)
        for (i in text.indices) {
            val c = text[i]
            out = out.append(Component.literal(c.toString()).withStyle {
                CustomizerEffects.moved(
                    colorLook(styled, color, it.withColor(paint.at(i, animate, now))), color.motion, i, text.length, c, moveChars, now
                )
            })
        }

        return out
    }

    private fun tagOfBracket(hex: String?): Style {
        // Without a hex value the bracket gets the default gray.
        val rgb = hex?.let(CustomizerEffects::parseHex) ?: TAG_BRACKETS
        return Style.EMPTY.withColor(rgb)
    }

    private fun colorOf(
        segments: List<CustomizerEffects.Segment>, paints: List<CustomizerEffects.Paint>, animate: Boolean, now: Long, k: Int, i: Int, c: Char
    ): Int {
        val segment = segments[k]
        val color = segment.color

        if (color.chain != true) {
            // bracket and plus colors apply only when the color isn't chained
            val tagBracket = segment.part == "tag" && (c == '[' || c == ']')
            // Open and close colors are checked before the gray tag bracket, so a set bracket
            // color wins.
            when {
                c == '[' && color.open != null -> return paints[k].at(i, color.open, animate, now)
                c == ']' && color.close != null -> return paints[k].at(i, color.close, animate, now)
                // Tag brackets without their own open or close color keep the default gray.
                tagBracket -> return TAG_BRACKETS
                c == '+' && color.plus != null -> return paints[k].at(i, color.plus, animate, now)
            }
        }
        return paints[k].at(i, animate, now)
    }

    private fun colorLook(styled: Boolean, color: PartColor, style: Style) = if (styled) color.styled(style) else style

    // recolored lines by line, player and place; the least recently used ones are dropped
    private val recolorCache = object : LinkedHashMap<Triple<Component, String, String>, Component>(64, 0.75f, true) {
        // Once the map holds more than RECOLOR_CACHE_SIZE entries, the least recently used one is
        // dropped.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Triple<Component, String, String>, Component>?) = size > RECOLOR_CACHE_SIZE
    }

    fun clearCache() = synchronized(recolorCache) { recolorCache.clear() }

    private const val RECOLOR_CACHE_SIZE = 256
}
