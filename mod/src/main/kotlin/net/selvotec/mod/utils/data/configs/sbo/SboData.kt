/*
 * Holds account-wide data as mutable fields with defaults: the SBO key, drop counters and
 * back-to-back flags, tracker layout, version markers, cloud sync state by key, customizer
 * settings and profile names. No field is changed inside the class; save() hands DataManager a
 * reference to its sboData property.
 */
package net.selvotec.mod.utils.data.configs.sbo

import net.selvotec.mod.utils.data.DataManager

/** The account-wide data of SboData.json. */
class SboData {
    var sboKey: String = ""

    var mobsSinceInq = 0
    var inqsSinceChim = 0
    var inqsSinceLsChim = 0
    var minotaursSinceStick = 0
    var champsSinceRelic = 0
    var kingSinceWool = 0
    var kingSinceLsWool = 0
    var mantiSinceCore = 0
    var mantiSinceLsCore = 0
    var mantiSinceStinger = 0
    var mantiSinceLsStinger = 0
    var sphinxSinceFood = 0
    var sphinxSinceLsFood = 0
    var sphinxSinceLooting = 0
    var sphinxSinceLsLooting = 0

    var b2bStick = false
    var b2bChim = false
    var b2bChimLs = false
    var b2bInq = false
    var b2bCore = false
    var b2bCoreLs = false
    var b2bWool = false
    var b2bWoolLs = false
    var b2bStinger = false
    var b2bStingerLs = false
    var b2bFood = false
    var b2bFoodLs = false
    var b2bLooting = false
    var b2bLootingLs = false

    /**
     * Kept as a read-only List, like rareMobKillTimeBestsNs and partyBlacklist, so a change means
     * assigning a new collection, unlike the mutable sets and maps beside them.
     */
    var chainTargets: List<ChainTarget> = emptyList()
    var bobbyDisabledBySbo = false
    var trackerLookAnswered = false
    var hideTrackerLines: MutableSet<String> = mutableSetOf()
    var trackerOrder: MutableMap<String, List<String>> = mutableMapOf()
    var collapsedOverlays: MutableSet<String> = mutableSetOf()
    var rareMobKillTimeBestsNs: Map<String, Long> = emptyMap()
    var achievements: MutableSet<Int> = mutableSetOf()
    var highestDropMagicFind = 0
    var settingsVersion = ""
    var settingsPreviousVersion = ""
    var whatsNewOpenedVersion = ""
    var whatsNewChatVersion = ""
    var cloudSync: MutableMap<String, CloudSyncState> = mutableMapOf()
    var cloudSyncUiScale = 1.0
    var customizerAccess: MutableMap<String, Boolean> = mutableMapOf()
    /**
     * Nullable here, while DianaStatsData keeps its own currentCoaUuid as a non-null String.
     */
    var currentCoaUuid: String? = null
    var partyBlacklist: List<String> = emptyList()
    /** SkyBlock profile names by profile id. */
    var profileNames: MutableMap<String, String> = mutableMapOf()

    var customizerInTab = true
    var customizerInChat = true
    var customizerOwnInF5 = true
    var customizerNamesTag = true
    var customizerReplaceEverywhere = false
    var customizerAnimationsOfOthers = true
    var customizerMotionOfOthers = true
    var customizerAnimationsInTab = true
    var customizerLooksOfOthers = true
    var customizerSizesOfOthers = true
    /**
     * Unlike the Boolean switches above, these two hold a string setting, "all" by default.
     */
    var customizerNamesInChat = "all"
    var customizerAnimationsInChat = "all"
    /**
     * Float sizes starting at 1.0f, while cloudSyncUiScale is a Double.
     */
    var customizerLineSize = 1.0f
    var customizerNameSize = 1.0f

    fun save() = DataManager.save(DataManager::sboData)
}
