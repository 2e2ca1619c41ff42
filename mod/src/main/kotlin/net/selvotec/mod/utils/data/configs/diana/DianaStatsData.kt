/*
 * Holds one SkyBlock profile's Diana drop statistics as plain mutable fields: counts since each
 * drop, back-to-back flags, Long date values, the highest magic find per drop and the primary
 * Crown of Avarice uuid. The class has no logic of its own; its fields are read and written
 * directly and kept with save().
 */
package net.selvotec.mod.utils.data.configs.diana

import net.selvotec.mod.utils.data.DataManager

/** The drop counters of dianaStats.json, kept per SkyBlock profile. */
class DianaStatsData {
    /**
     * Counters start at 0, and nothing in this class increments or resets them.
     */
    var mobsSinceInq = 0
    var inqsSinceChim = 0
    var inqsSinceLsChim = 0
    var minotaursSinceStick = 0
    var champsSinceRelic = 0
    var mobsSinceKing = 0
    var kingSinceWool = 0
    var kingSinceLsWool = 0
    var mobsSinceManti = 0
    var mantiSinceCore = 0
    var mantiSinceLsCore = 0
    var mantiSinceStinger = 0
    var mantiSinceLsStinger = 0
    var mobsSinceSphinx = 0
    var sphinxSinceFood = 0
    var sphinxSinceLsFood = 0
    var sphinxSinceLooting = 0
    var sphinxSinceLsLooting = 0

    var b2bStick = false
    var b2bChim = false
    var b2bChimLs = false
    var b2bInq = false
    var b2bKing = false
    var b2bManti = false
    var b2bSphinx = false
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
     * Dates are Longs with a default of 0; this class never sets them.
     */
    var lastInqDate = 0L
    var lastKingDate = 0L
    var lastMantiDate = 0L
    var lastSphinxDate = 0L
    var inqsLastDate = 0L
    var kingLastDate = 0L
    var mantiLastDate = 0L
    var sphinxLastDate = 0L

    var highestStickMagicFind = 0
    var highestChimMagicFind = 0
    var highestCoreMagicFind = 0
    var highestWoolMagicFind = 0
    var highestStingerMagicFind = 0
    var highestFoodMagicFind = 0
    var highestLootingMagicFind = 0
    var highestRelicMagicFind = 0

    /** The uuid of the primary Crown of Avarice, "" while none is set. */
    var currentCoaUuid = ""

    /**
     * Passes DataManager a reference to its dianaStatsData property rather than this instance, the
     * same call shape the other config classes use in their save().
     */
    fun save() = DataManager.save(DataManager::dianaStatsData)
}
