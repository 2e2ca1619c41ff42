/*
 * Exposes SoundSettingsData.mantiSound as a mutable property reference, casting the untyped
 * receiver and value on every access.
 */
package net.selvotec.mod.guis

import kotlin.jvm.internal.MutablePropertyReference1Impl

import net.selvotec.mod.utils.data.configs.sound.SoundSettingsData

internal object MantiSoundProperty : MutablePropertyReference1Impl(SoundSettingsData::class.java, "mantiSound", "getMantiSound()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as SoundSettingsData).mantiSound

    /**
     * A value that is not a String fails the cast with an exception.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as SoundSettingsData).mantiSound = value as String
    }
}
