package net.selvotec.mod.config

import kotlin.ranges.ClosedRange

/**
 * T must be Comparable so that values can be ordered against range.
 */
class NumberBuilder<T : Number>(id: String) : TypeBuilder(id) where T : Comparable<T> {
	var range: ClosedRange<T>? = null

	/** Number inputs default to plain text fields; this switches to a slider. */
	var slider = false
}
