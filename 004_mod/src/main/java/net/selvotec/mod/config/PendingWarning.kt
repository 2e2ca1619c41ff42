package net.selvotec.mod.config

/**
 * File-private, so only code in this file creates it; pairs an entry with a callback.
 */
private class PendingWarning(val entry: ConfigEntry<*>, val accept: () -> Unit)
