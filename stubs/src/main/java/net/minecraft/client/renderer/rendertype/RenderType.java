// Stand-in for the renderer's render type (nothing is rendered here).
package net.minecraft.client.renderer.rendertype;

public class RenderType {
}
