/*
 * Holds one chart point; profitPerHour and chimeraRate may be null.
 */
package net.selvotec.mod.guis

data class ChartPoint(
    val year: Int,
    val profit: Long,
    val profitPerHour: Long?,
    val chimeras: Int,
    val current: Boolean,
    val parts: List<Long>,
    val chimeraRate: Double?,
)
