package net.selvotec.mod.guis

private data class LinesProps(
    val points: List<ChartPoint>,
    val onSelect: (Int) -> Unit,
    val big: Boolean
)
