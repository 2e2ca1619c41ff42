/*
 * Holds the Debug category's three switches, each a delegated boolean entry; only
 * separateAlphaData reacts when changed.
 */
package net.selvotec.mod.settings.categories

import net.selvotec.mod.config.Category
import net.selvotec.mod.config.EntriesBuilder.Companion.literal
import net.selvotec.mod.utils.data.AlphaData

object Debug : Category("Debug") {
    override val description = "For testing SBO; leave these as they are."

    /**
     * Any change reruns AlphaData.check, the same call HypixelModApi makes on the hello packet and
     * on disconnect; the listener ignores the two values it is given.
     */
    var separateAlphaData: Boolean by boolean(true) {
        name = literal("Separate Alpha Data")
        description = literal("Keeps the trackers of the Alpha network apart from the main ones.")
    }.changeListener { _, _ -> AlphaData.check() }

    var lootshareDisplayTest: Boolean by boolean(false) {
        name = literal("Lootshare Display Test")
        description = literal("Shows the lootshare display on every mob, to test it.")
    }

    var sendBurrowSpots: Boolean by boolean(true) {
        name = literal("Send Burrow Spots")
        description = literal("Sends the places of the burrows you dig to SBO, to improve the guesses.")
    }
}
