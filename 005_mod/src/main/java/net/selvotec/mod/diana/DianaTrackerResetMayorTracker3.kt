/*
 * Exposes DataManager.dianaTrackerMayorData as a mutable property reference. The get and set
 * methods read and write that property directly, and set throws ClassCastException for anything
 * that is not a DianaTrackerMayorData.
 */
package net.selvotec.mod.diana

private class DianaTrackerResetMayorTracker3(receiver: Any?) : kotlin.jvm.internal.MutablePropertyReference0Impl(
    receiver,
    net.selvotec.mod.utils.data.DataManager::class.java,
    "dianaTrackerMayorData",
    "getDianaTrackerMayorData()Lnet/selvotec/mod/utils/data/configs/diana/DianaTrackerMayorData;",
    0
) {
    override fun get(): Any? = net.selvotec.mod.utils.data.DataManager.dianaTrackerMayorData
    override fun set(value: Any?) {
        net.selvotec.mod.utils.data.DataManager.dianaTrackerMayorData = value as net.selvotec.mod.utils.data.configs.diana.DianaTrackerMayorData
    }
}
