package net.selvotec.mod.config

/**
 * Pairs an entry with a callback.
 */
internal class PendingWarning(val entry: ConfigEntry<*>, val accept: () -> Unit)
