/*
 * Periodically sends an active-user count request to the mod's API while the player is in
 * Skyblock, logging bad responses and errors. The request runs from a tick hook registered in
 * init.
 */
package net.selvotec.mod.utils.http

import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.game.World

object ActiveUsers {

    fun init() {
        Register.onTick(4800) {
            // Outside Skyblock the tick does nothing.
            if (World.isInSkyblock()) {
                countActiveUser();
            }
        }
    }

    private fun countActiveUser() {
        SboApi.countActiveUsers()
            .result { response ->
                if (!response.isSuccessful()) {
                    // Failures are only logged, with no retry.
                    SBOKotlin.logger.error("Failed to count active players: ${response.code} ${response.message}")
                }
            }
            .error { exception ->
                SBOKotlin.logger.error("Error while counting active players", exception)
            }
    }
}
