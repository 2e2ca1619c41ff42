package net.cydenor.renderchest.impl.injected;

import net.minecraft.client.renderer.feature.phase.SimpleFeatureRenderPhase;

/**
 * An interface injected via Mixin that will hold the custom outline {@link SimpleFeatureRenderPhase}.
 */
public interface CustomOutlinePhaseHolder {
    default SimpleFeatureRenderPhase renderChest$getCustomOutlinePhase() {
        throw new UnsupportedOperationException("Implemented via Mixin");
    }
}
