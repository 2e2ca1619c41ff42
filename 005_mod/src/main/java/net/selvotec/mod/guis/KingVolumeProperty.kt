/*
 * Exposes SoundSettingsData.kingVolume as a mutable property reference, casting the untyped
 * receiver on each read and write.
 */
package net.selvotec.mod.guis

import kotlin.jvm.internal.MutablePropertyReference1Impl

import net.selvotec.mod.utils.data.configs.sound.SoundSettingsData

internal object KingVolumeProperty : MutablePropertyReference1Impl(SoundSettingsData::class.java, "kingVolume", "getKingVolume()F", 0) {
    override fun get(receiver: Any?): Any? = (receiver as SoundSettingsData).kingVolume

    /**
     * Any Number is accepted and converted, so an Int 1 becomes 1.0f.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as SoundSettingsData).kingVolume = (value as Number).toFloat()
    }
}
