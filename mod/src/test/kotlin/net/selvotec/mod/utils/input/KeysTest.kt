/*
 * Tests input features through the test host's client: marking vanilla keys that share a key with
 * an SBO keybind, number keys that click loadouts, the Aspect of the Void use delay, KeyInput's
 * mouse state while screens are open, and the cursor position across GuiLib screens. press sends
 * one press and one release of a named key. Tests that change a setting or binding set it back in
 * finally.
 */
package net.selvotec.mod.utils.input

import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.client.gui.screens.inventory.ContainerScreen
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen
import net.minecraft.core.component.DataComponents
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.component.CustomData
import net.selvotec.mod.settings.categories.General
import net.minecraft.network.chat.Component
import net.minecraft.world.Container
import net.minecraft.world.inventory.ChestMenu
import net.minecraft.world.item.ItemStack
import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.fabric.GuiLib
import net.selvotec.mod.TestHost
import net.selvotec.mod.settings.categories.Keybinds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class KeysTest {
    private val host = TestHost.also { it.mc }
    private val mc get() = host.mc

    private fun press(name: String) {
        // The key name gives its code, so press("1") sends the code of key.keyboard.1.
        val code = InputConstants.getKey("key.keyboard.$name").value
        mc.keyboardHandler.keyPress(code, true)
        mc.keyboardHandler.keyPress(code, false)
    }

    @Test
    fun aVanillaKeyBoundLikeAnSboKeyIsMarkedInTheControls() {
        Keybinds.guessWarpKey = "key.keyboard.g"
        try {
            mc.options.keyMappings.first { it.name == "key.drop" }.setKey(InputConstants.getKey("key.keyboard.g"))
            mc.gui.setScreen(KeyBindsScreen(null, mc.options))
            val entries = (mc.gui.screen() as KeyBindsScreen).keyBindsList!!.children()
            val drop = entries.first { it.name.string == "key.drop" }
            // Drop now shares G with Guess Warp, so its row is marked and the tooltip names the
            // SBO key, while jump, left alone, is not.
            assertTrue(drop.hasCollision())
            assertEquals("Also bound in SBO: Guess Warp", drop.changeButton.tooltip!!.message.string)
            assertFalse(entries.first { it.name.string == "key.jump" }.hasCollision())
            // The same clash from the SBO side: Guess Warp lists only key.drop.
            assertEquals(listOf("key.drop"), Keybinds.entries.first { it.id == "guessWarpKey" }.let { (it as net.selvotec.mod.config.KeybindEntry).conflicts() })
        } finally {
            mc.options.keyMappings.first { it.name == "key.drop" }.setKey(InputConstants.getKey("key.keyboard.q"))
            Keybinds.guessWarpKey = "key.keyboard.unknown"
            mc.gui.setScreen(null)
        }
    }

    @Test
    fun loadoutKeysClickUsableLoadoutsOnlyInTheLoadoutsMenu() {
        val container = Container(54)
        // Slot 14 holds a usable loadout, slot 15 one named Locked.
        container.setItem(14, ItemStack("item").apply { set(DataComponents.CUSTOM_NAME, Component.literal("Loadout 1")) })
        container.setItem(15, ItemStack("item").apply { set(DataComponents.CUSTOM_NAME, Component.literal("Loadout 2 Locked")) })
        mc.gui.setScreen(ContainerScreen(ChestMenu(7, container), Component.literal("(1/2) Loadouts")))
        val sent = host.sent.size
        // Pressing 2 sends nothing for the locked loadout and 1 clicks slot 14 of window 7, so
        // exactly one click goes out.
        press("2")
        press("1")
        assertEquals(listOf("<click container 7 slot 14 button 0 PICKUP>"), host.sent.drop(sent))

        // In a menu not titled Loadouts the same key sends nothing, so the count stays one above
        // the start.
        mc.gui.setScreen(ContainerScreen(ChestMenu(8, container), Component.literal("Museum")))
        Thread.sleep(250)
        press("1")
        assertEquals(sent + 1, host.sent.size)
        mc.gui.setScreen(null)
    }

    @Test
    fun fastAotvSetsTheUseDelayOnlyForAnAspectOfTheVoid() {
        val aotv = ItemStack("item").apply { set(DataComponents.CUSTOM_DATA, CustomData.of(CompoundTag().apply { putString("id", "ASPECT_OF_THE_VOID") })) }
        mc.player!!.setItemInHand(InteractionHand.MAIN_HAND, aotv)
        mc.startUseItem()
        // 4 is the usual delay; fast AOTV lowers it to 2 only while the held item's id is
        // ASPECT_OF_THE_VOID.
        assertEquals(4, mc.rightClickDelay())
        General.fastAotv = true
        try {
            mc.startUseItem()
            assertEquals(2, mc.rightClickDelay())
            mc.player!!.setItemInHand(InteractionHand.MAIN_HAND, ItemStack("item"))
            mc.startUseItem()
            assertEquals(4, mc.rightClickDelay())
        } finally {
            General.fastAotv = false
        }
    }

    @Test
    fun mouseButtonsAreDownOnlyWhileNoScreenIsOpen() {
        mc.mouseHandler.onButton(1, true)
        // Button 1 is the right button; it counts as down only until a screen opens, even while
        // still held.
        assertTrue(KeyInput.isDown("key.mouse.right"))
        mc.gui.setScreen(KeyBindsScreen(null, mc.options))
        assertFalse(KeyInput.isDown("key.mouse.right"))
        mc.gui.setScreen(null)
        mc.mouseHandler.onButton(1, false)
        assertFalse(KeyInput.isDown("key.mouse.right"))
    }

    @Test
    fun theCursorStaysPutBetweenTwoGuiLibScreens() {
        val empty = component<Unit>("Empty") { }
        GuiLib.open(empty, emptyList(), "First")
        // The cursor moves in the first screen; after closing it and opening another, the position
        // is still 10, 20.
        mc.mouseHandler.setPos(10.0, 20.0)
        mc.gui.setScreen(null)
        GuiLib.open(empty, emptyList(), "Second")
        assertEquals(10.0, mc.mouseHandler.xpos())
        assertEquals(20.0, mc.mouseHandler.ypos())
        mc.gui.setScreen(null)
    }
}
