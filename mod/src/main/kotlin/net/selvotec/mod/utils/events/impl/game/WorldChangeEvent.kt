/*
 * Carries client and level; ScoreBoard, TabList and ServerStats reset their cached state on it.
 */
package net.selvotec.mod.utils.events.impl.game

import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel

class WorldChangeEvent(val mc: Minecraft, val world: ClientLevel)
