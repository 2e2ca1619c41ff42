/*
 * Returns the configured delay only when the fast AOTV option is on and the main-hand item is
 * AOTV; otherwise returns -1.
 */
package net.selvotec.mod.qol

import net.minecraft.client.player.LocalPlayer
import net.selvotec.mod.settings.categories.General
import net.selvotec.mod.utils.game.ItemLookup

object FastAotv {
    private const val AOTV = "ASPECT_OF_THE_VOID"

    @JvmStatic
    fun delay(player: LocalPlayer?): Int {
        if (!General.fastAotv || player == null) {
            return -1
        }

        if (ItemLookup(player.mainHandItem).sbId != AOTV) {
            return -1
        }

        // Settings below 2 become 2.
        return General.fastAotvDelay.coerceAtLeast(2)
    }
}
