/*
 * Bundles chart points, a metric name and a callback receiving a nullable Int.
 */
package net.selvotec.mod.guis

data class ChartProps(
    val points: List<ChartPoint>,
    val metric: String,
    val onSelect: (Int?) -> Unit,
)
