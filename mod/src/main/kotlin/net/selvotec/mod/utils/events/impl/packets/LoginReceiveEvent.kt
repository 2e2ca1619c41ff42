/*
 * Wraps the received login packet for listeners that read join data.
 */
package net.selvotec.mod.utils.events.impl.packets

import net.minecraft.network.protocol.game.ClientboundLoginPacket

class LoginReceiveEvent(val packet: ClientboundLoginPacket)
