/*
 * Exposes DataManager.pastDianaEventsData as a mutable property reference: get and set read and
 * write that property directly, and set throws ClassCastException for anything that is not a
 * PastDianaEventsData.
 */
package net.selvotec.mod.diana

private class DianaTrackerResetMayorTracker2(receiver: Any?) : kotlin.jvm.internal.MutablePropertyReference0Impl(
    receiver,
    net.selvotec.mod.utils.data.DataManager::class.java,
    "pastDianaEventsData",
    "getPastDianaEventsData()Lnet/selvotec/mod/utils/data/configs/diana/PastDianaEventsData;",
    0
) {
    override fun get(): Any? = net.selvotec.mod.utils.data.DataManager.pastDianaEventsData
    override fun set(value: Any?) {
        net.selvotec.mod.utils.data.DataManager.pastDianaEventsData = value as net.selvotec.mod.utils.data.configs.diana.PastDianaEventsData
    }
}
