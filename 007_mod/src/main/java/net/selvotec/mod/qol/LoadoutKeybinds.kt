/*
 * Turns configured keys and mouse buttons into clicks on container screens whose title reads like
 * "(n/m) Loadouts", pressing a loadout button or a page arrow. After each container screen is set
 * up, init attaches a key filter and a mouse filter to it, and both call press. press returns true
 * when it has taken the input, so the filter returns false and the screen never sees it. press
 * reads the page numbers from the title, picks a slot and checks that the loadout can be used. It
 * then applies a click cooldown kept in the single shared lastClickNanos field, and finally sends
 * a left click on that slot.
 */
package net.selvotec.mod.qol

import com.mojang.blaze3d.platform.InputConstants
import java.util.concurrent.TimeUnit
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.core.component.DataComponents
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.component.ItemLore
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.config.KeybindEntry
import net.selvotec.mod.settings.categories.Keybinds

object LoadoutKeybinds {

    /**
     * Group 1 is the current page and group 2 the page count, so "(2/3) Loadouts" gives 2 and 3;
     * the optional s also matches the singular.
     */
    private val TITLE = Regex("""\((\d+)/(\d+)\) Loadouts?""")

    // Container slots of the loadout buttons, in the order of the configured loadout keys
    private val LOADOUT_SLOTS = intArrayOf(
        14, 15, 16,
        23, 24, 25,
        32, 33, 34,
        41, 42, 43
    )
    private const val PREVIOUS_PAGE_SLOT = 17
    private const val NEXT_PAGE_SLOT = 44

    /**
     * 200 ms is the minimum gap between clicks, and it covers every screen and key because
     * lastClickNanos is one shared field.
     */
    private val CLICK_COOLDOWN_NANOS = TimeUnit.MILLISECONDS.toNanos(200)

    /**
     * Stays null until the first click, so the first click is never held back.
     */
    private var lastClickNanos: Long? = null

    private val LOCKED = Regex("""Loadout \d+ Locked""")
    // Lore line shown on loadouts that have not been set up yet
    private const val UNUSED = "You must customize this loadout"

    fun init() {
        ScreenEvents.AFTER_INIT.register { _, screen, _, _ ->
            if (screen !is AbstractContainerScreen<*>) return@register
            // Negated because press returns true when it takes the key, and false here stops the
            // screen from handling it.
            ScreenKeyboardEvents.allowKeyPress(screen).register { _, event ->
                !press(screen, InputConstants.getKey(event))
            }
            ScreenMouseEvents.allowMouseClick(screen).register { _, event ->
                !press(screen, InputConstants.Type.MOUSE.getOrCreate(event.button()))
            }
        }
    }

    private fun press(screen: AbstractContainerScreen<*>, pressed: InputConstants.Key): Boolean {
        // Returning false lets the input reach the screen as usual.
        if (!Keybinds.loadoutKeybinds || pressed == InputConstants.UNKNOWN) return false
        val match = TITLE.find(screen.title.string) ?: return false
        val current = match.groupValues[1].toIntOrNull() ?: return false
        val max = match.groupValues[2].toIntOrNull() ?: return false
        val slot = when {
            // On the last page, for example 3/3, the next-page key is still taken but sends no
            // click.
            pressMatches(pressed, Keybinds.loadoutNextPageKey) ->
                if (current >= max) return true else NEXT_PAGE_SLOT
            pressMatches(pressed, Keybinds.loadoutPreviousPageKey) ->
                if (current <= 1) return true else PREVIOUS_PAGE_SLOT
            else -> {
                // A key's position in loadoutKeys chooses the slot at the same position in
                // LOADOUT_SLOTS.
                val index = Keybinds.loadoutKeys.indexOfFirst { pressMatches(pressed, it) }
                if (index == -1) return false
                val target = LOADOUT_SLOTS[index]
                // A locked or unset loadout takes the key without clicking.
                if (!usable(screen, target)) return true
                target
            }
        }
        val now = System.nanoTime()
        // Inside the cooldown the input is still taken, but no click is sent.
        lastClickNanos?.let { if (now - it < CLICK_COOLDOWN_NANOS) return true }
        lastClickNanos = now

        val player = SBOKotlin.mc.player ?: return true
        // Button 0 with PICKUP clicks the slot as a plain left click would.
        SBOKotlin.mc.gameMode?.handleContainerInput(
            screen.menu.containerId, slot, 0,
            ContainerInput.PICKUP, player
        )
        return true
    }

    private fun usable(screen: AbstractContainerScreen<*>, slot: Int): Boolean {
        // A slot index beyond the menu's slots, or an empty stack, counts as unusable.
        val item = screen.menu.slots.getOrNull(slot)?.item ?: return false
        if (item.isEmpty) return false
        if (LOCKED.containsMatchIn(item.hoverName.string)) return false
        // An item with no lore has nothing marking it unset, so it is usable.
        val lore = item.get(DataComponents.LORE) ?: return true
        return lore.lines().none { it.string.contains(UNUSED) }
    }

    private fun pressMatches(pressed: InputConstants.Key, keyName: String): Boolean {
        return KeybindEntry.keyOf(keyName) == pressed
    }
}
