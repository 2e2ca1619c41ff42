package net.selvotec.mod.diana.guide.menus

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.world.item.ItemStack
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.diana.guide.GearScan
import net.selvotec.mod.diana.guide.GuideApi
import net.selvotec.mod.diana.guide.ProfileSaved
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.impl.game.TickEvent
import net.selvotec.mod.utils.game.ItemLookup
import net.selvotec.mod.utils.time.TimeUtil

/**
 * Tracks the worn gear, saved per profile, from two sources:
 *  - the Stats & Equipment menus, read while they are open, and
 *  - "You equipped an X!" messages, matched against the recently held main-hand items.
 */
object EquipmentReader {

    /**
     * The open menu is read on every second tick.
     */
    private const val READ_EVERY_TICKS = 2

    // How long a held main-hand item stays available for matching an equip message.
    private const val HELD_KEEP_MS = 5_000L

    // How many equip reads to remember.
    private const val MAX_EQUIPS = 20

    private val TITLES = listOf("Stats & Equipment", "Your Equipment")
    private val EQUIPPED = Regex("^You equipped an? (.+)!$")

    private val saved = ProfileSaved("equipment.json", WornState.serializer(), "the worn equipment")

    // Recently held main-hand items, with when they were last seen. Not saved.
    private val held = ArrayList<Pair<ItemStack, Long>>()

    // The last item read for each piece, by id.
    private val stacks = HashMap<String, ItemStack>()

    private var ticks = 0
    private var readScreen: AbstractContainerScreen<*>? = null
    private var openScreen: AbstractContainerScreen<*>? = null

    /**
     * The worn piece among those ids, with its last read item, or null when nothing newer than the
     * profile data is known.
     */
    fun worn(ids: Collection<String>): WornSlot? {
        val state = saved.get() ?: return null
        // With no profile data time, every saved read counts as newer.
        val since = GuideApi.dataAt ?: 0L
        val read = state.equips.lastOrNull { it.piece.id in ids }
            ?.takeIf { it.at > since }
        val menuAt = state.menuAt?.takeIf { it > since && state.menu != null }
        if (read == null && menuAt == null) return null
        // The fresher of the last equip message and the last menu read wins; on a tie, the menu.
        val newerEquip = read != null && (menuAt == null || read.at > menuAt)
        val piece = if (newerEquip) read.piece else state.menu?.firstOrNull { it.id in ids }
        return WornSlot(piece, piece?.let { stacks[it.id] })
    }

    /** Listens for equip messages and records the matching held item as worn. */
    fun register() {
        Register.onChatMessage(EQUIPPED, true) { _, match ->
            val wanted = match.groupValues[1].trim()
            val stack = held.lastOrNull { name(it.first) == wanted }?.first ?: return@onChatMessage
            val piece = piece(stack) ?: return@onChatMessage
            val state = saved.get() ?: WornState()
            // Keeps one read per piece id, then only the newest MAX_EQUIPS.
            val equips = (state.equips.filter { it.piece.id != piece.id } +
                EquipRead(piece, TimeUtil.currentTimeMillis())).takeLast(MAX_EQUIPS)
            saved.set(state.copy(equips = equips))
        }
    }

    fun onTick(event: TickEvent) {
        val now = TimeUtil.currentTimeMillis()
        held.removeAll { now - it.second > HELD_KEEP_MS }
        SBOKotlin.mc.player?.mainHandItem?.takeIf { !it.isEmpty }?.let {
            // Drops an earlier entry for the same item, so each held item appears once and the
            // latest sighting is last, where the chat handler's lastOrNull finds it.
            held.removeAll { entry -> ItemStack.matches(entry.first, it) }
            // A copy, so later changes to the held stack do not alter what is matched.
            held.add(it.copy() to now)
        }
        val screen = SBOKotlin.mc.screen as? AbstractContainerScreen<*>
        val title = screen?.title?.string?.let { TextUtil.removeFormatting(it) }
        if (screen != null && title != null && TITLES.any { title.startsWith(it) }) {
            // On switching menus, give the previous one a last read.
            if (openScreen != screen) openScreen?.let { read(it) }
            openScreen = screen
            ticks++
            if (ticks % READ_EVERY_TICKS == 0) read(screen)
            return
        }
        // The menu closed or is no longer tracked: give it a last read and reset, so reopening it
        // counts as a new screen.
        openScreen?.let { read(it) }
        openScreen = null
        readScreen = null
        ticks = 0
    }

    private fun read(screen: AbstractContainerScreen<*>) {
        val own = SBOKotlin.mc.player?.inventory
        val stacks = screen.menu.slots
            .filter { it.container !== own && !it.item.isEmpty }
            .map { it.item }
        if (stacks.isEmpty()) return
        val state = saved.get() ?: WornState()
        // Skip a screen already read whose pieces have not changed.
        val ids = stacks.mapNotNull { ItemLookup(it).sbId.takeIf { id -> id.isNotEmpty() } }
        // The same screen object is read again only when its piece ids differ from the saved menu
        // ids. Both lists drop items without an id, so they line up.
        if (readScreen === screen && state.menu?.map { it.id } == ids) return
        readScreen = screen
        val pieces = stacks.mapNotNull { piece(it) }
        saved.set(state.copy(menu = pieces, menuAt = TimeUtil.currentTimeMillis()))
    }

    private fun piece(stack: ItemStack): WornPiece? {
        val lookup = ItemLookup(stack)
        val id = lookup.sbId.takeIf { it.isNotEmpty() } ?: return null
        // Cached so worn() can return the item last read for this id.
        stacks[id] = stack.copy()
        val upgrades = GearScan.upgrades(lookup)
        return WornPiece(id, lookup.cleanLoreList, lookup.enchantments,
            upgrades.reforge, upgrades.recomb, upgrades.scroll, upgrades.name)
    }

    private fun name(stack: ItemStack): String =
        TextUtil.removeFormatting(stack.hoverName.string).trim()
}
