/*
 * Pairs a member view with a party view as one comparable value.
 */
package net.selvotec.mod.partyfinder.gui

import net.selvotec.mod.partyfinder.api.MemberView
import net.selvotec.mod.partyfinder.api.PartyView

data class InspectedPlayer(
    val member: MemberView,
    val party: PartyView,
)
