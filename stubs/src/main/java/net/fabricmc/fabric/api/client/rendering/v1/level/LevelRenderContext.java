// Stand-in for Fabric API's level render context: one frame's collector of what is drawn.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.renderer.SubmitNodeCollector;

public final class LevelRenderContext {
    private final SubmitNodeCollector collector = new SubmitNodeCollector();

    public SubmitNodeCollector submitNodeCollector() { return collector; }
}
