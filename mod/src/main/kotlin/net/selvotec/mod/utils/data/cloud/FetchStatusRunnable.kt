package net.selvotec.mod.utils.data.cloud

import net.selvotec.mod.utils.data.CloudSlotMeta
import net.selvotec.mod.utils.data.CloudStatusResponse

/** A status the server refused: keeps why, for the Cloud Sync window, and reports no slot. */
class FetchStatusRunnable(
    private val callback: (CloudSlotMeta?) -> Unit,
    private val parsed: CloudStatusResponse,
    private val notSupporter: Boolean,
) : Runnable {
    override fun run() {
        CloudSync.statusError = if (notSupporter) "Cloud Sync is for SBO supporters." else CloudSync.friendly(parsed.error)
        CloudSync.changed()
        callback(null)
    }
}
