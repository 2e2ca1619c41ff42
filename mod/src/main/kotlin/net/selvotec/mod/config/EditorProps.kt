package net.selvotec.mod.config

/**
 * Pairs one StringsEntry with the callback that ends its editing and the one that saves and redraws a change.
 */
internal data class EditorProps(val entry: StringsEntry, val close: () -> Unit, val changed: () -> Unit)
