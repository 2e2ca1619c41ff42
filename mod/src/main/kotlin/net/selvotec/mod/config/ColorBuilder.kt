/*
 * Adds an alpha flag, off by default, and an initially empty integer preset palette.
 */
package net.selvotec.mod.config

class ColorBuilder internal constructor(id: String) : TypeBuilder(id) {
    var allowAlpha: Boolean = false

    /** Palette. */
    var presets: IntArray = intArrayOf()
}
