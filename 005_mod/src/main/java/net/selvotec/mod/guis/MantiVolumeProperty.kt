/*
 * Exposes SoundSettingsData.mantiVolume through a mutable property reference whose get and set
 * cast the untyped receiver.
 */
package net.selvotec.mod.guis

import kotlin.jvm.internal.MutablePropertyReference1Impl

import net.selvotec.mod.utils.data.configs.sound.SoundSettingsData

internal object MantiVolumeProperty : MutablePropertyReference1Impl(SoundSettingsData::class.java, "mantiVolume", "getMantiVolume()F", 0) {
    override fun get(receiver: Any?): Any? = (receiver as SoundSettingsData).mantiVolume

    /**
     * Any Number is converted, so a Double 0.5 is stored as 0.5f.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as SoundSettingsData).mantiVolume = (value as Number).toFloat()
    }
}
