/*
 * Exposes SoundSettingsData.sphinxVolume through a mutable property reference whose get and set
 * cast the untyped receiver.
 */
package net.selvotec.mod.guis

import kotlin.jvm.internal.MutablePropertyReference1Impl

import net.selvotec.mod.utils.data.configs.sound.SoundSettingsData

internal object SphinxVolumeProperty : MutablePropertyReference1Impl(SoundSettingsData::class.java, "sphinxVolume", "getSphinxVolume()F", 0) {
    override fun get(receiver: Any?): Any? = (receiver as SoundSettingsData).sphinxVolume

    /**
     * Any Number is converted, so a Double 0.25 is stored as 0.25f.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as SoundSettingsData).sphinxVolume = (value as Number).toFloat()
    }
}
