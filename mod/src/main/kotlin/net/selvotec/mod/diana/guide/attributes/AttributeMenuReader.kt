/*
 * Keeps a per-profile record of the player's attribute levels, fed by two sources: syphon chat
 * messages and the item lore of the attribute menu. The chat handlers set up in register() update
 * levels as shards are syphoned, and mark the state as missed when chat cuts the list short with a
 * "more" line. When a container whose title matches opens, onMenuOpen waits briefly, then read()
 * parses the menu's own slots and merges the results with page bookkeeping. All state is one
 * ProfileSaved value: it is read through current() and replaced whole through save().
 */
package net.selvotec.mod.diana.guide.attributes

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.diana.guide.GuideData
import net.selvotec.mod.diana.guide.ProfileSaved
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.TickScheduler
import net.selvotec.mod.utils.events.impl.guis.GuiOpenEvent
import net.selvotec.mod.utils.game.ItemLookup
import net.selvotec.mod.utils.time.TimeUtil

object AttributeMenuReader {

    private const val MENU_TITLE = "Attribute Menu"
    private const val MENU_ITEMS_DELAY_MS = 500L

    /**
     * Captures the current page and the page total from a menu title such as "(2/5)".
     */
    private val PAGE = Regex("""\((\d+)/(\d+)\)""")
    private const val MAX_LEVEL = 10

    // shown when more attributes were syphoned than chat lists
    private val MORE = Regex("^and (\\d+) more\\.*$")

    // a "more" line only counts if it follows a syphon line within this time
    private const val MORE_AFTER_SYPHON_MS = 3_000L
    /**
     * Stays zero until the first syphon line arrives, so a "more" line before any syphon falls
     * outside the window.
     */
    @Volatile private var lastSyphonAt = 0L

    // <Attribute> Attribute (Level X) - N more to upgrade!
    private val SYPHONED = Regex("""^\+\d+ (.+?) Attribute \(Level (\d+)\)(?: - (\d+) more to upgrade!)?""")

    // "Syphon N shards to level up!" / "Syphon N shards to unlock!"
    private val SYPHON = Regex("""Syphon (\d+) shards? to (level up|unlock)!""")

    private val LEVEL_LINE = Regex("""Level:? (\d+)""")
    /**
     * Matches a trailing roman or arabic number, such as "IV". parse adds a leading space so that
     * a suffix made only of the number still matches.
     */
    private val NAME_LEVEL = Regex("""\s([IVX]+|\d+)$""")
    private val ROMAN = mapOf('I' to 1, 'V' to 5, 'X' to 10)

    private val saved = ProfileSaved(
        "attribute-menu.json",
        AttributeMenuState.serializer(),
        "Attribute Menu"
    )

    val levels: Map<String, AttributeRead>? get() = current()?.levels
    val readAt: Long? get() = current()?.readAt?.let { if (it > 0) it else null }
    /**
     * The later of the last menu read and the last syphon, or null when neither has happened.
     */
    val levelsAt: Long? get() = current()?.let { maxOf(it.readAt, it.syphonedAt).takeIf { time -> time > 0 } }
    val missed: Boolean get() = current()?.missed ?: false
    val pagesRead: Set<Int> get() = current()?.pagesRead ?: emptySet()
    val pageCount: Int? get() = current()?.pageCount

    private fun current() = saved.get()
    private fun save(next: AttributeMenuState) = saved.set(next)

    fun register() {
        // For "+3 Foo Attribute (Level 4) - 12 more to upgrade!" this gives level 4 and toNext 12.
        // toNext is dropped at level 10, and names not found in the guide are ignored.
        Register.onChatMessage(SYPHONED, true) { _, match ->
            val name = match.groupValues[1].trim()
            val attribute = GuideData.guide.attributes.flatMap { it.list }.firstOrNull {
                it.attribute.equals(name, ignoreCase = true)
            } ?: return@onChatMessage

            val level = match.groupValues[2].toIntOrNull() ?: return@onChatMessage
            val toNext = match.groupValues[3].toIntOrNull()?.takeIf { level < MAX_LEVEL }
            lastSyphonAt = TimeUtil.currentTimeMillis()

            val before = current() ?: AttributeMenuState()
            save(before.copy(
                levels = before.levels + (attribute.key to AttributeRead(level.coerceIn(0, MAX_LEVEL), toNext)),
                syphonedAt = TimeUtil.currentTimeMillis()
            ))

            // updates the shard stock by the syphoned amount
            val shards = match.value.removePrefix("+").substringBefore(' ').replace(",", "").toIntOrNull()
            // Uses the leading count, 3 in the example above. The stock is left unchanged when
            // that count does not parse.
            if (shards != null) ShardStock.syphoned(attribute.key, shards)
        }

        // This only counts within 3 s of a syphon line. It clears pagesRead, so every page must be
        // read again before missed resets, and it warns only while missed is still unset.
        Register.onChatMessage(MORE, true) { _, _ ->
            if (TimeUtil.currentTimeMillis() - lastSyphonAt > MORE_AFTER_SYPHON_MS) return@onChatMessage
            val before = current() ?: AttributeMenuState()

            if (!before.missed) Chat.chat("§6[SBO] §eNot every syphoned attribute was listed in chat. Press Update Attributes in the Attributes tab of /sboguide so the guide has all levels.")
            save(before.copy(pagesRead = emptySet(), missed = true))
        }
    }

    fun onMenuOpen(event: GuiOpenEvent) {
        val screen = event.screen as? AbstractContainerScreen<*> ?: return
        if (!TextUtil.removeFormatting(screen.title.string).contains(MENU_TITLE)) return

        // The screen is captured now but its slots are read only after the delay.
        TickScheduler.sleep(MENU_ITEMS_DELAY_MS) { read(screen) }
    }

    private fun read(screen: AbstractContainerScreen<*>) {
        val ownInventory = SBOKotlin.mc.player?.inventory
        // Slots backed by the player's own inventory are excluded by identity, so only menu items
        // are parsed.
        val items = screen.menu.slots
            .filter { it.container !== ownInventory && !it.item.isEmpty }
            .map { it.item }
        if (items.isEmpty()) return

        val attributes = GuideData.guide.attributes.flatMap { it.list }
        val found = HashMap<String, AttributeRead>()

        for (stack in items) {
            val name = TextUtil.removeFormatting(stack.hoverName.string).trim()
            val lore = ItemLookup(stack).cleanLoreList.map { it.trim() }

            // Picks the longest attribute name that prefixes the item name, so "Foo Bar" wins over
            // "Foo". Failing that, it uses an attribute whose "<name> Shard" appears in the lore;
            // items matching neither, or that parse to null, are skipped.
            val attribute = attributes.filter { name.startsWith(it.attribute, ignoreCase = true) }
                .maxByOrNull { it.attribute.length }
                ?: attributes.firstOrNull { attribute -> lore.any { it.contains("${attribute.name} Shard", ignoreCase = true) } }
                ?: continue

            found[attribute.key] = parse(name.removePrefix(attribute.attribute).trim(), lore) ?: continue
        }

        val page = PAGE.find(TextUtil.removeFormatting(screen.title.string))
        // A recognised page with no parsed items still records its page number.
        if (found.isEmpty() && page == null) return

        val before = current() ?: AttributeMenuState()
        val number = page?.groupValues?.get(1)?.toInt()
        val count = page?.groupValues?.get(2)?.toInt() ?: before.pageCount
        // A changed page total discards the pages read so far. For example, a stored total of 3
        // with pages {1,2}, then a title "(1/4)", leaves {1}.
        val pages = if (count != before.pageCount) emptySet() else before.pagesRead
        val read = if (number != null) pages + number else pages

        // missed clears only once the set of distinct pages read reaches the known total; while
        // the total is unknown, it stays set.
        save(before.copy(
            levels = before.levels + found,
            readAt = TimeUtil.currentTimeMillis(),
            pagesRead = read,
            pageCount = count,
            missed = before.missed && (count == null || read.size < count)
        ))
    }

    /**
     * The level is worked out in this order: an unlock prompt means 0; otherwise the number at the
     * end of the name; then a "Level N" lore line; then MAX_LEVEL if there is no syphon prompt and
     * the lore mentions MAX. The result is null only when neither a level nor toNext is found.
     */
    private fun parse(suffix: String, lore: List<String>): AttributeRead? {
        val syphon = lore.firstNotNullOfOrNull { SYPHON.find(it) }
        val toNext = syphon?.groupValues?.get(1)?.toIntOrNull()
        val type = syphon?.groupValues?.get(2)

        val level = if (type == "unlock") 0
        else NAME_LEVEL.find(" $suffix")?.groupValues?.get(1)?.number()
            ?: lore.firstNotNullOfOrNull { LEVEL_LINE.find(it)?.groupValues?.get(1)?.toIntOrNull() }
            ?: if (syphon == null && lore.any { it.contains("MAX") }) MAX_LEVEL else null

        if (level == null && toNext == null) return null
        return AttributeRead(level?.coerceIn(0, MAX_LEVEL), toNext)
    }

    private fun String.number(): Int? = toIntOrNull() ?: roman()
    private fun String.roman(): Int? {
        if (any { it !in ROMAN }) return null
        var total = 0
        forEachIndexed { index, char ->
            val value = ROMAN.getValue(char)
            total += if (value < (getOrNull(index + 1)?.let { ROMAN.getValue(it) } ?: 0)) -value else value
        }
        return total
    }
}
