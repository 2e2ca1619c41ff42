/*
 * Reports whether a key is held: mouse buttons come from a set that onKeyMappingSet press and
 * release calls keep current, while keyboard keys are polled from the window. While any screen is
 * open, nothing counts as down.
 */
package net.selvotec.mod.utils.input

import com.mojang.blaze3d.platform.InputConstants
import com.mojang.blaze3d.platform.InputConstants.Key
import com.mojang.blaze3d.platform.InputConstants.Type
import com.mojang.blaze3d.platform.InputConstants.UNKNOWN
import net.selvotec.mod.SBOKotlin.mc
import net.selvotec.mod.config.KeybindEntry

object KeyInput {
    private val mouseDown = HashSet<Int>()

    @JvmStatic
    fun onKeyMappingSet(key: Key, down: Boolean) {
        if (key.type != Type.MOUSE) return
        if (down) mouseDown.add(key.value) else mouseDown.remove(key.value)
    }

    fun isDown(keyName: String): Boolean = isDown(KeybindEntry.keyOf(keyName))

    fun isDown(key: Key): Boolean {
        if (mc.gui.screen() != null) {
            // Every tracked button is dropped, so a mouse button must be pressed again after the
            // screen closes to count as down.
            mouseDown.clear()
            return false
        }
        if (key == UNKNOWN) return false
        return when (key.type) {
            Type.MOUSE -> key.value in mouseDown
            Type.KEYSYM -> InputConstants.isKeyDown(mc.window, key.value)
            else -> false
        }
    }
}
