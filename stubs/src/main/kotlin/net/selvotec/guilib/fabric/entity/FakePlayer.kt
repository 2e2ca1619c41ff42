// Stand-in for the maker's GUI library (net.selvotec.guilib): a player model shown in a tree.
package net.selvotec.guilib.fabric.entity

import com.mojang.authlib.GameProfile
import java.util.UUID
import net.minecraft.client.Minecraft

class FakePlayer private constructor(val name: String, val uuid: UUID) {
    companion object {
        /** The local player's model, or null out of a world. */
        fun ofLocalPlayer(): FakePlayer? = Minecraft.getInstance().player?.let { FakePlayer(it.getName().string, it.getUUID()) }

        fun of(profile: GameProfile): FakePlayer = FakePlayer(profile.name(), profile.id())
    }
}
