/*
 * Carries the local player, hit result and level; each may be null, so listeners check first.
 */
package net.selvotec.mod.utils.events.impl.game

import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.phys.HitResult

class StartAttackingEvent(val player: LocalPlayer?, val hitResult: HitResult?, val level: ClientLevel?)
