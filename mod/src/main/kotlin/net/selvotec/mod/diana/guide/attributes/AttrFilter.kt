/*
 * Four attribute filter options, each paired with a display label.
 */
package net.selvotec.mod.diana.guide.attributes

internal enum class AttrFilter(val label: String) {
    ALL("All"), MUST("Must"), SHOULD("Should"), CAN("Can")
}
