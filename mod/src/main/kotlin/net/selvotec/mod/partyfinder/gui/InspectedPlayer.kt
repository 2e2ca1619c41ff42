/*
 * Pairs one member view with one party view; neither can be null.
 */
package net.selvotec.mod.partyfinder.gui

import net.selvotec.mod.partyfinder.api.MemberView
import net.selvotec.mod.partyfinder.api.PartyView

data class InspectedPlayer(val member: MemberView, val party: PartyView)
