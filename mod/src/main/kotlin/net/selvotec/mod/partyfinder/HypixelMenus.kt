/*
 * Adds a draggable "SBO Party Finder" button to chest-style container screens and reads item names
 * and lore from the container's own slots. Every position is worked out from a computed chest
 * corner: a centred image 176 wide and 114 plus 18 per row tall. addPartyButton adds a hidden
 * button, shows it on a later tick once show agrees, and registers click, drag and release hooks
 * that share one local grab offset. Releasing a drag stores the button's offset from the corner in
 * config, and place reuses it. A right click switches the feature off in config.
 */
package net.selvotec.mod.partyfinder

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents
import net.fabricmc.fabric.api.client.screen.v1.Screens
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.core.component.DataComponents
import net.minecraft.network.chat.Component
import net.minecraft.world.inventory.ChestMenu
import net.minecraft.world.inventory.Slot
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.partyfinder.gui.PartyFinderGui
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager

object HypixelMenus {
    private const val CHEST_WIDTH = 176
    private const val CHEST_BASE_HEIGHT = 114
    private const val SLOT_SIZE = 18
    private const val ITEM_SIZE = 16
    private const val BUTTON_WIDTH = 100
    private const val BUTTON_HEIGHT = 20

    /**
     * For each non-empty slot outside the player inventory, yields the item name followed by its
     * lore lines, all with formatting stripped.
     */
    fun lines(screen: AbstractContainerScreen<*>): List<String> = items(screen).flatMap { slot ->
        listOf(TextUtil.removeFormatting(slot.item.hoverName)) + loreOf(slot)
    }

    fun loreOf(slot: Slot): List<String> =
        slot.item.get(DataComponents.LORE)?.lines().orEmpty().map(TextUtil::removeFormatting)

    /**
     * Hit-tests against the 16 px item area rather than the 18 px slot pitch, so the gaps between
     * items match nothing; non-chest menus give null.
     */
    fun slotAt(screen: AbstractContainerScreen<*>, mouseX: Double, mouseY: Double): Slot? {
        val corner = corner(screen) ?: return null
        val (cornerX, cornerY) = corner
        return items(screen).find { slot ->
            mouseX >= cornerX + slot.x && mouseX < cornerX + slot.x + ITEM_SIZE &&
                mouseY >= cornerY + slot.y && mouseY < cornerY + slot.y + ITEM_SIZE
        }
    }

    fun addPartyButton(
        screen: AbstractContainerScreen<*>,
        key: String,
        tooltip: String,
        onUse: () -> Unit = {},
        show: (AbstractContainerScreen<*>) -> Boolean,
    ) {
        if (!DataManager.partyFinderConfigState.menuButtons) return
        // Screens whose menu is not a ChestMenu get no button, since every position depends on the
        // corner.
        corner(screen) ?: return

        val button = Button.builder(Component.literal("SBO Party Finder")) {
            onUse()
            SBOKotlin.mc.player?.closeContainer()
            // Opening is handed to the client scheduler instead of being called inline, after the
            // container close has been requested.
            SBOKotlin.mc.schedule { PartyFinderGui.openParties(key) }
        }
            .bounds(0, 0, BUTTON_WIDTH, BUTTON_HEIGHT)
            .tooltip(
                Tooltip.create(
                    Component.literal(tooltip).append(
                        Component.literal("\n\nShift + drag to move it. Right click to hide these buttons.")
                            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC),
                    ),
                ),
            )
            .build()
        // Stays hidden until the tick hook finds show true.
        button.visible = false
        Screens.getWidgets(screen).add(button)
        place(screen, button)

        ScreenEvents.afterTick(screen).register {
            // Once visible, show is not asked again; while menuButtons is off, the button is never
            // revealed.
            if (!button.visible && DataManager.partyFinderConfigState.menuButtons) {
                button.visible = show(screen)
            }
        }

        // Holds the cursor's offset from the button's top-left corner during a Shift-drag, and is
        // null otherwise; the three mouse hooks below share it.
        var grab: Pair<Double, Double>? = null
        
        // Right click on the button hides the buttons; Shift + left click starts dragging it
        ScreenMouseEvents.allowMouseClick(screen).register { _, event ->
            if (!button.visible) return@register true
            if (!button.isMouseOver(event.x(), event.y())) return@register true
            
            // Mouse button 1 is the right button, 0 the left.
            if (event.buttonInfo().button() == 1) {
                // Right click hides all buttons
                button.visible = false
                turnOffButtons()
                // Consume the click
                return@register false
            }
            
            if (event.buttonInfo().button() == 0 && event.hasShiftDown()) {
                // Example: a click at (130, 50) on a button at (100, 40) stores (30, 10); dragging
                // to (200, 90) then moves the button to (170, 80).
                grab = event.x() - button.x to event.y() - button.y
                // Consume the click so it doesn't press the button
                return@register false
            }
            
            return@register true
        }
        
        ScreenMouseEvents.allowMouseDrag(screen).register { _, event, _, _ ->
            val offset = grab ?: return@register true
            moveTo(screen, button, (event.x() - offset.first).toInt(), (event.y() - offset.second).toInt())
            return@register false
        }
        
        ScreenMouseEvents.allowMouseRelease(screen).register { _, _ ->
            if (grab == null) return@register true
            grab = null
            // The position is persisted only on release, not on every drag step.
            saveOffset(screen, button)
            return@register false
        }
    }

    private fun place(screen: AbstractContainerScreen<*>, button: Button) {
        val (cornerX, cornerY) = corner(screen) ?: return
        val cfg = DataManager.partyFinderConfigState
        val ox = cfg.menuButtonOffsetX
        val oy = cfg.menuButtonOffsetY
        // A saved position is used only when both offsets are set; otherwise the default placement
        // below applies.
        if (ox != null && oy != null) {
            moveTo(screen, button, cornerX + ox, cornerY + oy)
            return
        }
        // Example: on a 427x240 screen with a 3-row chest, the corner is (125, 36), so above = 14
        // and the button goes to (125, 14).
        val above = cornerY - BUTTON_HEIGHT - 2
        val right = cornerX + CHEST_WIDTH + 4
        val (x, y) = when {
            above >= 0 -> cornerX to above
            right + BUTTON_WIDTH <= screen.width -> right to cornerY
            else -> cornerX to 0
        }
        button.setPosition(x, y)
    }

    private fun moveTo(screen: AbstractContainerScreen<*>, button: Button, x: Int, y: Int) {
        // The coerceAtLeast(0) keeps the clamp range valid when the screen is narrower or shorter
        // than the button.
        button.setPosition(
            x.coerceIn(0, (screen.width - BUTTON_WIDTH).coerceAtLeast(0)),
            y.coerceIn(0, (screen.height - BUTTON_HEIGHT).coerceAtLeast(0)),
        )
    }

    private fun saveOffset(screen: AbstractContainerScreen<*>, button: Button) {
        val (cornerX, cornerY) = corner(screen) ?: return
        val cfg = DataManager.partyFinderConfigState
        // Stored relative to the corner, so the button follows the chest when the screen size or
        // row count changes.
        cfg.menuButtonOffsetX = button.x - cornerX
        cfg.menuButtonOffsetY = button.y - cornerY
        cfg.save()
    }

    private fun turnOffButtons() {
        val cfg = DataManager.partyFinderConfigState
        cfg.menuButtons = false
        cfg.save()
        Chat.chat(
            "§6[SBO] §eSBO buttons in Hypixel menus are hidden. You can turn them back on in the settings of /sbopf.",
        )
    }

    private fun items(screen: AbstractContainerScreen<*>): List<Slot> {
        val own = SBOKotlin.mc.player?.inventory
        return screen.menu.slots.filter { it.container != own && !it.item.isEmpty }
    }

    private fun corner(screen: AbstractContainerScreen<*>): Pair<Int, Int>? {
        val menu = screen.menu as? ChestMenu ?: return null
        // Integer division rounds the centred corner down by half a pixel on odd differences.
        val imageHeight = CHEST_BASE_HEIGHT + menu.rowCount * SLOT_SIZE
        return (screen.width - CHEST_WIDTH) / 2 to (screen.height - imageHeight) / 2
    }
}
