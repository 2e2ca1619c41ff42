package net.selvotec.mod.utils.data.cloud

/** After the SBO key is set: a download that waited for it to check the signature goes on. */
object OnSboKeySetRunnable : Runnable {
    override fun run() {
        if (!CloudSync.downloadWaitingForSignKey) return CloudSync.changed()
        CloudSync.downloadWaitingForSignKey = false
        CloudSync.download()
    }
}
