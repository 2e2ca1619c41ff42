/*
 * Declares the settings that steer the warp keys: which extra warps they may use, and three
 * switches for how burrow distances and order are judged. The allowed warps start as those
 * AdditionalHubWarps entries whose warpPoint is already unlocked.
 */
package net.selvotec.mod.settings.categories

import net.selvotec.mod.config.Category
import net.selvotec.mod.config.EntriesBuilder.Companion.literal
import net.selvotec.mod.utils.waypoint.AdditionalHubWarps

object Warps : Category("Warps") {
    override val description = "How the warp keys pick where to go."

    /** The warps the keys may send besides /warp hub; at first those every player has. */
    var allowedWarps by options(AdditionalHubWarps.entries.filter { it.warpPoint.unlocked }) {
        name = literal("Allowed Warps")
        description = literal("The warps the warp keys and the route may use besides /warp hub. Pick only the ones you have unlocked.")
    }

    var ignoreYLevel: Boolean by boolean(false) {
        name = literal("Ignore Y Level")
        description = literal("Measures distances to burrows without height.")
    }

    /**
     * Defaults to on, like chainEndsLast; ignoreYLevel defaults to off.
     */
    var groupNearbyBurrows: Boolean by boolean(true) {
        name = literal("Group Nearby Burrows")
        description = literal("Counts burrows close to each other as one stop when picking the order.")
    }

    var chainEndsLast: Boolean by boolean(true) {
        name = literal("Chain Ends Last")
        description = literal("Digs the end of a chain after the other burrows around it.")
    }
}
