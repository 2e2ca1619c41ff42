/*
 * Hands listeners the Minecraft client on each tick event.
 */
package net.selvotec.mod.utils.events.impl.game

import net.minecraft.client.Minecraft

class TickEvent(val client: Minecraft)
