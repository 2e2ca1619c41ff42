package net.selvotec.mod.diana.guide.tabs

import net.minecraft.world.item.ItemStack
import net.selvotec.guilib.core.dom.ComponentType
import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.b
import net.selvotec.guilib.core.dsl.button
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.item
import net.selvotec.guilib.core.dsl.scroll
import net.selvotec.guilib.core.dsl.span
import net.selvotec.guilib.core.dsl.tooltip
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.diana.guide.DianaGuide
import net.selvotec.mod.diana.guide.GearScan
import net.selvotec.mod.diana.guide.GuideApi
import net.selvotec.mod.diana.guide.GuideData
import net.selvotec.mod.diana.guide.GuideEnchant
import net.selvotec.mod.diana.guide.GuideGui
import net.selvotec.mod.diana.guide.GuideSlot
import net.selvotec.mod.diana.guide.PathDetail
import net.selvotec.mod.diana.guide.ScannedSlot
import net.selvotec.mod.diana.guide.SlotState
import net.selvotec.mod.diana.guide.attributes.AttributeShopping
import net.selvotec.mod.diana.guide.attributes.attrRows
import net.selvotec.mod.diana.guide.menus.MenuGuide
import net.selvotec.mod.utils.game.ItemLookup
import net.selvotec.mod.utils.game.ItemPrices

/**
 * Index 0 is empty, so level 0 prints nothing.
 */
private val ROMAN = listOf("", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X")

/** The slot last chosen on the Loadout tab, kept across rebuilds of the tab. */
private var picked: String? = null

/**
 * Levels outside 0..10 fall back to digits, for example 11 gives "11".
 */
private fun roman(level: Int): String = ROMAN.getOrNull(level) ?: level.toString()

/** The Loadout tab: the player's gear against the guide's plan, next to the path of steps. */
fun NodeBuilder.loadoutTab(guide: DianaGuide, scanned: List<ScannedSlot>, owned: Set<String>?) {
    LoadoutView(LoadoutProps(guide, scanned, owned))
}

private data class LoadoutProps(
    val guide: DianaGuide,
    val scanned: List<ScannedSlot>,
    val owned: Set<String>?
)

private val LoadoutView: ComponentType<LoadoutProps> = component("DianaLoadout") { (guide, scanned, owned) ->
    var selected by useState(picked ?: (scanned.firstOrNull { it.state == SlotState.MISSING } ?: scanned.first()).slot.key)
    /**
     * picked can name a slot absent from this scan, in which case the first slot is shown.
     */
    val shown = scanned.firstOrNull { it.slot.key == selected } ?: scanned.first()
    val next = scanned.firstOrNull { it.state == SlotState.MISSING }
    val step = pathStep(guide, scanned, owned)
    // What the plan panel shows. null is not a selection - it follows the current step, so the
    // panel opens on where you are rather than on the top of the list.
    var clickedStep by useState<Int?>(null)
    /**
     * pathStep can return steps.size once every step is done, so it is clamped to the last index.
     * With no steps this gives -1, and the detail panel below is skipped because getOrNull finds
     * nothing.
     */
    val openStep = clickedStep ?: step.coerceAtMost(guide.path.steps.size - 1)

    div("dg-loadout") {
        div("dg-inv") {
            // Armor and Equipment stack as columns, while Pets and Hotbar lay out as wide rows.
            // Slots in any other group get no button.
            listOf("Armor" to true, "Equipment" to true, "Pets" to false, "Hotbar" to false)
                .forEach { (group, column) ->
                    div(if (column) "dg-inv-group" else "dg-inv-group wide", key = group) {
                        div("dg-slots-label") { +group.uppercase() }
                        div(if (column) "dg-slots col" else "dg-slots") {
                            scanned.filter { it.slot.group == group }.forEach { s ->
                                slotButton(s, s.slot.key == selected) {
                                    selected = s.slot.key
                                    // Written to the file-level var as well, so the choice
                                    // survives the tab being rebuilt.
                                    picked = s.slot.key
                                }
                            }
                        }
                    }
                }

            setupSummary(scanned, next)

            div("dg-inv-legend") {
                div { +"Faded = missing. Click a slot for details." }
                div { +"Only worn and inventory items count." }
            }
        }

        div("dg-side") {
            detail(shown)
            div("dg-track") {
                guide.path.steps.forEachIndexed { i, entry ->
                    val state = when {
                        i < step -> " done"
                        i == step -> " now"
                        else -> ""
                    }
                    val open = if (i == openStep) " open" else ""
                    // Clicking the current step goes back to null, so the panel keeps following
                    // the step as it advances. Any other step is pinned until clicked again.
                    div("dg-track-step$state$open", key = "step$i", onClick = { clickedStep = if (i == step) null else i }) {
                        b { +"Step ${i + 1}" }
                        div { +entry.title }
                    }
                }
            }
            // Checked details are the tasks of a step; the unchecked ones are listed under "Tips".
            guide.path.steps.getOrNull(openStep)?.let { entry ->
                scroll("dg-step-detail guilib-autohide", key = "detail$openStep") {
                    val (tasks, tips) = entry.details.partition { it.checked }
                    tasks.forEach { d ->
                        val done = detailDone(guide, d, scanned, owned)
                        div(if (done) "dg-step-item done" else "dg-step-item", key = d.text) {
                            span("dg-step-dot") { +(if (done) "✓" else "○") }
                            span("dg-step-text") { +d.text }
                        }
                    }
                    if (tips.isNotEmpty()) {
                        div("dg-step-tips", key = "tips") { +"Tips" }
                        tips.forEach { d ->
                            div("dg-step-item tip", key = d.text) {
                                span("dg-step-dot") { +"-" }
                                span("dg-step-text") { +d.text }
                            }
                        }
                    }
                }
            }
            div("dg-goal", tooltip = "The goal once every step is done") {
                span("dg-goal-label") { +"Goal " }
                +guide.path.goal
            }
        }
    }
}

private fun NodeBuilder.slotButton(s: ScannedSlot, active: Boolean, onClick: () -> Unit) {
    val state = s.state.name.lowercase()
    button(
        className = "dg-slot $state${if (active) " active" else ""}",
        key = s.slot.key,
        tooltip = "${s.slot.name}, ${stateWord(s.state)}",
        onClick = { onClick() }
    ) {
        icon(s)?.let { item(it, className = "dg-slot-icon", showTooltip = false, hoverEffect = s.stack != null) }
        // The scanned held item, else the slot's badge, is drawn in the corner.
        (s.heldItem ?: s.slot.badge)?.let { id ->
            GuideData.icon(id)?.let { item(it, className = "dg-slot-badge", showTooltip = false) }
        }
        // Unknown slots are dimmed as well as missing ones.
        if (s.state != SlotState.HAVE) div("dg-dim")
        span("dg-slot-mark $state") { +(when (s.state) { SlotState.HAVE -> "✓"; SlotState.MISSING -> "+"; SlotState.UNKNOWN -> "?" }) }
    }
}

/** The icon to draw for a slot - the scanned item beats the slot's stock icon. None while the
 *  player is not in a world. */
private fun icon(s: ScannedSlot): ItemStack? {
    if (SBOKotlin.mc.level == null) return null
    return s.stack ?: GuideData.icon(s.slot.icon)
}

private fun NodeBuilder.setupSummary(scanned: List<ScannedSlot>, next: ScannedSlot?) {
    val have = scanned.count { it.state == SlotState.HAVE }
    val wanted = scanned.flatMap { s -> s.slot.enchants.map { s to it } }
    val enchanted = wanted.count { (s, enchant) ->
        s.state == SlotState.HAVE && (s.enchants?.get(enchant.id) ?: 0) >= (enchant.level ?: 1)
    }
    div("dg-inv-summary") {
        div("dg-inv-stat") {
            span("dg-inv-stat-name") { +"Items" }
            span("dg-inv-stat-value${if (have == scanned.size) " done" else ""}") { +"$have of ${scanned.size}" }
        }
        // Each missing enchant keeps the slot it belongs to, so the hover can list the slots.
        val enchantsLeft = wanted.filter { (s, enchant) ->
            !(s.state == SlotState.HAVE && (s.enchants?.get(enchant.id) ?: 0) >= (enchant.level ?: 1))
        }.map { it.first }
        // The enchant row is omitted when no slot plans any enchants.
        if (wanted.isNotEmpty()) {
            missingHover("enchants", enchantsLeft) {
                div("dg-inv-stat") {
                    span("dg-inv-stat-name") { +"Item enchants" }
                    span("dg-inv-stat-value${if (enchanted == wanted.size) " done" else ""}") { +"$enchanted of ${wanted.size}" }
                }
            }
        }
        val upgradePairs = scanned.flatMap { s -> upgradeList(s).map { s to it } }
        // Every upgrade of a slot that is not owned counts as left.
        val upgradesLeft = upgradePairs.filter { (s, u) -> !(s.state == SlotState.HAVE && u.done) }.map { it.first }
        if (upgradePairs.isNotEmpty()) {
            missingHover("upgrades", upgradesLeft) {
                val done = upgradePairs.size - upgradesLeft.size
                div("dg-inv-stat") {
                    span("dg-inv-stat-name") { +"Item upgrades" }
                    span("dg-inv-stat-value${if (done == upgradePairs.size) " done" else ""}") { +"$done of ${upgradePairs.size}" }
                }
            }
        }
        div("dg-inv-stat") {
            span("dg-inv-stat-name") { +"Next upgrade" }
            // next is the first missing slot. Slots in an unknown state never count as missing.
            span("dg-inv-stat-value${if (next == null) " done" else ""}") { +(next?.slot?.name ?: "Setup complete") }
        }
    }
}

private fun NodeBuilder.detail(s: ScannedSlot) {
    val slot = s.slot
    div("dg-detail") {
        div("dg-detail-top") {
            icon(s)?.let {
                div("dg-detail-icon") {
                    item(it, className = "dg-detail-item", showTooltip = false, hoverEffect = s.stack != null)
                    if (s.state != SlotState.HAVE) div("dg-dim")
                }
            }
            div {
                div("dg-detail-name dg-r-${rarity(s)}") { +slot.name }
                gainsLine(s)
            }
        }
        s.note?.let { div("dg-detail-note") { +it } }
        slot.why?.let { div("dg-detail-why") { +it } }
        enchants(s)
        upgrades(s)
    }
}

/** What a slot adds - the stated gains, then the price of a piece the player does not own.
 *  A price of zero is not shown. */
private fun NodeBuilder.gainsLine(s: ScannedSlot) {
    val slot = s.slot
    // The price appears only for a missing slot with a price id and a positive price.
    val price = slot.priceId
        ?.takeIf { s.state == SlotState.MISSING }
        ?.let { id -> ItemPrices.getItemPrice(id).takeIf { it > 0 }?.let { ItemPrices.getItemPriceFormatted(id) } }
    // A scanned magic find value replaces the first listed gain.
    val gains = slot.gains.mapIndexed { i, g -> if (i == 0 && s.magicFind != null) "+${s.magicFind} MF" else g }
    div("dg-detail-type") {
        +slot.type
        chip(s.state)
        gains.forEach { gain -> span("dg-gain", key = gain) { +gain } }
        price?.let { span("dg-gain cost") { +"$it coins" } }
        // The buy button needs both a missing slot and the player being on Skyblock.
        val buyId = slot.priceId?.takeIf { s.state == SlotState.MISSING && GearScan.onSkyblock() }
        buyId?.let { id ->
            val term = slot.buy ?: slot.name
            // The tooltip below tests this "bz " prefix, so the two must change together.
            val command = if (ItemPrices.onBazaar(id)) "bz $term" else "ahs $term"
            // A bazaar item is searched on the bazaar, anything else on the auction house.
            button(
                "dg-buy-button",
                tooltip = if (command.startsWith("bz ")) "Search it on the bazaar" else "Search it on the auction house",
                onClick = { MenuGuide.follow(command) { GuideGui.open("loadout") } }
            ) {
                +"Buy ›"
            }
        }
    }
}

/** Hover that lists which slots are still missing what a summary stat counts. */
private fun NodeBuilder.missingHover(what: String, left: List<ScannedSlot>, anchor: NodeBuilder.() -> Unit) {
    tooltip(
        content = {
            div("dg-bd-title") { +(if (left.isEmpty()) "All $what done" else "Items missing $what") }
            // One line per slot, with how many it is missing.
            left.groupingBy { it }.eachCount().forEach { (s, n) ->
                div("dg-bd-row", key = s.slot.name) {
                    span("dg-bd-name") { +s.slot.name }
                    // A slot not owned is short of everything, so it reads "not owned" instead of
                    // a count.
                    span("dg-bd-value") { +(if (s.state == SlotState.HAVE) "$n missing" else "not owned") }
                }
            }
        },
        direction = "left", className = "dg-bd", anchor = anchor
    )
}

/** One upgrade a slot can have, and whether the scan found it. `now` is what is there instead,
 *  `hint` the hover text of its chip. */
private class Upgrade(val name: String, val done: Boolean, val now: String? = null, val hint: String? = null)

/** The name of the fragged upgrade. */
private const val FRAGGED = "Fragged"

/** Everything that upgrades a slot - reforge, recomb, scroll, fragged. */
private fun upgradeList(s: ScannedSlot): List<Upgrade> {
    val slot = s.slot
    val has = s.upgrades

    val reforge = reforgeLabel(slot)?.let { label ->
        val wanted = slot.reforge.orEmpty().split("|").map { it.trim() }
        val done = has != null && wanted.any { has.hasReforge(it) }
        // The current reforge is shown only when the scan read the upgrades and the wanted one is
        // absent.
        val now = if (has == null || done) null
        else has.reforge?.replaceFirstChar { it.uppercase() }
        Upgrade(label, done, now, slot.reforgeHint)
    }
    // Fragged is had when the scanned item's id equals the slot's fragged id. With no stack it is
    // never had.
    val fragged = slot.fragged?.let { Upgrade(FRAGGED, s.stack?.let(::ItemLookup)?.sbId == it, hint = slot.fraggedHint) }
    return listOfNotNull(
        reforge,
        slot.recomb.takeIf { it }?.let { Upgrade("Recombobulated", has?.recomb == true) },
        slot.scroll?.let { Upgrade(itemName(it), has?.scroll == it, has?.scroll?.takeIf { name -> name != it }?.let(::itemName)) },
        fragged
    )
}

/** The label a reforge upgrade reads as: the names the slot accepts, joined with "or". */
private fun reforgeLabel(slot: GuideSlot): String? = slot.reforge?.let { raw ->
    "${raw.split("|").joinToString(" or ") { it.trim() }} reforge"
}

/** The rarity to draw the name in, one step up once an owned piece is recombobulated. */
private val RARITIES = listOf("common", "uncommon", "rare", "epic", "legendary", "mythic", "divine")

private fun rarity(s: ScannedSlot): String {
    val base = s.slot.rarity
    // Only an owned piece read as recombobulated is bumped up.
    if (s.state != SlotState.HAVE || s.upgrades?.recomb != true) return base
    // An unknown base gives index -1, which the takeIf rejects, so the base is kept. The top
    // rarity has no next entry and stays as it is.
    return RARITIES.getOrNull(RARITIES.indexOf(base) + 1)?.takeIf { RARITIES.indexOf(base) >= 0 } ?: base
}

/** An item id for display - "observant_warden" reads "Observant Warden". */
private fun itemName(id: String): String = id.lowercase().split('_')
    .joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }

/** The upgrades under the enchants, the same found-or-missing chips. */
private fun NodeBuilder.upgrades(s: ScannedSlot) {
    val list = upgradeList(s)
    if (list.isEmpty()) return
    // Without a scan of the owned piece the chips stay neutral and no count is shown.
    val owned = s.state == SlotState.HAVE && s.upgrades != null
    div("dg-ench") {
        val count = list.count { it.done }
        listHead("Upgrades", s, if (owned) "$count/${list.size}" else null)
        list.forEach { u ->
            val state = when {
                !owned -> ""
                u.done -> "have"
                else -> "missing"
            }
            span("dg-ench-chip" + if (state.isNotEmpty()) " $state" else "", key = u.name, tooltip = u.hint) {
                when (state) {
                    "have" -> span("dg-ench-mark have") { +"✓" }
                    "missing" -> span("dg-ench-mark missing") { +"+" }
                }
                +u.name
                if (owned) u.now?.let { span("dg-ench-level") { +" (rn $it)" } }
            }
        }
    }
}

private fun NodeBuilder.listHead(label: String, s: ScannedSlot, count: String?) {
    b("dg-ench-label") { +label }
    // With no count, an unknown slot shows "?" and a known one shows "to apply".
    span("dg-ench-count", tooltip = if (s.state != SlotState.UNKNOWN) null else "Unknown until the item is read") {
        +(count ?: if (s.state == SlotState.UNKNOWN) "?" else "to apply")
    }
}

private fun NodeBuilder.chip(state: SlotState) {
    val s = state.name.lowercase()
    span("dg-chip $s") {
        +when (state) {
            SlotState.HAVE -> "✓ Have"
            SlotState.MISSING -> "Missing"
            SlotState.UNKNOWN -> "? Unknown"
        }
    }
}

private fun stateWord(state: SlotState): String = when (state) {
    SlotState.HAVE -> "you have it"
    SlotState.MISSING -> "missing"
    SlotState.UNKNOWN -> "unknown"
}

/** Enchants shown on every item even before a scan, judged once one is there. */
private fun NodeBuilder.enchants(s: ScannedSlot) {
    val list = s.slot.enchants
    if (list.isEmpty()) return
    // Judged only for an owned piece whose enchants were read. Otherwise every chip is neutral.
    val owned = s.state == SlotState.HAVE && s.enchants != null
    var done = 0
    val states = list.map { e ->
        val has = s.enchants?.get(e.id)
        val level = e.level
        val state = when {
            !owned -> ""
            has == null -> "missing"
            // With no target level, any level counts as had. Below the target it is "low", not
            // "missing".
            level != null && has < level -> "low"
            else -> "have"
        }
        if (state == "have") done++
        Triple(e, has, state)
    }
    div("dg-ench") {
        listHead("Enchants", s, if (owned) "$done/${list.size}" else null)
        states.forEach { (e, has, state) ->
            val buyable = state != "have" && GearScan.onSkyblock()
            val target = e.level
            val level = when {
                // Upgrading, so show the climb - "II → III".
                state == "low" && has != null && target != null -> "${roman(has)} → ${roman(target)}"
                target != null -> roman(target)
                else -> ""
            }
            span(
                "dg-ench-chip${if (e.ultimate) " ult" else ""}${if (state.isNotEmpty()) " $state" else ""}${if (buyable) " buy" else ""}",
                key = e.id,
                tooltip = if (buyable) "Search the bazaar for ${e.buy ?: e.name}" else null,
                onClick = if (buyable) ({ buyEnchant(e) }) else null
            ) {
                when (state) {
                    "low" -> span("dg-ench-mark low") { +"↑" }
                    "have" -> span("dg-ench-mark have") { +"✓" }
                    "missing" -> span("dg-ench-mark missing") { +"+" }
                }
                +e.name
                if (level.isNotEmpty()) span("dg-ench-level") { +" $level" }
            }
        }
    }
    // The slot's note about its enchants, under the list.
    s.slot.enchantsNote?.let { div("dg-ench-note") { +it } }
}

/** Sending a missing enchant to the bazaar, then back to the Loadout tab. */
private fun buyEnchant(e: GuideEnchant) {
    val term = e.buy ?: e.name
    MenuGuide.follow("bz $term") { GuideGui.open("loadout") }
}

/** A checked detail is done when everything it names is in place: the slots worn, an item owned,
 *  the magical power, an enchant level, maxed attributes, magic find, the upgrades and the enchants. */
private fun detailDone(guide: DianaGuide, line: PathDetail, scanned: List<ScannedSlot>, owned: Set<String>?): Boolean {
    // The enchant field is "slot:enchantId:level" and is ignored unless it splits into exactly
    // three parts. A level that is not a number means 1.
    val enchant = line.enchant?.split(":")?.takeIf { it.size == 3 }
    // Required items fail while owned is null, that is, before the owned set is known.
    return line.slots.all { detailHas(scanned, it) }
            && (line.items.isEmpty() || owned != null && line.items.any { it in owned })
            && (line.magicalPower == null || (GuideApi.magicalPower ?: 0) >= line.magicalPower)
            && (enchant == null || (scanned.firstOrNull { it.slot.key == enchant[0] }?.enchants?.get(enchant[1]) ?: 0)
                        >= (enchant[2].toIntOrNull() ?: 1))
            && (line.attributes == null || attrRows(guide, AttributeShopping.profileLevels).all { it.maxed })
            && (!line.magicFind || magicFindDone(guide, scanned, owned))
            && line.reforge.all { detailUpgrade(scanned, it) { s -> reforgeLabel(s.slot) } }
            && line.recomb.all { detailUpgrade(scanned, it) { s -> if (s.slot.recomb) "Recombobulated" else null } }
            && line.scroll.all { detailUpgrade(scanned, it) { s -> s.slot.scroll?.let(::itemName) } }
            && line.fragged.all { detailUpgrade(scanned, it) { s -> if (s.slot.fragged != null) FRAGGED else null } }
            && line.enchants.all { key ->
                val slot = scanned.firstOrNull { it.slot.key == key }
                // A slot key not in the scan passes here. A known slot must be owned with every
                // planned enchant at level, where a missing level means 1.
                slot == null || slot.state == SlotState.HAVE && slot.slot.enchants.all {
                    (slot.enchants?.get(it.id) ?: 0) >= (it.level ?: 1)
                }
            }
}

/** The magic find step is done when every magic find source is had, apart from the
 *  "Only sometimes" and "Other sources in /stats" groups. */
private fun magicFindDone(guide: DianaGuide, scanned: List<ScannedSlot>, owned: Set<String>?): Boolean = mfRows(MAGIC_FIND, guide, scanned, owned)
    .filter { it.group != "Only sometimes" && it.group != "Other sources in /stats" }
    .all { it.state == MfState.HAVE }

/** The step the tracker points at: the first with a checked detail not done, or the last step
 *  while any slot is missing or short of an enchant. */
private fun pathStep(guide: DianaGuide, scanned: List<ScannedSlot>, owned: Set<String>?): Int {
    val steps = guide.path.steps
    // True only when every slot is owned and each planned enchant is at its level.
    val enchanted = scanned.all { s ->
        s.state == SlotState.HAVE && s.slot.enchants.all { (s.enchants?.get(it.id) ?: 0) >= (it.level ?: 1) }
    }
    val open = steps.indexOfFirst { step ->
        val detailsDone = step.details.filter { it.checked }.all { detailDone(guide, it, scanned, owned) }
        // A step counts as open when a checked detail is not done. The last step also stays open
        // until every slot is owned with all its enchants at level, even if it has no checked
        // details. Any earlier step with no checked details counts as passed.
        !(detailsDone && (step !== steps.last() || enchanted))
    }
    // No open step returns steps.size, meaning the whole path is done. Callers must clamp this
    // before indexing.
    return if (open == -1) steps.size else open
}

/** A detail naming a slot is done once that piece is owned. */
private fun detailHas(scanned: List<ScannedSlot>, key: String): Boolean = scanned
    .firstOrNull { it.slot.key == key }?.state == SlotState.HAVE

/** A detail naming an upgrade is done once the slot is owned with that upgrade on it. A slot that
 *  takes no such upgrade counts as done; a slot that was not scanned does not. */
private fun detailUpgrade(scanned: List<ScannedSlot>, key: String, name: (ScannedSlot) -> String?): Boolean {
    // A slot key absent from the scan is not done, unlike the enchants check in detailDone, where
    // an absent slot passes.
    val s = scanned.firstOrNull { it.slot.key == key } ?: return false
    // A slot that takes no such upgrade passes.
    val wanted = name(s) ?: return true
    // Matching is by name, so these names must equal what upgradeList builds: reforgeLabel,
    // "Recombobulated", itemName of the scroll, and FRAGGED.
    return s.state == SlotState.HAVE && upgradeList(s).firstOrNull { it.name == wanted }?.done == true
}
