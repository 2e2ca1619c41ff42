/*
 * Groups a party target, a nullable own member view, a queue flag and a rules callback that does
 * nothing by default.
 */
package net.selvotec.mod.partyfinder.gui

import net.selvotec.mod.partyfinder.PartyTarget
import net.selvotec.mod.partyfinder.api.MemberView

data class CreateProps(
    val target: PartyTarget, val own: MemberView?, val inQueue: Boolean,
    val onRules: () -> Unit = {}
)
