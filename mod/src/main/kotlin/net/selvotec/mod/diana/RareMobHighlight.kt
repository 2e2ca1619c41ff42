package net.selvotec.mod.diana

import net.minecraft.world.entity.Entity
import net.selvotec.mod.settings.categories.RareMobs
import net.selvotec.mod.utils.events.impl.game.TickEvent

/** While Highlight Rare Mobs is on, the rare mobs [DianaMobDetect] tracks glow in their mob's colour. */
object RareMobHighlight {
    /** The glow colour (0xRRGGBB) by entity id, taken each tick. */
    private var glowing = emptyMap<Int, Int>()

    fun onTick(event: TickEvent) {
        glowing = if (!RareMobs.HighlightRareMobs) emptyMap()
        else DianaMobDetect.trackedRareMobs.associate { (entity, mob) -> entity.id to (colorOf(mob) and 0xFFFFFF) }
    }

    /** The colour the entity glows in, or null when it does not glow. */
    fun glowColor(entity: Entity): Int? = glowing[entity.id]

    private fun colorOf(mob: RareMob): Int = when (mob) {
        RareMob.INQ -> RareMobs.MinosInquisitorGlowColor
        RareMob.MANTICORE -> RareMobs.ManticoreGlowColor
        RareMob.KING -> RareMobs.KingMinosGlowColor
        RareMob.SPHINX -> RareMobs.SphinxGlowColor
    }
}
