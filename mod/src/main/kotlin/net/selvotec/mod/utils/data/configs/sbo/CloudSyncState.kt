/*
 * Mutable fields whose defaults are zero, empty, or null for slot, autoSync and premium.
 */
package net.selvotec.mod.utils.data.configs.sbo

data class CloudSyncState(
    var version: Int = 0,
    var slot: String? = null,
    var counter: Long = 0L,
    var hash: String = "",
    var autoSync: Boolean? = null,
    var premium: Boolean? = null
)
