/*
 * Runs a draft edit once per target key, and only for targets of the given party type.
 */
package net.selvotec.mod.partyfinder.gui

import net.selvotec.mod.partyfinder.PartyTarget
import net.selvotec.mod.utils.data.configs.partyfinder.PartyDraft

class CreatePrefill(
    private val partyType: String,
    private val edit: PartyDraft.() -> Unit,
) {
    private val used = mutableSetOf<String>()

    fun applyTo(target: PartyTarget, draft: PartyDraft) {
        if (target.partyType != partyType) return
        // The key is recorded before the edit runs, so an edit that throws is not retried for that
        // key.
        if (!used.add(target.key)) return
        draft.edit()
    }
}
