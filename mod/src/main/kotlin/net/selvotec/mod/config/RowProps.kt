/*
 * Holds immutable row state. As a data class, two rows are equal only when all four fields match.
 */
package net.selvotec.mod.config

internal data class RowProps(val element: ConfigElement, val revision: Int, val highlighted: Boolean, val hit: SearchHit? = null)
