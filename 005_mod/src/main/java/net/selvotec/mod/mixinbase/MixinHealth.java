package net.selvotec.mod.mixinbase;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jspecify.annotations.NonNull;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Checks that the handler methods of the watched mixins (named in the WATCHED map) are actually
 * called somewhere in their target class. If one is missing, the feature it belongs to is
 * recorded as a failed hook.
 */
public final class MixinHealth {
    public record FailedHook(@NonNull String feature, @NonNull String targetClass, @NonNull String handler) {}

    private static final @NonNull Map<String, Map<String, String>> WATCHED = Map.of(
            "ChatComponentMixin", Map.of(
                    "sbo$decorateChat", "Badges in chat"
            ),
            "EntityRendererMixin", Map.of(
                    "sbo$submitBadge", "Badges above heads"
            ),
            "AvatarRendererMixin", Map.of(
                    "sbo$extractBadge", "Badges above heads",
                    "sbo$showOwnBadge", "Own badge in third person"
            ),
            "PlayerTabOverlayMixin", Map.of(
                    "sbo$addBadge", "Badges in the tab list"
            )
    );

    private static final @NonNull List<FailedHook> FAILED = new CopyOnWriteArrayList<>();

    private MixinHealth() {}

    static void check(@NonNull String targetClassName, @NonNull ClassNode target, @NonNull String mixinClassName) {
        Map<String, String> handlers = WATCHED.get(mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1));
        if (handlers == null) return;

        handlers.forEach((handler, feature) -> {
            if (!isCalled(target, handler)) {
                FAILED.add(new FailedHook(feature, targetClassName, handler));
            }
        });
    }

    /** A handler counts as called if some call in the target is named `<handler>` or ends in `$<handler>`. */
    private static boolean isCalled(@NonNull ClassNode target, @NonNull String handler) {
        String suffix = "$" + handler;
        for (MethodNode method : target.methods) {
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof MethodInsnNode call && (call.name.equals(handler) || call.name.endsWith(suffix))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static @NonNull List<FailedHook> failedHooks() {
        return List.copyOf(FAILED);
    }

    public static @NonNull List<String> watchedTargets() {
        return List.of(
                "net.minecraft.client.gui.components.ChatComponent",
                "net.minecraft.client.renderer.entity.EntityRenderer",
                "net.minecraft.client.renderer.entity.player.AvatarRenderer",
                "net.minecraft.client.gui.components.PlayerTabOverlay"
        );
    }
}
