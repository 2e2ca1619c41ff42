/*
 * Holds the party finder's saved state as mutable fields with defaults, plus the PartyDraft and
 * FavoritePlayer records it keeps in its map and list. Nothing here changes the fields; save()
 * hands DataManager a reference to its partyFinderConfigState property, not this object.
 */
package net.selvotec.mod.utils.data.configs.partyfinder

import net.selvotec.mod.utils.data.DataManager

/** The party finder's own saved state: hints, Hypixel queue, menu buttons, look, drafts and lists. */
class PartyFinderConfigState {
    var eventHints = true
    var dragonHints = true
    var safariHints = true
    var scathaHints = true
    var hintsShownAt: MutableMap<String, Long> = mutableMapOf()

    var hypixelOffer = true
    var hypixelAutoDelist = false
    var hypixelDelistQuestion = true
    var hypixelOfferPausedOn: String? = null
    var lastKuudraTier: String? = null

    var menuButtons = true
    var menuButtonOffsetX: Int? = null
    var menuButtonOffsetY: Int? = null

    var theme: String? = null
    var font: String? = null
    var ownFont = false
    var uiScale = 1.0
    var recombobulated = false

    var drafts: MutableMap<String, PartyDraft> = mutableMapOf()
    var blockedPlayers: MutableSet<String> = mutableSetOf()
    var viewerFavorites: MutableList<FavoritePlayer> = mutableListOf()

    fun save() = DataManager.save(DataManager::partyFinderConfigState)
}

/** A party the player set up to list, kept per party type and sub type. */
data class PartyDraft(
    var partyType: String,
    var subType: String = "",
    var note: String = "",
    var partySize: Int = 5,
    var reqs: MutableMap<String, String> = mutableMapOf(),
    var options: MutableMap<String, String> = mutableMapOf(),
    var wantedRoles: MutableList<String> = mutableListOf(),
    var ownRole: String? = null,
) {
    /**
     * Joins type and sub type with a slash, so "A" and "B" give "A/B", while an empty sub type
     * gives just "A".
     */
    val key: String get() = if (subType.isEmpty()) partyType else "$partyType/$subType"

    /**
     * A plain copy() would share reqs, options and wantedRoles with the original; this gives the
     * copy new ones, so editing it leaves the stored draft unchanged.
     */
    fun deepCopy() = copy(reqs = reqs.toMutableMap(), options = options.toMutableMap(), wantedRoles = wantedRoles.toMutableList())
}

data class FavoritePlayer(val uuid: String, val name: String)
