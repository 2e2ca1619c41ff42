package net.selvotec.mod.config

/**
 * Pairs one StringsEntry with the callback that ends its editing.
 */
internal data class EditorProps(val entry: StringsEntry, val close: () -> Unit)
