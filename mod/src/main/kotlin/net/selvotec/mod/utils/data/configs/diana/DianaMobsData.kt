package net.selvotec.mod.utils.data.configs.diana

/** Mobs counted by a tracker. */
data class DianaMobsData(
    var KING_MINOS: Int = 0,
    var KING_MINOS_LS: Int = 0,
    var MANTICORE: Int = 0,
    var MANTICORE_LS: Int = 0,
    var MINOS_INQUISITOR: Int = 0,
    var MINOS_INQUISITOR_LS: Int = 0,
    var SPHINX: Int = 0,
    var SPHINX_LS: Int = 0,
    var MINOS_CHAMPION: Int = 0,
    var MINOTAUR: Int = 0,
    var GAIA_CONSTRUCT: Int = 0,
    var HARPY: Int = 0,
    var CRETAN_BULL: Int = 0,
    var STRANDED_NYMPH: Int = 0,
    var SIAMESE_LYNXES: Int = 0,
    var MINOS_HUNTER: Int = 0,
    var TOTAL_MOBS: Int = 0,
)
