/*
 * Hands listeners the Minecraft client when game close is reported.
 */
package net.selvotec.mod.utils.events.impl.game

import net.minecraft.client.Minecraft

class GameCloseEvent(val client: Minecraft)
