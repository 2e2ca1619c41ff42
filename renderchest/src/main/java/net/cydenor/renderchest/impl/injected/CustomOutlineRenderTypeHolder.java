package net.cydenor.renderchest.impl.injected;

import java.util.Optional;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * An interface injected via Mixin that will hold a {@link RenderType} specifically for outlines, if one is present.
 */
public interface CustomOutlineRenderTypeHolder {
    default Optional<RenderType> renderChest$getCustomOutlineRenderType() {
        throw new UnsupportedOperationException("Implemented via Mixin");
    }
}
