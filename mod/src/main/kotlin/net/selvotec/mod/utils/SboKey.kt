package net.selvotec.mod.utils

import net.selvotec.mod.utils.data.DataManager

/** The player's SBO key for the backend, kept in SboData; "" when unset. */
object SboKey {
    fun get(): String = DataManager.sboData.sboKey
}
