/*
 * Builder options for numeric entries: an optional allowed range and a slider flag.
 */
package net.selvotec.mod.config

import kotlin.ranges.ClosedRange

class NumberBuilder<T : Number>(id: String) : TypeBuilder(id)
        where T : Comparable<T> {
    var range: ClosedRange<T>? = null
    var slider: Boolean = false
}
