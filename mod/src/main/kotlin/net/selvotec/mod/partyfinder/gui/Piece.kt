/*
 * Holds a text fragment with an optional color that defaults to null.
 */
package net.selvotec.mod.partyfinder.gui

data class Piece(val text: String, val color: String? = null)
