// Stand-in for the controls list: one entry a key mapping, marked when its key is also bound elsewhere.
package net.minecraft.client.gui.screens.options.controls;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class KeyBindsList {
    private final List<KeyEntry> entries = new ArrayList<>();

    public KeyBindsList(KeyBindsScreen screen, Minecraft minecraft) {
        for (KeyMapping mapping : minecraft.options.keyMappings) entries.add(new KeyEntry(mapping, Component.literal(mapping.getName())));
    }

    public List<KeyEntry> children() { return entries; }

    public void resetMappingAndUpdateButtons() {
        // Only refreshes here; Minecraft's list first resets KeyMapping's key lookup.
        entries.forEach(KeyEntry::refreshEntry);
    }

    public class KeyEntry {
        private final KeyMapping key;
        private final Component name;
        private final Button changeButton;
        private boolean hasCollision;

        KeyEntry(KeyMapping key, Component name) {
            this.key = key;
            this.name = name;
            // Pressing it does nothing here; in Minecraft it picks this mapping to be rebound.
            this.changeButton = Button.builder(name, button -> { }).build();
            refreshEntry();
        }

        public Component getName() { return name; }
        public Button getChangeButton() { return changeButton; }
        public boolean hasCollision() { return hasCollision; }

        protected void refreshEntry() {
            changeButton.setMessage(key.getTranslatedKeyMessage());
            hasCollision = false;
            if (key.isUnbound()) return;
            for (KeyMapping other : Minecraft.getInstance().options.keyMappings) {
                if (other != key && key.same(other)) hasCollision = true;
            }
        }
    }
}
