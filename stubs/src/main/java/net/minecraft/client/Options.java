// Stand-in for the player's options: the vanilla key mappings and the render distance in chunks (12
// unless the player changes it).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    /**
     * Only seven vanilla mappings here; the game's Options array also holds sneak, sprint, hotbar
     * slots and many more.
     */
    public final KeyMapping[] keyMappings = {
            new KeyMapping("key.forward", InputConstants.getKey("key.keyboard.w")),
            new KeyMapping("key.jump", InputConstants.getKey("key.keyboard.space")),
            new KeyMapping("key.inventory", InputConstants.getKey("key.keyboard.e")),
            new KeyMapping("key.drop", InputConstants.getKey("key.keyboard.q")),
            new KeyMapping("key.chat", InputConstants.getKey("key.keyboard.t")),
            new KeyMapping("key.attack", InputConstants.getKey("key.mouse.left")),
            new KeyMapping("key.use", InputConstants.getKey("key.mouse.right")),
    };
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    private net.minecraft.client.CameraType cameraType = net.minecraft.client.CameraType.FIRST_PERSON;

    public net.minecraft.client.CameraType getCameraType() { return cameraType; }
    public void setCameraType(net.minecraft.client.CameraType type) { cameraType = type; }

    public OptionInstance<Integer> renderDistance() { return renderDistance; }
}
