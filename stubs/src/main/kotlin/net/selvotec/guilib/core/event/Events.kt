// Stand-in for the maker's GUI library (net.selvotec.guilib): the events handed to handlers.
package net.selvotec.guilib.core.event

/** A click on an element, at a point of the tree's space. */
class MouseEvent(val x: Float, val y: Float, val button: Int)

/** A changed control: the new value of an input or select, the new state of a checkbox or switch. */
class ChangeEvent(val value: String, val checked: Boolean)

/** A key pressed in a focused input, by name ("Enter", "Escape", ...). */
class KeyEvent(val key: String)
