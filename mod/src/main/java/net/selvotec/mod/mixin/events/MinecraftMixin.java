/*
 * Targets the Minecraft client class but injects nothing and adds no members.
 */
package net.selvotec.mod.mixin.events;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Minecraft.class)
final class MinecraftMixin {
}
