package net.selvotec.mod.partyfinder

/** An event worth a hint: its subcategory, its name and when it starts (null: running). */
data class PartyEventHint(
    val event: String,
    val categoryId: String,
    val subId: String,
    val label: String,
    val startsInMs: Long?,
) {
    val partyType: String get() = categoryId
    val subType: String get() = subId
    val key: String get() = "$categoryId/$subId"
}
