/*
 * Extends TypeBuilder with a menuOnly flag, false unless set.
 */
package net.selvotec.mod.config

class KeybindBuilder(id: String) : TypeBuilder(id) {
	var menuOnly = false
}
