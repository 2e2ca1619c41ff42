package net.selvotec.mod.partyfinder

/** An activity: its party key and the question to ask about it. */
data class PartyActivity(
    val kind: PartyHintKind,
    val partyKey: String,
    val question: String,
) {
    /**
     * "kuudra/hot" gives type "kuudra" and subtype "hot"; without a slash the subtype is empty.
     */
    val partyType get() = partyKey.substringBefore('/')
    val subType get() = partyKey.substringAfter('/', "")
}
