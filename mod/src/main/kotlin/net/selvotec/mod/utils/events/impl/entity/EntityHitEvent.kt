/*
 * Holds the player, the level and the hit entity for listeners.
 */
package net.selvotec.mod.utils.events.impl.entity

import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level

class EntityHitEvent(val player: Player, val world: Level, val entity: Entity)
