/*
 * Exposes SoundSettingsData.cocoonSound as a mutable property reference, casting the untyped
 * receiver and value on each access.
 */
package net.selvotec.mod.guis

import kotlin.jvm.internal.MutablePropertyReference1Impl

import net.selvotec.mod.utils.data.configs.sound.SoundSettingsData

internal object CocoonSoundProperty : MutablePropertyReference1Impl(SoundSettingsData::class.java, "cocoonSound", "getCocoonSound()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as SoundSettingsData).cocoonSound

    /**
     * A value that is not a String fails the cast with an exception.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as SoundSettingsData).cocoonSound = value as String
    }
}
