/*
 * Groups the data and callbacks that a party view is built from into one data-class value,
 * compared field by field.
 */
package net.selvotec.mod.partyfinder.gui

import net.selvotec.mod.partyfinder.PartyTarget
import net.selvotec.mod.partyfinder.api.MemberView

/**
 * Callers may omit onRules, tourParty and onLoad, which default to no-op lambdas and false.
 */
data class PartiesProps(
    val target: PartyTarget,
    val own: MemberView?,
    val ownFor: (PartyTarget) -> MemberView,
    val ownError: String?,
    val reload: Int,
    val queuedAt: Long,
    val inQueue: Boolean,
    val onEdit: () -> Unit,
    val inspected: String?,
    val onInspect: (InspectedPlayer) -> Unit,
    val joinedParties: Int,
    val onRules: () -> Unit = {},
    val tourParty: Boolean = false,
    val onLoad: () -> Unit = {},
)
