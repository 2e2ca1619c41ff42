/*
 * Builds a no-argument callback that calls open on the given hub.
 */
package net.selvotec.mod.guis

internal fun settingsScreenAction(hub: HubGui): () -> Unit = hub::open
