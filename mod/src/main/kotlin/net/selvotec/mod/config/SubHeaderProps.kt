/*
 * Bundles a group, its enabled flag, a key and UI actions.
 */
package net.selvotec.mod.config

internal data class SubHeaderProps(val sub: Sub, val enabled: Boolean, val key: String, val ui: Ui)
