package net.selvotec.mod.guis

/** Callback that opens the given [HubGui]. */
internal fun openSettingsAction(hub: HubGui): () -> Unit = hub::open
