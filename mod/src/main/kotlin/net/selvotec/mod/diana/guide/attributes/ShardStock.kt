package net.selvotec.mod.diana.guide.attributes

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.world.item.ItemStack
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.diana.guide.GuideAttribute
import net.selvotec.mod.diana.guide.GuideData
import net.selvotec.mod.diana.guide.ProfileSaved
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.impl.game.TickEvent
import net.selvotec.mod.utils.game.ItemLookup
import net.selvotec.mod.utils.time.TimeUtil

/**
 * What is known to be in the player's Hunting Box, read off its menu while
 * it is open and saved per profile.
 *
 * The menu shows one page at a time, so each read only replaces the counts
 * of the page it saw; keys remember the page they were read on.
 *
 * Shards sent to the box by chat ("You sent ...") are kept in [sent] until
 * the next read covers them. Syphoned shards are taken off again while the
 * menu is closed.
 *
 * Shards held in the inventory are counted by item name or bazaar id.
 */
object ShardStock {

    private const val MENU_TITLE = "Hunting Box"

    /** Ticks between reads of the open menu. */
    private const val READ_EVERY_TICKS = 10

    private const val INVENTORY_CACHE_MS = 500L

    /** Page number in the menu title, as in "(2/5)". */
    private val TITLE_PAGE = Regex("""\((\d+)/(\d+)\)""")

    /** Page number in the lore of the page arrows. */
    private val ARROW_PAGE = Regex("""[Pp]age (\d+)""")

    private val OWNED = Regex("""^Owned: ([0-9,]+) Shards?""")

    /**
     * "You sent 6 Grandus Shards to your Hunting Box!", the singular comes
     * as "You sent a Mineor Shard to your Hunting Box!".
     */
    private val SENT = Regex("^You sent (an?|[0-9,]+) (.+?) Shards? to your Hunting Box")

    private val huntingBox = ProfileSaved(
        "hunting-box.json",
        HuntingBoxState.serializer(), "Hunting Box",
    )

    private var openScreen: AbstractContainerScreen<*>? = null
    private var ticks = 0

    /** When the box was last looked at, null if it never has been. */
    val readAt: Long? get() = huntingBox.get()?.readAt?.takeIf { it > 0 }

    /** How many of this shard we have, box (with what was sent to it) and inventory. */
    fun have(key: String): Int {
        // No saved state counts as an empty box.
        val state = huntingBox.get() ?: HuntingBoxState()
        val inInventory = inventoryShards()[key] ?: 0
        return (state.box[key] ?: 0) + (state.sent[key] ?: 0) + inInventory
    }

    /** Where the shards of this attribute are standing, for lines that name them. */
    fun where(key: String): String {
        val state = huntingBox.get() ?: HuntingBoxState()
        val box = (state.box[key] ?: 0) + (state.sent[key] ?: 0)
        val inv = inventoryShards()[key] ?: 0
        return listOfNotNull(box.takeIf { it > 0 }?.let { "$it in Hunting Box" },
            inv.takeIf { it > 0 }?.let { "$it in inventory" }).joinToString(", ")
    }

    fun register() {
        Register.onChatMessage(SENT, true) { _, match ->
            val attribute = byName(match.groupValues[2]) ?: return@onChatMessage
            val amount = match.groupValues[1]
                .let { if (it.startsWith("a")) 1 else it.replace(",", "").toIntOrNull() }
                ?: return@onChatMessage
            val state = huntingBox.get() ?: HuntingBoxState()
            huntingBox.set(state.copy(sent = state.sent.add(attribute.key, amount)))
            changed()
        }
    }

    /** Takes syphoned shards off what was sent first, then off the box. */
    fun syphoned(key: String, amount: Int) {
        if (openScreen != null) return // the open menu's reads cover it
        val state = huntingBox.get() ?: HuntingBoxState()
        val fromSent = minOf(state.sent[key] ?: 0, amount)
        // Example: sent 3, box 10, syphoned 5 takes 3 from sent and 2 from the box.
        val fromBox = minOf(state.box[key] ?: 0, amount - fromSent)
        if (fromSent == 0 && fromBox == 0) return
        huntingBox.set(state.copy(
            box = state.box.add(key, -fromBox),
            sent = state.sent.add(key, -fromSent),
        ))
        changed()
    }

    fun onTick(event: TickEvent) {
        val open = (SBOKotlin.mc.screen as? AbstractContainerScreen<*>)
            ?.takeIf { TextUtil.removeFormatting(it.title.string).contains(MENU_TITLE) }
        if (open != openScreen) {
            // Left the menu: one last read if it was open long enough.
            openScreen?.let { if (ticks >= READ_EVERY_TICKS) read(it) }
            openScreen = open
            ticks = 0
        }
        // Reads run every READ_EVERY_TICKS ticks while open, counted from when this screen was
        // first seen.
        if (open != null && ++ticks % READ_EVERY_TICKS == 0) read(open)
    }

    private fun read(screen: AbstractContainerScreen<*>) {
        val own = SBOKotlin.mc.player?.inventory
        // The player's own slots are left out, so shards in the inventory are not counted as in
        // the box.
        val items = screen.menu.slots.filter { it.container != own && !it.item.isEmpty }.map { it.item }
        // An empty read returns here, so it never clears what was saved.
        if (items.isEmpty()) return

        val attributes = GuideData.guide.attributes.flatMap { it.list }
        val found = mutableMapOf<String, Int>()
        for (item in items) {
            val lines = ItemLookup(item).cleanLoreList.map { it.trim() }
            val owned = lines.firstNotNullOfOrNull { OWNED.find(it) }
                ?: continue // no "Owned" line, not a shard
            val amount = owned.groupValues[1].replace(",", "").toIntOrNull() ?: continue
            // By the item's name, else by a lore line starting with the attribute.
            val attribute = TextUtil.removeFormatting(item.hoverName.string).trim()
                .let { name -> attributes.find { it.name.equals(name, true) } }
                ?: attributes.firstOrNull { a ->
                    lines.any { it.startsWith(a.attribute + " ", true) }
                } ?: continue // a shard with no known attribute
            // Several stacks of the same attribute on one page add up.
            found[attribute.key] = (found[attribute.key] ?: 0) + amount
        }

        val old = huntingBox.get() ?: HuntingBoxState()
        // Knowing which page we're on is the difference between replacing
        // everything, replacing one page, and replacing only what was read.
        val page = page(screen, items)
        val replaced = when (page) {
            // We can't tell the page: only what we read is certain.
            null -> found.keys
            // No pages: whatever isn't shown is gone.
            0 -> old.box.keys + old.sent.keys + found.keys
            else -> old.pages.filterValues { it == page }.keys + found.keys
        }
        // Counts of 0 are dropped; a replaced key that was not found is left out of the box.
        val box = old.box.filterKeys { it !in replaced } +
            found.filterValues { it > 0 }
        // Keys read without a known page lose their page entry, so a later page read never clears
        // them; only another read that finds them, or a single-page read, replaces them.
        val pages = old.pages.filterKeys { it !in replaced } +
            (page?.let { p -> found.keys.associateWith { p } } ?: emptyMap())

        val next = HuntingBoxState(box, pages, TimeUtil.currentTimeMillis(),
            // What was sent for the covered keys is now part of what was read.
            old.sent.filterKeys { it !in replaced })
        val same = next.box == old.box && next.pages == old.pages && next.sent == old.sent
        // When nothing changed and the last save is under a minute old, nothing is written, so
        // readAt moves forward at most once a minute while the box stays the same.
        if (same && TimeUtil.currentTimeMillis() - old.readAt < 60_000) return
        huntingBox.set(next)
        if (!same) changed()
    }

    /**
     * Which page of the box is shown: from the title, else from the page
     * arrows' lore. 0 when there are no arrows (a single page), null when
     * there are arrows but no number could be read.
     */
    private fun page(screen: AbstractContainerScreen<*>, items: List<ItemStack>): Int? {
        TITLE_PAGE.find(TextUtil.removeFormatting(screen.title.string))?.let { return it.groupValues[1].toInt() }
        var arrows = false
        for (item in items) {
            val name = TextUtil.removeFormatting(item.hoverName.string).trim()
            val next = name.equals("Next Page", true)
            if (!next && !name.equals("Previous Page", true)) continue
            arrows = true
            val number = ItemLookup(item).cleanLoreList
                .firstNotNullOfOrNull { ARROW_PAGE.find(it) }
                ?.groupValues?.get(1)?.toIntOrNull()
                ?: continue
            // Next Page names the page after this one, Previous Page the one before.
            return if (next) number - 1 else number + 1
        }
        return if (arrows) null else 0
    }

    /** The shard items you're holding, by attribute key. Cached for a short while. */
    private var inventory = mapOf<String, Int>()
    private var inventoryAt = 0L

    private fun inventoryShards(): Map<String, Int> {
        val now = TimeUtil.currentTimeMillis()
        // inventoryAt is set before the player check, so a missing player is also cached as empty
        // for this window.
        if (now - inventoryAt < INVENTORY_CACHE_MS) return inventory
        inventoryAt = now
        val inv = SBOKotlin.mc.player?.inventory ?: return mapOf<String, Int>().also { inventory = it }
        val attributes = GuideData.guide.attributes.flatMap { it.list }
        val found = mutableMapOf<String, Int>()
        for (slot in 0 until inv.containerSize) {
            val item = inv.getItem(slot)
            if (item.isEmpty) continue
            val name = TextUtil.removeFormatting(item.hoverName.string).trim()
            if (!name.endsWith(" Shard", true)) continue
            val base = name.removeSuffix(" Shard").removeSuffix(" shard")
            // Matched by name or by the item's bazaar id.
            val id = ItemLookup(item).sbId
            val attribute = attributes.find {
                // The null check keeps attributes with no bazaar id from matching on id.
                it.name.equals(base, true) || (it.bazaar != null && it.bazaar == id)
            } ?: continue
            found[attribute.key] = (found[attribute.key] ?: 0) + item.count
        }
        // Only a real change calls changed(), but it can fire from have() or where() when the
        // cache refreshes.
        if (found != inventory) {
            inventory = found
            changed()
        }
        return inventory
    }

    private fun byName(name: String): GuideAttribute? {
        val attributes = GuideData.guide.attributes.flatMap { it.list }
        return attributes.find { it.name.equals(name.trim(), true) }
    }

    private fun Map<String, Int>.add(key: String, delta: Int): Map<String, Int> {
        // Clamped at 0, and a key reaching 0 is removed, so these maps never hold zero or negative
        // counts. Example: {k=3}.add(k, -5) gives a map without k.
        val next = ((this[key] ?: 0) + delta).coerceAtLeast(0)
        return if (next > 0) this + (key to next) else this - key
    }

    private fun changed() = AttributeShopping.stockChanged()
}
