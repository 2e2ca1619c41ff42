// Stand-in for Minecraft's system toast: a title and a message in the corner.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public record SystemToast(SystemToastId id, Component title, @Nullable Component message) {
    public enum SystemToastId {
        PERIODIC_NOTIFICATION
    }

    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, @Nullable Component message) {
        manager.addToast(new SystemToast(id, title, message));
    }
}
