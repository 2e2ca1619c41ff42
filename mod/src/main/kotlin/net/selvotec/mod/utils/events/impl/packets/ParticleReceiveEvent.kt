/*
 * Wraps a received particle packet so listeners can read its particles.
 */
package net.selvotec.mod.utils.events.impl.packets

import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket

class ParticleReceiveEvent(val packet: ClientboundLevelParticlesPacket)
