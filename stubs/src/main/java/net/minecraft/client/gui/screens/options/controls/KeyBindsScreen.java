// Stand-in for the Controls > Key Binds screen.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class KeyBindsScreen extends Screen {
    private final @Nullable Screen lastScreen;
    public @Nullable KeyBindsList keyBindsList;

    public KeyBindsScreen(@Nullable Screen lastScreen, Options options) {
        super(Component.literal("Key Binds"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        keyBindsList = new KeyBindsList(this, minecraft);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
