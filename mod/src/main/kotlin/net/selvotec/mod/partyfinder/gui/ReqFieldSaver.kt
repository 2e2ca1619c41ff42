/*
 * Binds one stat to reqFieldSave as a String callback that writes a requirement into the draft.
 */
package net.selvotec.mod.partyfinder.gui

import net.selvotec.mod.utils.data.configs.partyfinder.PartyDraft

internal class ReqFieldSaver(
    private val change: ((PartyDraft) -> Unit) -> Unit,
    private val stat: String,
) : (String) -> Unit {
    override fun invoke(value: String) = reqFieldSave(change, stat, value)
}
