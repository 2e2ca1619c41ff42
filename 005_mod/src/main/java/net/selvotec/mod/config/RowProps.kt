package net.selvotec.mod.config

private data class RowProps(val element: ConfigElement, val revision: Int, val highlighted: Boolean, val hit: SearchHit? = null)
