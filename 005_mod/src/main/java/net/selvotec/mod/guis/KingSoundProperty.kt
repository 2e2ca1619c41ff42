/*
 * Exposes SoundSettingsData.kingSound through a mutable property reference whose get and set cast
 * the untyped receiver and value.
 */
package net.selvotec.mod.guis

import kotlin.jvm.internal.MutablePropertyReference1Impl

import net.selvotec.mod.utils.data.configs.sound.SoundSettingsData

internal object KingSoundProperty : MutablePropertyReference1Impl(SoundSettingsData::class.java, "kingSound", "getKingSound()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as SoundSettingsData).kingSound

    /**
     * A receiver other than SoundSettingsData, or a non-String value, fails the cast.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as SoundSettingsData).kingSound = value as String
    }
}
