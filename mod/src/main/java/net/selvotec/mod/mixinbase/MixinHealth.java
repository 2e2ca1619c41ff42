/*
 * Verifies, after mixins are applied, that selected handler methods are really invoked from their
 * target classes' bytecode. A handler that is never invoked is recorded as a failure naming the
 * user-visible feature it serves. check takes one target class and the mixin applied to it, and
 * looks the mixin up in a fixed table. It then scans the target's instructions for calls to each
 * listed handler. failedHooks returns a snapshot of everything recorded so far, and watchedTargets
 * lists the fully qualified names of four game classes.
 */
package net.selvotec.mod.mixinbase;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jspecify.annotations.NonNull;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Records watched mixin handlers that are not called from their target classes. */
public final class MixinHealth {
  public record FailedHook(
      @NonNull String feature, @NonNull String targetClass, @NonNull String handler) {}

  /**
   * Maps a mixin's simple class name to its handler names, each paired with a feature label.
   * AvatarRendererMixin lists two handlers, so one target can yield two failures. "Customizers
   * above heads" appears under two mixins.
   */
  private static final @NonNull Map<String, Map<String, String>> WATCHED =
      Map.of(
          "ChatComponentMixin", Map.of("sbo$decorateChat", "Customizers in chat"),
          "EntityRendererMixin", Map.of("sbo$submitCustomizer", "Customizers above heads"),
          "AvatarRendererMixin",
              Map.of(
                  "sbo$extractCustomizer",
                  "Customizers above heads",
                  "sbo$showOwnCustomizer",
                  "Own customizer in third person"),
          "PlayerTabOverlayMixin", Map.of("sbo$addCustomizer", "Customizers in the tab list"));

  /**
   * Copy-on-write, so a record added during checking never disturbs a concurrent snapshot in
   * failedHooks. Duplicates are kept if the same pair is checked twice.
   */
  private static final @NonNull List<FailedHook> FAILED = new CopyOnWriteArrayList<>();

  private MixinHealth() {}

  static void check(
      final @NonNull String targetClassName,
      final @NonNull ClassNode target,
      final @NonNull String mixinClassName) {
    // The lookup key is the simple name: "net.selvotec.mod.mixin.ChatComponentMixin" becomes
    // "ChatComponentMixin"; a name with no dot is used whole, since -1 + 1 = 0.
    final String simple = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
    final Map<String, String> handlers = WATCHED.get(simple);
    // Mixins absent from the table are skipped without any record.
    if (handlers == null) return;
    handlers.forEach(
        (handler, feature) -> {
          if (!isCalled(target, handler)) {
            FAILED.add(new FailedHook(feature, targetClassName, handler));
          }
        });
  }

  private static boolean isCalled(final @NonNull ClassNode target, final @NonNull String handler) {
    // The suffix also accepts renamed methods. For handler "sbo$decorateChat", a call to any name
    // ending in "$sbo$decorateChat" counts.
    final String suffix = "$" + handler;
    // Every instruction of every method is scanned, and the first matching method call in any
    // method ends the search.
    for (final MethodNode method : target.methods) {
      for (final AbstractInsnNode insn : method.instructions) {
        if (insn instanceof final MethodInsnNode call
            && (call.name.equals(handler) || call.name.endsWith(suffix))) {
          return true;
        }
      }
    }
    // Reached when no method of the target calls the handler under either name form, so check
    // records it.
    return false;
  }

  public static @NonNull List<FailedHook> failedHooks() {
    // An immutable copy, so failures recorded later do not appear in a list already returned.
    return List.copyOf(FAILED);
  }

  public static @NonNull List<String> watchedTargets() {
    return List.of(
        "net.minecraft.client.gui.components.ChatComponent",
        "net.minecraft.client.renderer.entity.EntityRenderer",
        "net.minecraft.client.renderer.entity.player.AvatarRenderer",
        "net.minecraft.client.gui.components.PlayerTabOverlay");
  }
}
