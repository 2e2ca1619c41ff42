package net.cydenor.renderchest.impl.injected;

import com.mojang.renderpearl.api.commands.RenderPass;

/**
 * Interface injected via Mixin that executes the custom outline render phase on a given
 * {@link com.mojang.renderpearl.api.commands.RenderPass}.
 */
public interface CustomOutlinePhaseExecutor {
    default void renderChest$executeCustomOutline(RenderPass pass) {
        throw new UnsupportedOperationException("Implemented via Mixin");
    }
}
