/*
 * Bundles a KeybindEntry with a value, conflict list, locked flag and change callback.
 */
package net.selvotec.mod.config

internal data class KeybindProps(
	val entry: KeybindEntry,
	val value: String,
	val conflicts: List<String>,
	val locked: Boolean,
	val changed: () -> Unit,
)
