package net.selvotec.mod.utils.data

import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.Player
import net.selvotec.mod.utils.data.cloud.CloudSync
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.overlay.OverlayManager

/**
 * Moves the SBO settings and data over to the new account when the player switches
 * Minecraft account while no world is loaded.
 */
object AccountSwitch {
    // Account a switch already failed for, so it isn't retried and logged again on every poll
    private var failedFor: String? = null

    fun init() {
        Register.onTick(20) {
            // Only switch while no world is loaded
            if (SBOKotlin.mc.level != null) return@onTick
            if (SboFolder.sameAccount()) return@onTick
            // No readable account UUID yet, so skip and retry on a later poll.
            val to = runCatching { Player.accountUuid() }.getOrNull() ?: return@onTick
            if (to == failedFor) return@onTick
            try {
                switch()
                failedFor = null
            } catch (e: Exception) {
                // Another account is still tried, and a successful switch clears this.
                failedFor = to
                SBOKotlin.logger.error("[sbo] Could not switch the SBO settings and data to account $to", e)
            }
        }
    }

    private fun switch() {
        val from = SboFolder.uuid
        // Saved first so pending changes land in the previous account's folder.
        SBOKotlin.settings.save()
        DataManager.switchAccount { SboFolder.switchAccount() }
        // Read after the folder switch, so these are the new account's settings.
        SBOKotlin.settings.loadFrom(SboFolder.account)

        CloudSync.onAccountSwitch()

        OverlayManager.reloadPositions()
        SBOKotlin.logger.info("[sbo] Switched the SBO settings and data from account $from to ${SboFolder.uuid}")
    }
}
