// Stand-in for the renderer's feature render phase (nothing is rendered here).
package net.minecraft.client.renderer.feature.phase;

public class SimpleFeatureRenderPhase {
}
