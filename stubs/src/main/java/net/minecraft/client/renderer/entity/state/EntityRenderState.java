// Stand-in for an entity's render state (nothing is rendered here).
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
}
