package net.selvotec.mod.diana.guide.menus

import net.minecraft.world.inventory.Slot

/**
 * A route through the game's menus: the command opening the first one, the item to click on each
 * titled page, and the target page with its toggles to turn off, fixes and next-page button.
 */
class MenuPath(
    val title: String,
    val command: String,
    val steps: List<Pair<String, String>>,
    val target: String,
    val offToggles: List<String> = emptyList(),
    val fixes: List<MenuFix> = emptyList(),
    val nextPage: String? = null,
) {
    val name get() = title
}

/** An item on the target page that must be set right, [wrong] judging its lore. */
class MenuFix(val item: String, val wrong: (List<String>) -> Boolean)

/** One menu page judged against a route. */
class PageView(
    val doneSteps: Int?,
    val highlights: List<Slot>,
    val fix: Boolean = false,
    val complete: Boolean = false,
    val onItems: List<String> = emptyList(),
    val page: Int? = null,
    val pages: Int? = null,
) {
    val step get() = doneSteps
    val onTarget get() = fix
    val settled get() = complete
    val toFix get() = onItems
    val pageCount get() = pages
}

/** The worn piece that matched and its live stack. */
class WornSlot(val piece: WornPiece?, val stack: net.minecraft.world.item.ItemStack?)

enum class RuleState { SET_UP, DISABLED, MISSING, UNKNOWN }
