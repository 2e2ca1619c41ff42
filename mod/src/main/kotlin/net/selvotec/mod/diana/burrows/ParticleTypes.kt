/*
 * Sorts a particle packet into a burrow particle by its particle type, count and max speed
 * together; any other packet gives null.
 */
package net.selvotec.mod.diana.burrows

import net.minecraft.core.particles.ParticleTypes as Particles
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket

/** The particles a Griffin burrow shows. */
object ParticleTypes {
    /**
     * burrowName names the burrow's waypoint; ENCHANT has none, so BurrowDetector returns early on
     * it.
     */
    enum class BurrowParticle(val burrowName: String?) { START("Start"), MOB("Mob"), TREASURE("Treasure"), ENCHANT(null) }

    /** The burrow particle the packet carries, or null for any other particle. */
    fun getParticleType(packet: ClientboundLevelParticlesPacket): BurrowParticle? {
        val type = packet.particle.type
        // The first branch whose three values all match exactly wins.
        return when {
            type == Particles.ENCHANTED_HIT && packet.count == 4 && packet.maxSpeed == 0.01f -> BurrowParticle.START
            type == Particles.CRIT && packet.count == 3 && packet.maxSpeed == 0.01f -> BurrowParticle.MOB
            type == Particles.DRIPPING_LAVA && packet.count == 2 && packet.maxSpeed == 0.01f -> BurrowParticle.TREASURE
            type == Particles.ENCHANT && packet.count == 5 && packet.maxSpeed == 0.05f -> BurrowParticle.ENCHANT
            else -> null
        }
    }
}
