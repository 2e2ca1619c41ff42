package net.selvotec.mod.diana

import net.selvotec.mod.diana.tracker.DropAnnouncer
import net.selvotec.mod.settings.categories.RareMobs
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.configs.sound.SoundSettingsData
import net.selvotec.mod.utils.events.Register

/**
 * Rare Mobs -> HP Alert and Sound HP Alert: once a tracked rare mob's health tag shows less than
 * the set millions, a title and the Low HP sound, each once per mob.
 */
object RareMobHpAlert {
    private val titled = mutableSetOf<Int>()
    private val sounded = mutableSetOf<Int>()

    fun init() {
        Register.onTick(1) { check() }
    }

    private fun check() {
        val mobs = DianaMobDetect.trackedRareMobs
        val ids = mobs.map { it.first.id }.toSet()
        titled.retainAll(ids)
        sounded.retainAll(ids)
        for ((tag, mob) in mobs) {
            val health = tag.customName?.let { LootshareDisplay.healthRegex.find(TextUtil.removeFormatting(it)) } ?: continue
            val hp = LootshareDisplay.parseNumber(health.groupValues[1]) ?: continue
            if (hp < RareMobs.hpAlert * 1e6 && titled.add(tag.id))
                Chat.showTitle("§c§l${mob.display} Low HP!", "§a${health.groupValues[1]}§c❤", 0, 25, 35)
            if (hp < RareMobs.soundHpAlert * 1e6 && sounded.add(tag.id))
                DropAnnouncer.playSound(SoundSettingsData::lowHpSound, SoundSettingsData::lowHpVolume)
        }
    }
}
