/*
 * Groups party-creation inputs into one value; own may be null, and onRules defaults to doing
 * nothing.
 */
package net.selvotec.mod.partyfinder.gui

import net.selvotec.mod.partyfinder.PartyTarget
import net.selvotec.mod.partyfinder.api.MemberView

data class CreateProps(
    val target: PartyTarget,
    val own: MemberView?,
    val inQueue: Boolean,
    val onRules: () -> Unit = {},
)
