// Stand-in for the renderer's render pass (nothing is rendered here).
package com.mojang.renderpearl.api.commands;

public interface RenderPass {
}
