package net.selvotec.mod.customizer

import com.google.common.collect.MapMaker
import java.util.WeakHashMap
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.components.ComponentRenderUtils
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.Style
import net.minecraft.util.FormattedCharSequence
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.Player
import net.selvotec.mod.utils.data.DataManager

object CustomizerChat {
    private const val MAX_SENDER_LENGTH = 80
    /**
     * This takes the last 1 to 16 name characters before the colon, allowing trailing spaces. The
     * lookbehind rejects the tail of a longer run, so "[MVP+] Steve" gives "Steve" and a
     * 17-character run gives nothing.
     */
    private val SENDER = Regex("(?<![A-Za-z0-9_])([A-Za-z0-9_]{1,16})\\s*$")
    private val MENTION = Regex("[A-Za-z0-9_]+")

    // Animated chat messages are re-wrapped every frame. The decorated messages and their wrapped
    // lines are held by weak keys, so they go away together with the chat lines.
    private val animatedMessages: MutableMap<Component, AnimatedMessage> =
        MapMaker().weakKeys().makeMap()
    /**
     * Guava's weak keys compare by identity, so the lookups here and in animatedMessages only hit
     * for the exact instances that were stored, not for equal copies.
     */
    private val animatedLines: MutableMap<FormattedCharSequence, AnimatedLine> =
        MapMaker().weakKeys().makeMap()
    private const val CHAT_FRAME_MS = 25L

    // Scanned names per rendered text. The still line is filled in when none of the found names
    // move, so that the text isn't decorated again.
    private val scans = WeakHashMap<FormattedCharSequence, Scan>()

    // Drops every cached scan.
    fun clearCache() =
        synchronized(scans) { scans.clear() }

    // Decorates a received chat line; when decorating fails, the line is shown as it is.
    fun decorateChat(line: Component): Component {
        val safe = line
        return try {
            val decorated = decorateChatOf(line, false)
            // Lines with an animating name are remembered so that they are re-wrapped every frame.
            if (decorated !== line && movesInChat(line)) {
                animatedMessages[decorated] = AnimatedMessage(line)
            }
            decorated
        } catch (e: Exception) {
            // A failed edit must not break the chat.
            if (!SboCustomizer.loggedError) {
                SboCustomizer.loggedError = true
                SBOKotlin.logger.error("[SboCustomizer] decorating failed, showing the line without customizer", e)
            }
            safe
        }
    }

    // Whether any of the names mentioned in this chat line animates in chat, in which case the
    // line is re-wrapped every frame.
    private fun movesInChat(line: Component): Boolean {
        if (DataManager.sboData.customizerAnimationsInChat == "off") return false
        val plain = ChatFormatting.stripFormatting(line.string) ?: return false
        return MENTION.findAll(plain).any { animatesInChat(it.value) }
    }

    private fun animatesInChat(name: String): Boolean {
        val lower = name.lowercase()
        // A name without a customizer, or whose uuid doesn't parse, never animates.
        val customizer = SboCustomizer.byName[lower] ?: return false
        val uuid = SboCustomizer.uuidOf(customizer.uuid) ?: return false
        val mode = DataManager.sboData.customizerAnimationsInChat
        val wanted = when (mode) {
            "all" -> true
            "own" -> uuid == SboCustomizer.uuidOf(Player.accountUuid())
            else -> false
        }
        if (!wanted) return false
        val parts = listOf("name", "level", "rank").filter { customizer.shows(it, "chat") } +
            listOfNotNull(if (SboCustomizer.chatTags.containsKey(lower)) "tag" else null)
        return parts.any {
            CustomizerEffects.changesAt(customizer.colorOf(it), it, "head", SboCustomizer.animates(uuid))
        }
    }

    // Remembers which of the wrapped lines of an animated message each line is, so that
    // animatedChatLine can replace it.
    fun splitChatLines(content: Component, width: Int, lines: List<FormattedCharSequence>) {
        if (animatedMessages.isEmpty()) return
        val message = animatedMessages[content] ?: return
        lines.forEachIndexed { index, line -> animatedLines[line] = AnimatedLine(message, width, index, lines.size) }
    }

    // The replacement for a wrapped line of an animated message, colored for the current frame.
    fun animatedChatLine(text: FormattedCharSequence?): FormattedCharSequence? {
        if (text == null || animatedLines.isEmpty()) return null
        val info = animatedLines[text] ?: return null
        // null tells the caller to keep the original line.
        return try {
            val message = info.message
            // With 25 ms frames, a time of 1000 ms is frame 40. A message is decorated and wrapped
            // again at most once per frame, or when the width changes.
            val frame = CustomizerEffects.animationTimeMillis() / CHAT_FRAME_MS
            // All wrapped lines of one message share it, so the rewrap happens once and every line
            // reads the same result.
            synchronized(message) {
                if (message.frame != frame || message.width != info.width) {
                    val decorated = decorateChatOf(message.original, true)
                    message.lines = ComponentRenderUtils.wrapComponents(decorated, info.width, SBOKotlin.mc.font)
                    message.frame = frame
                    message.width = info.width
                }
                // When the new wrap has a different number of lines, the line is left as it is.
                if (message.lines.size == info.count) message.lines[info.index] else null
            }
        } catch (e: Exception) {
            if (!SboCustomizer.loggedError) {
                SboCustomizer.loggedError = true
                SBOKotlin.logger.error("[SboCustomizer] decorating failed, showing the line without customizer", e)
            }
            null
        }
    }

    // Decorates this line for the chat: the sender before the colon and, as the names in chat
    // setting wants, the names mentioned after it.
    private fun decorateChatOf(line: Component, animate: Boolean): Component {
        val mentions = DataManager.sboData.customizerNamesInChat
        if (mentions != "own" && !SboCustomizer.showInChat && SboCustomizer.team.isEmpty() &&
            SboCustomizer.own() == null
        ) return line
        if (SboCustomizer.byName.isEmpty() && SboCustomizer.chatTags.isEmpty()) return line
        val plain = ChatFormatting.stripFormatting(line.string) ?: return line
        // Lines holding the marker character are left alone.
        if ("\ue000" in plain) return line
        // A colon at index 0 or past 80 means there is no sender. The mentions are then searched
        // from the start of the line.
        val colon = plain.indexOf(": ").takeIf { it in 1..MAX_SENDER_LENGTH }
        val sender = colon?.let { senderOf(plain.substring(0, it)) }
        val wanted = wantedNames()
        var out: Component = line
        // Starting from the back, so that the offsets of the earlier matches stay valid.
        wanted?.let { wantedNames ->
            val matches = MENTION.findAll(plain, if (colon != null) colon + 2 else 0)
                .filter { wantedNames(it.value) }
                .toList()
                .asReversed()
            for (match in matches)
                out = decorateChatName(out, match.value, match.range.first, nameOnly = true, animate = animate)
        }
        // The sender last, at the start of the line.
        sender?.let { out = decorateChatName(out, it, animate = animate) }
        return out
    }

    private fun senderOf(beforeColon: String): String? {
        val sender = SENDER.find(beforeColon)?.groupValues?.get(1) ?: return null
        return sender.takeIf { shownInChat(it) }
    }

    // The names whose decoration this setting wants in chat, or null when there are none.
    private fun wantedNames(): ((String) -> Boolean)? = when (DataManager.sboData.customizerNamesInChat) {
        "all" -> ::shownInChat
        "own" -> ownName()?.let { own -> { name: String -> name.equals(own, ignoreCase = true) } }
        else -> null
    }

    // A name is shown decorated in chat when it has a customizer or a chat tag and the show in
    // chat setting allows it.
    private fun shownInChat(name: String): Boolean =
        (name.length <= 16) &&
            (name.lowercase() in SboCustomizer.byName || name.lowercase() in SboCustomizer.chatTags) &&
            SboCustomizer.shown(SboCustomizer.showInChat, name)

    private fun ownName(): String? {
        SboCustomizer.own()?.name?.let { return it }
        val id = SboCustomizer.uuidOf(Player.accountUuid()) ?: return null
        // A team name counts only when it has a chat tag.
        return SboCustomizer.team[id]?.name?.takeIf { it.lowercase() in SboCustomizer.chatTags }
    }

    // Decorates one name in the chat line with its customizer and its chat tag. nameOnly is set
    // for the mentioned names, which get no logo and a tag only with the names tag setting on.
    private fun decorateChatName(
        line: Component, name: String, from: Int = 0, nameOnly: Boolean = false, animate: Boolean = false,
    ): Component {
        val customizer = SboCustomizer.byName[name.lowercase()]
        val animateName = animate && animatesInChat(name)
        // Mentions get the tag only when the names tag setting is on.
        val tag = SboCustomizer.chatTags[name.lowercase()]?.takeUnless { nameOnly && !DataManager.sboData.customizerNamesTag }
        // The logo only for the sender, and only when the customizer shows it in chat.
        val logo = customizer?.takeIf { !nameOnly && it.shows("logo", "chat") }
            ?.let { Component.literal(" ").append(SboCustomizer.logo()) }
        val animateColor = animateName && CustomizerRecolor.colorsMove(name)
        return CustomizerRecolor.recolor(line, name, customizer, "chat", tag = tag, afterName = logo,
            animate = animateColor, from = from, nameOnly = nameOnly, moveChars = animateName)
    }

    // Decorates the known names in any rendered text, or returns null to keep the text as it is.
    fun replaceEverywhere(text: FormattedCharSequence?): FormattedCharSequence? {
        if (text == null) return null
        if (!DataManager.sboData.customizerReplaceEverywhere || SboCustomizer.byName.isEmpty()) return null
        return try {
            replaceEverywhereOf(text)
        } catch (e: Exception) {
            if (!SboCustomizer.loggedError) {
                SboCustomizer.loggedError = true
                SBOKotlin.logger.error("[SboCustomizer] decorating failed, showing the line without customizer", e)
            }
            null
        }
    }

    private fun replaceEverywhereOf(text: FormattedCharSequence): FormattedCharSequence? {
        val mode = DataManager.sboData.customizerNamesInChat
        // This setting is the same names in chat mode that the chat uses.
        if (mode == "off") return null
        val list = SboCustomizer.byName
        val inChat = SboCustomizer.showInChat
        // A cached scan counts only for the same name list, mode and show in chat setting.
        val found: List<FoundName>
        val known = synchronized(scans) { scans[text] }
            ?.takeIf { it.list === list && it.mode == mode && it.inChat == inChat }
        if (known != null) {
            // An empty cached scan means there is nothing to decorate, so the text is not scanned
            // again.
            if (known.found.isEmpty()) return null
            known.still?.let { return it }
            found = known.found
        } else {
            val wanted = wantedNames() ?: return null
            found = namesIn(text, list, wanted)
            if (found.isEmpty()) {
                // Empty results are cached as well, so text without names stays cheap on later
                // frames.
                synchronized(scans) { scans[text] = Scan(list, mode, inChat, found, null) }
                return null
            }
        }
        // The text is rebuilt as a component of its styled runs.
        val runs = ArrayList<Pair<String, Style>>()
        val run = StringBuilder()
        var runStyle: Style? = null
        // Consecutive code points with an equal style form one run. The last run is added after
        // the loop.
        text.accept { _, style, codePoint ->
            if (style != runStyle) {
                runStyle?.let { runs += run.toString() to it }
                run.clear()
                runStyle = style
            }
            run.appendCodePoint(codePoint)
            true
        }
        runStyle?.let { runs += run.toString() to it }
        val line = Component.empty()
        // Inside this loop, text is the run's string and shadows the parameter. The cache write
        // below uses the parameter again.
        for ((text, style) in runs) line.append(Component.literal(text).withStyle(style))
        var out: Component = line
        // Rebuilding from the styled runs keeps the same character offsets as the scanned text.
        // Going from the back keeps the earlier starts valid.
        for (name in found.asReversed())
            out = CustomizerRecolor.recolor(out, name.name, list[name.name.lowercase()], "chat",
                animate = name.name.lowercase() in SboCustomizer.movingEverywhere, from = name.start,
                forceRank = true, keepWidth = true)
        val result = out.visualOrderText
        // The finished line is cached only when none of its names move.
        val still = found.none { it.name.lowercase() in SboCustomizer.movingEverywhere }
        synchronized(scans) { scans[text] = Scan(list, mode, inChat, found, result.takeIf { still }) }
        return result
    }

    // The occurrences of the known and wanted names in the text with their offsets, matched
    // against the customizer's name exactly.
    private fun namesIn(
        text: FormattedCharSequence, list: Map<String, PlayerCustomizer>, wanted: (String) -> Boolean,
    ): List<FoundName> {
        val plain = StringBuilder()
        text.accept { _, _, code ->
            plain.appendCodePoint(code)
            true
        }
        // Text holding the marker character is left alone.
        if (plain.indexOf("\ue000") >= 0) return emptyList()
        // The list is created only once a name is found.
        var found: MutableList<FoundName>? = null
        var start = -1
        var i = 0
        // The loop runs one step past the end so that a name ending the text is closed too. For
        // "hi Steve" (length 8), the word is taken at i = 8.
        while (i <= plain.length) {
            if (i < plain.length && CustomizerRecolor.isNameChar(plain[i])) {
                if (start < 0) start = i
            } else {
                // Runs longer than 16 characters are never names and are skipped whole.
                if (start >= 0 && i - start <= 16) {
                    val word = plain.substring(start, i)
                    // The lookup is by lower case but the word must equal the customizer's name
                    // exactly, so "steve" is skipped when the name is "Steve".
                    list[word.lowercase()]?.takeIf { it.name == word && wanted(word) }
                        ?.let { (found ?: mutableListOf<FoundName>().also { found = it }).add(FoundName(word, start)) }
                }
                start = -1
            }
            i++
        }
        return found ?: emptyList()
    }

    // A chat message wrapped into lines for the animation.
    private class AnimatedMessage(val original: Component) {
        /**
         * -1 marks a message that hasn't been wrapped yet.
         */
        var frame = -1L
        var width = -1
        var lines: List<FormattedCharSequence> = emptyList()
    }

    // One wrapped line of an animated message.
    private class AnimatedLine(val message: AnimatedMessage, val width: Int, val index: Int, val count: Int)

    // A name found in the text and its offset.
    private class FoundName(val name: String, val start: Int)

    // The output of one replaceEverywhere scan: the names found in the text with their offsets,
    // and the final line once it is known to stay the same.
    private class Scan(
        val list: Map<String, PlayerCustomizer>,
        val mode: String,
        val inChat: Boolean,
        val found: List<FoundName>,
        val still: FormattedCharSequence?,
    )
}
