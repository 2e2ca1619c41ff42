package net.selvotec.mod.guis.look

import net.selvotec.guilib.core.dom.Element
import net.selvotec.guilib.core.dom.Ref

/**
 * Element ref paired with an optional style that scales the element down to fit the viewport.
 */
class Fit(val ref: Ref<Element>, val style: String?)
