/*
 * Checks the switch between normal and Alpha Network tracker data. A hello packet from the Hypixel
 * mod API with the BETA environment makes DataManager use separate Alpha data. Turning
 * Debug.separateAlphaData off switches back. A PRODUCTION hello keeps it off. A running timer has
 * to survive each swap.
 */
package net.selvotec.mod.utils.data

import net.hypixel.modapi.HypixelModAPI
import net.hypixel.modapi.packet.ClientboundHelloPacket
import net.selvotec.mod.TestHost
import net.selvotec.mod.settings.categories.Debug
import net.selvotec.mod.utils.SboTimerManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AlphaDataTest {
    private val host = TestHost.also { it.mc }

    @Test
    fun onTheAlphaNetworkTheTrackersCountApartUntilSeparateAlphaDataIsOffAndTheTimerRunsOn() {
        // 42 goes into the normal mayor tracker before the switch, so it can be checked later.
        DataManager.dianaTrackerMayorData.items.COA_COINS = 42
        val timer = SboTimerManager.timerCoaMayor
        timer.start()
        HypixelModAPI.getInstance().handle(ClientboundHelloPacket(ClientboundHelloPacket.Environment.BETA))
        // The switch happens on ticks, so a few are run before checking.
        host.ticks(3)
        assertTrue(DataManager.alphaActive)
        assertTrue(host.chat.last().contains("Alpha Network: using separate tracker data"))
        // Written while Alpha is active, this 7 goes into the Alpha tracker only.
        DataManager.dianaTrackerMayorData.items.COA_COINS = 7
        // The timer swapped twice (around the switch and inside it) still runs, into the alpha tracker.
        assertTrue(timer.running)

        Debug.separateAlphaData = false
        host.ticks(3)
        assertFalse(DataManager.alphaActive)
        // Switching back brings the untouched 42 back; the 7 stayed with the Alpha data.
        assertEquals(42, DataManager.dianaTrackerMayorData.items.COA_COINS)
        assertTrue(timer.running)
        timer.pause()
        Debug.separateAlphaData = true
        // With the setting back on, a PRODUCTION hello still leaves Alpha off.
        HypixelModAPI.getInstance().handle(ClientboundHelloPacket(ClientboundHelloPacket.Environment.PRODUCTION))
        host.ticks(3)
        assertFalse(DataManager.alphaActive)
    }
}
