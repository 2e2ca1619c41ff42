package net.selvotec.mod.partyfinder

import kotlinx.serialization.json.JsonElement

import net.selvotec.mod.utils.data.configs.partyfinder.PartyDraft

/**
 * A paused party with its draft, requirements and options.
 *
 * `unfit` tracks member names (lowercased) that are not known-fit for [draft].
 */
class PausedParty(val draft: PartyDraft, val reqs: Map<String, JsonElement>, val options: Map<String, String>) {
    /**
     * Names are stored lowercased, so add and left match regardless of case; being a set, a name
     * added twice is tracked once.
     */
    private val unfit = mutableSetOf<String>()

    /** True when no member is tracked as unfit. */
    val allUnfitLeft get() = unfit.isEmpty()

    /** Marks [name] as unfit. */
    fun add(name: String) {
        unfit.add(name.lowercase())
    }

    /** Stops tracking [name]. */
    fun left(name: String) {
        unfit.remove(name.lowercase())
    }

    /** Stops tracking every member. */
    fun allLeft() {
        unfit.clear()
    }
}
