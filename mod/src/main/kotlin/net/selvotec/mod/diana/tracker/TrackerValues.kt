package net.selvotec.mod.diana.tracker

import kotlin.reflect.KMutableProperty1
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.diana.DianaStatsData

/** The tracker key of an item or mob name: "Manti-core" → MANTI_CORE, "Looting 7" → LOOTING_7. */
fun toItemId(name: String): String = name.uppercase().replace(' ', '_').replace('-', '_')

@JvmName("itemIdOf")
fun String.toItemId(): String = toItemId(this)

/* The stats counters, read and written on the loaded DataManager.dianaStatsData. */
fun <T> getValue(p: KMutableProperty1<DianaStatsData, T>): T = p.get(DataManager.dianaStatsData)

fun <T> setValue(p: KMutableProperty1<DianaStatsData, T>, v: T) = p.set(DataManager.dianaStatsData, v)

@JvmName("statValue")
fun <T> KMutableProperty1<DianaStatsData, T>.getValue(): T = getValue(this)

@JvmName("setStatValue")
fun <T> KMutableProperty1<DianaStatsData, T>.setValue(v: T) = setValue(this, v)

var <T> KMutableProperty1<DianaStatsData, T>.value: T
    @JvmName("valueOf") get() = getValue(this)
    @JvmName("setValueOf") set(v) = setValue(this, v)
