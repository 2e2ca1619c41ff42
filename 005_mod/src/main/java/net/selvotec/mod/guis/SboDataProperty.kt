package net.selvotec.mod.guis

import net.selvotec.mod.utils.data.DataManager

/** Mutable property reference to [DataManager.sboData]. */
internal val sboDataProperty = DataManager::sboData
