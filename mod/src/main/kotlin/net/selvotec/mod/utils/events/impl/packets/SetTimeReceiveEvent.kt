/*
 * Wraps the set-time packet; ServerStats reads its game time from it.
 */
package net.selvotec.mod.utils.events.impl.packets

import net.minecraft.network.protocol.game.ClientboundSetTimePacket

class SetTimeReceiveEvent(val packet: ClientboundSetTimePacket)
