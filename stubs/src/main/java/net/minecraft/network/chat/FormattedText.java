// Stand-in for Minecraft's styled text walk.
package net.minecraft.network.chat;

import java.util.Optional;

/**
 * Minecraft's also visits without styles.
 */
public interface FormattedText {
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
