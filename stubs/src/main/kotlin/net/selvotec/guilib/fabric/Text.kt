// Stand-in for the maker's GUI library (net.selvotec.guilib): game text in a tree.
package net.selvotec.guilib.fabric

import net.minecraft.network.chat.Component
import net.selvotec.guilib.core.dom.Element
import net.selvotec.guilib.core.dsl.NodeBuilder

/** The component's text, in a `text` element with [id]. */
fun NodeBuilder.text(component: Component, id: String? = null) {
    element.add(Element("text", id = id)).add(Element("#text", text = component.string))
}
