/*
 * Adds two fields to each avatar render state, an optional extra nametag line and a nametag scale,
 * reachable by casting the state to CustomizerRenderStateAccessor.
 */
package net.selvotec.mod.mixin.customizer;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;
import net.selvotec.mod.utils.accessors.CustomizerRenderStateAccessor;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(AvatarRenderState.class)
final class AvatarRenderStateMixin implements CustomizerRenderStateAccessor {

    /** The customizer's extra nametag line, or {@code null} for none. */
    @Unique private @Nullable Component sbo$customizerLine;

    /** Nametag scale, baseline 1. */
    @Unique private float sbo$nameSize = 1f;

    @Override
    public @Nullable Component sbo$getCustomizerLine() { return sbo$customizerLine; }

    @Override
    public void sbo$setCustomizerLine(@Nullable Component line) { sbo$customizerLine = line; }

    @Override
    public float sbo$getNameSize() { return sbo$nameSize; }

    /**
     * Any float is stored as given without checks; the size stays 1 until set, and the renderer
     * mixin sets it back to 1 for non-players and menu models.
     */
    @Override
    public void sbo$setNameSize(float size) { sbo$nameSize = size; }
}
