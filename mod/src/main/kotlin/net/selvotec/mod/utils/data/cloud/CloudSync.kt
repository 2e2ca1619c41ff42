package net.selvotec.mod.utils.data.cloud

/**
 * Interim: the member of CloudSync (written by the cloud sync issue) that the party finder's
 * OwnStats calls on a SkyBlock profile switch. Without cloud sync in the build there is nothing to
 * sync; the cloud sync issue's CloudSync replaces this file.
 */
object CloudSync {
    fun onSkyBlockProfile() = Unit
}
