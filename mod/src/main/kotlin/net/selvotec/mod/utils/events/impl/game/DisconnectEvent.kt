/*
 * Hands listeners the Minecraft client when a disconnect is reported.
 */
package net.selvotec.mod.utils.events.impl.game

import net.minecraft.client.Minecraft

class DisconnectEvent(val client: Minecraft)
