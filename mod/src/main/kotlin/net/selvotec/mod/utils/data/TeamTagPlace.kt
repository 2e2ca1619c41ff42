/*
 * String keys for where a team tag shows; TeamMember falls back to ALL when nameTag is set and
 * tagIn is null.
 */
package net.selvotec.mod.utils.data

object TeamTagPlace {
    const val HEAD = "head"
    const val TAB = "tab"
    const val CHAT = "chat"

    val ALL: Set<String> = setOf(HEAD, TAB, CHAT)
    val LEVEL: Set<String> = setOf(HEAD, TAB)
}
