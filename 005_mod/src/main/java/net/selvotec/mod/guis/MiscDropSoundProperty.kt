/*
 * Exposes SoundSettingsData.miscDropSound as a mutable property reference, casting the untyped
 * receiver and value on each access.
 */
package net.selvotec.mod.guis

import kotlin.jvm.internal.MutablePropertyReference1Impl

import net.selvotec.mod.utils.data.configs.sound.SoundSettingsData

internal object MiscDropSoundProperty : MutablePropertyReference1Impl(SoundSettingsData::class.java, "miscDropSound", "getMiscDropSound()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as SoundSettingsData).miscDropSound

    /**
     * A receiver other than SoundSettingsData, or a non-String value, fails the cast with an
     * exception.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as SoundSettingsData).miscDropSound = value as String
    }
}
