// Stand-in for the Controls > Key Binds screen.
package net.minecraft.client.gui.screens.options.controls;

import java.util.List;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class KeyBindsScreen extends Screen {
    private final @Nullable Screen lastScreen;
    public @Nullable KeyBindsList keyBindsList;
    public final HeaderAndFooterLayout layout = new HeaderAndFooterLayout();

    public KeyBindsScreen(@Nullable Screen lastScreen, Options options) {
        super(Component.literal("Key Binds"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        keyBindsList = new KeyBindsList(this, minecraft);
        addFooter();
    }

    /** The footer row: Done, and what the mods add to it. */
    protected void addFooter() {
        LinearLayout row = layout.addToFooter(LinearLayout.horizontal());
        // Only Done here; Minecraft's footer also has a Reset Keys button.
        row.addChild(Button.builder(Component.literal("Done"), button -> onClose()).build());
    }

    /** The buttons of the footer row. */
    public List<Button> footerButtons() {
        return layout.footer.stream().filter(e -> e instanceof LinearLayout).flatMap(e -> ((LinearLayout) e).children.stream())
            .filter(e -> e instanceof Button).map(e -> (Button) e).toList();
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
