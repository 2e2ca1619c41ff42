package net.cydenor.renderchest.impl.injected;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.jspecify.annotations.Nullable;

/**
 * An interface injected via Mixin that exposes the render state of the entity currently being
 * submitted for rendering, if any.
 */
public interface EntitySubmitMarker {
    default @Nullable EntityRenderState renderChest$getEntityStateBeingSubmitted() {
        throw new UnsupportedOperationException("Implemented via Mixin");
    }
}
