/*
 * Client entrypoint that does no startup work, plus a helper for mod-namespaced identifiers.
 */
package net.cydenor.renderchest.impl;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.resources.Identifier;

/**
 * Client entrypoint of Render Chest.
 */

public final class RenderChest implements ClientModInitializer {
    public static final String MOD_ID = "render-chest";

    @Override
    public void onInitializeClient() {
    }

    /**
     * Combines MOD_ID with the path, so id("outline") gives render-chest:outline.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
