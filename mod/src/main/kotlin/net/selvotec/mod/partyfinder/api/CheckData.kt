/*
 * Serializable check result holding members, problems, members keyed by sub-type string, and a
 * list of member lists whose entries may be null.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

@Serializable
data class CheckData(
    val members: List<MemberView> = emptyList(),
    val problems: List<Problem> = emptyList(),
    val bySubType: Map<String, List<MemberView>> = emptyMap(),
    val byScope: List<List<MemberView>?> = emptyList(),
)
