/*
 * Bundles state and callbacks for the parties view; callers may omit the last three fields, which
 * have defaults.
 */
package net.selvotec.mod.partyfinder.gui

import net.selvotec.mod.partyfinder.PartyTarget
import net.selvotec.mod.partyfinder.api.MemberView
import net.selvotec.mod.partyfinder.api.PartyView

/**
 * equals compares the function fields by instance, so props holding new lambda objects differ.
 */
data class PartiesProps(
    val target: PartyTarget,
    val own: MemberView?,
    val ownFor: (PartyTarget) -> MemberView?,
    val ownError: String?,
    val reload: Int,
    val queued: PartyView?,
    val inQueue: Boolean,
    val onEdit: () -> Unit,
    val inspected: String?,
    val onInspect: (InspectedPlayer?) -> Unit,
    val joinedParties: Int,
    val onRules: () -> Unit = {},
    val tourParty: Boolean = false,
    val onLoad: () -> Unit = {},
)
