/*
 * Wraps the container set-slot packet so listeners can read the slot change.
 */
package net.selvotec.mod.utils.events.impl.game

import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket

class InventorySlotUpdateEvent(val packet: ClientboundContainerSetSlotPacket)
