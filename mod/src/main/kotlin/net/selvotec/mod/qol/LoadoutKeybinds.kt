/*
 * Lets configured keys and mouse buttons work on a container screen whose title shows a loadout
 * page count. A matching key sends a click on a loadout slot or a page slot instead of doing its
 * normal action. Each container screen gets keyboard and mouse hooks after init, and both hooks
 * route to press, whose true result cancels the default handling. One shared timestamp throttles
 * clicks across all screens.
 */
package net.selvotec.mod.qol

import com.mojang.blaze3d.platform.InputConstants
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.core.component.DataComponents
import net.minecraft.world.inventory.ContainerInput
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.config.KeybindEntry
import net.selvotec.mod.settings.categories.Keybinds

object LoadoutKeybinds {
    /**
     * The title gives the current and max page, e.g. "(2/3) Loadouts" yields 2 and 3.
     */
    private val TITLE = Regex("""\((\d+)/(\d+)\) Loadouts?""")
    /**
     * The order matches Keybinds.loadoutKeys, so the nth configured key clicks the nth slot here.
     */
    private val LOADOUT_SLOTS = intArrayOf(14, 15, 16, 23, 24, 25, 32, 33, 34, 41, 42, 43)
    private const val PREVIOUS_PAGE_SLOT = 17
    private const val NEXT_PAGE_SLOT = 44
    private const val CLICK_COOLDOWN_MS = 200L
    private val LOCKED = Regex("""Loadout \d+ Locked""")
    private const val UNUSED = "You must customize this loadout"

    /**
     * Time of the last allowed click, shared by all screens.
     */
    private var lastClick = 0L

    fun init() {
        ScreenEvents.AFTER_INIT.register { _, screen, _, _ ->
            if (screen !is AbstractContainerScreen<*>) return@register

            // Returning false from an allow event cancels it, so press returning true consumes the
            // input.
            ScreenKeyboardEvents.allowKeyPress(screen).register { _, event ->
                !press(screen, InputConstants.getKey(event))
            }

            ScreenMouseEvents.allowMouseClick(screen).register { _, event ->
                !press(screen, InputConstants.Type.MOUSE.getOrCreate(event.button()))
            }
        }
    }

    // Returns true when the input was handled by the loadout menu and should be consumed.
    private fun press(screen: AbstractContainerScreen<*>, pressed: InputConstants.Key): Boolean {
        if (!Keybinds.loadoutKeybinds || pressed == InputConstants.UNKNOWN) return false

        val (current, max) = TITLE.find(screen.title.string)?.destructured
            ?.let { it.component1().toIntOrNull() to it.component2().toIntOrNull() }
            ?: return false
        if (current == null || max == null) return false

        val slot = when {
            pressMatches(pressed, Keybinds.loadoutNextPageKey) -> {
                // On the last page the key is still consumed, but nothing is clicked.
                if (current >= max) return true
                NEXT_PAGE_SLOT
            }

            pressMatches(pressed, Keybinds.loadoutPreviousPageKey) -> {
                if (current <= 1) return true
                PREVIOUS_PAGE_SLOT
            }

            else -> {
                val index = Keybinds.loadoutKeys.indexOfFirst { pressMatches(pressed, it) }
                if (index == -1) return false
                // A locked or unused loadout slot swallows the key without clicking.
                LOADOUT_SLOTS[index].takeIf { usable(screen, it) } ?: return true
            }
        }

        val now = System.currentTimeMillis()
        // Within 200 ms of the last click, input is consumed without clicking, e.g. a press 150 ms
        // later.
        if (now - lastClick < CLICK_COOLDOWN_MS) return true
        lastClick = now

        val player = SBOKotlin.mc.player ?: return true
        val gameMode = SBOKotlin.mc.gameMode ?: return true
        // Button 0 with PICKUP sends a plain left click on the slot.
        gameMode.handleContainerInput(screen.menu.containerId, slot, 0, ContainerInput.PICKUP, player)
        return true
    }

    private fun usable(screen: AbstractContainerScreen<*>, slot: Int): Boolean {
        val stack = screen.menu.slots.getOrNull(slot)?.item ?: return false
        if (stack.isEmpty || LOCKED.containsMatchIn(stack.hoverName.string)) return false

        // A stack with no lore counts as usable; otherwise any lore line asking to customize marks
        // it unused.
        val lore = stack.get(DataComponents.LORE)?.lines() ?: return true
        return lore.none { it.string.contains(UNUSED) }
    }

    private fun pressMatches(pressed: InputConstants.Key, keyName: String): Boolean =
        KeybindEntry.keyOf(keyName) == pressed
}
