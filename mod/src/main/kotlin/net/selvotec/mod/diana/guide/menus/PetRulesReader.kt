/*
 * Reads autopet rules out of a container menu whose stripped title starts with "Autopet" and
 * stores them with the time they were read. onMenuOpen is the entry point: after a 500 ms delay it
 * collects the menu's non-empty slots, turns each item's cleaned lore into an AutopetRule and
 * replaces the saved list. getRules, readAt and state all read that one saved value. state then
 * checks a wanted RuleMatch against it and returns UNKNOWN until a menu has been read.
 */
package net.selvotec.mod.diana.guide.menus

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.world.item.ItemStack
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.diana.guide.ProfileSaved
import net.selvotec.mod.diana.guide.RuleMatch
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.events.TickScheduler
import net.selvotec.mod.utils.events.impl.guis.GuiOpenEvent
import net.selvotec.mod.utils.game.ItemLookup
import net.selvotec.mod.utils.time.TimeUtil

object PetRulesReader {

    private const val MENU_TITLE = "Autopet"
    private const val RULE_LINE = "Autopet Rule #"
    private const val MENU_ITEMS_DELAY_MS = 500L

    private val saved = ProfileSaved("autopet.json", AutopetState.serializer(), "Autopet rules")

    fun getRules(): List<AutopetRule>? = saved.get()?.rules

    val readAt: Long? get() = saved.get()?.readAt

    fun onMenuOpen(event: GuiOpenEvent) {
        val screen = event.screen as? AbstractContainerScreen<*> ?: return
        // Formatting codes are stripped first so a coloured title still matches the prefix.
        if (!TextUtil.removeFormatting(screen.title.string).startsWith(MENU_TITLE)) return

        // Give the menu time to fill its slots before reading them
        TickScheduler.sleep(MENU_ITEMS_DELAY_MS) { read(screen) }
    }

    private fun read(screen: AbstractContainerScreen<*>) {
        val own = SBOKotlin.mc.player?.inventory
        // Only the menu's own slots, skipping the player's inventory
        val items = screen.menu.slots
            .filter { it.container != own && !it.item.isEmpty }
            .map { it.item }
        // An empty read keeps the previous rules; any non-empty read replaces them, even if no
        // item parses into a rule.
        if (items.isEmpty()) return

        saved.set(AutopetState(items.mapNotNull(::parse), TimeUtil.currentTimeMillis()))
    }

    private fun parse(stack: ItemStack): AutopetRule? {
        val lore = ItemLookup(stack).cleanLoreList.map { it.trim() }
        // Items without a rule header line, such as navigation buttons, are skipped.
        if (lore.none { it.startsWith(RULE_LINE) }) return null
        val equip = lore.firstOrNull { it.startsWith("Equip:") }?.substringAfter("Equip:")?.trim() ?: return null
        return AutopetRule(
            pet = TextUtil.removeFormatting(stack.hoverName.string).trim(),
            condition = after(lore, "When:").orEmpty(),
            except = after(lore, "Except if:"),
            equip = equip.substringAfter("] ").trimEnd(' ', '✦'),
            heldItem = lore.firstOrNull { it.startsWith("Held Item:") }?.substringAfter("Held Item:")?.trim(),
            enabled = lore.none { "RULE IS DISABLED" in it },
        )
    }

    /**
     * Gives the line after the label, not the label's own line, or null if the label is missing,
     * is last, or is followed by an empty line.
     */
    private fun after(lore: List<String>, label: String): String? =
        lore.indexOfFirst { it.startsWith(label) }
            .takeIf { it >= 0 }
            ?.let { lore.getOrNull(it + 1) }
            ?.takeIf { it.isNotEmpty() }

    /**
     * Null heldItem or except in want matches any rule; every comparison is a case-insensitive
     * substring test.
     */
    fun state(want: RuleMatch): RuleState {
        val rules = getRules() ?: return RuleState.UNKNOWN
        val found = rules.filter {
            it.condition.contains(want.condition, true) &&
                it.pet.contains(want.pet, true) &&
                (want.heldItem == null || it.heldItem?.contains(want.heldItem, true) == true) &&
                (want.except == null || it.except?.contains(want.except, true) == true)
        }
        return when {
            // One enabled match is enough for SET_UP, even if other matches are disabled.
            found.any { it.enabled } -> RuleState.SET_UP
            found.isNotEmpty() -> RuleState.DISABLED
            else -> RuleState.MISSING
        }
    }

}
