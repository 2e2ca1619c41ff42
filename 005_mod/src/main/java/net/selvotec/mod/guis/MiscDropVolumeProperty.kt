/*
 * Exposes SoundSettingsData.miscDropVolume as a mutable property reference, casting the untyped
 * receiver on every read and write.
 */
package net.selvotec.mod.guis

import kotlin.jvm.internal.MutablePropertyReference1Impl

import net.selvotec.mod.utils.data.configs.sound.SoundSettingsData

internal object MiscDropVolumeProperty : MutablePropertyReference1Impl(SoundSettingsData::class.java, "miscDropVolume", "getMiscDropVolume()F", 0) {
    override fun get(receiver: Any?): Any? = (receiver as SoundSettingsData).miscDropVolume

    /**
     * Any Number is accepted and converted, so an Int 2 becomes 2.0f.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as SoundSettingsData).miscDropVolume = (value as Number).toFloat()
    }
}
