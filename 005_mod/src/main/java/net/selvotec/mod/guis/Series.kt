package net.selvotec.mod.guis

private class Series(
    val id: String,
    val label: String,
    val colorClass: String,
    val values: List<Long>,
)
