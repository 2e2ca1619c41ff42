/*
 * Memberless sealed marker; implementors like ConfigEntry must share this package and module.
 */
package net.selvotec.mod.config

sealed interface ConfigElement
