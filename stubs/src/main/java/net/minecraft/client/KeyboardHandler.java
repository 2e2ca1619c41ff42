// Stand-in for the keyboard: a key goes to the open screen, else to the key mappings (the chat key opens the chat).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void keyPress(int key, boolean down) {
        if (down) minecraft.getWindow().keysDown.add(key);
        else minecraft.getWindow().keysDown.remove(key);
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            KeyMapping.set(InputConstants.Type.KEYSYM.getOrCreate(key), down);
            // The chat key opens the chat.
            for (KeyMapping mapping : minecraft.options.keyMappings) {
                if (down && mapping.getName().equals("key.chat") && mapping.saveString().equals(InputConstants.Type.KEYSYM.getOrCreate(key).getName())) minecraft.gui.setScreen(new net.minecraft.client.gui.screens.ChatScreen(""));
            }
            return;
        }
        if (!down) return;
        KeyEvent event = new KeyEvent(key, 0, 0);
        if (!ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(screen, event)) return;
        if (!screen.keyPressed(event) && key == 256) screen.onClose();
    }
}
