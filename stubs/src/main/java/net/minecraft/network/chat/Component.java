// Stand-in for Minecraft's chat component: its own text, a style and siblings.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import org.jspecify.annotations.Nullable;

public interface Component extends FormattedText {
    Style getStyle();

    /** The component's own text, without its siblings. */
    String getText();

    List<Component> getSiblings();

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getText()).setStyle(getStyle());
        for (Component sibling : getSiblings()) copy.append(sibling.copy());
        return copy;
    }

    /** The plain text of the whole tree; legacy § codes inside the text stay. */
    default String getString() {
        StringBuilder out = new StringBuilder();
        visit((style, text) -> { out.append(text); return Optional.empty(); }, Style.EMPTY);
        return out.toString();
    }

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        if (!getText().isEmpty()) {
            Optional<T> result = consumer.accept(style, getText());
            if (result.isPresent()) return result;
        }
        for (Component sibling : getSiblings()) {
            Optional<T> result = sibling.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    /** The text laid out for drawing: each character with its style. */
    default net.minecraft.util.FormattedCharSequence getVisualOrderText() {
        return sink -> visit((style, text) -> net.minecraft.util.FormattedCharSequence.forward(text, style).accept(sink)
                ? Optional.empty() : Optional.of(Boolean.FALSE), Style.EMPTY).isEmpty();
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    static Component nullToEmpty(@Nullable String text) {
        return text == null ? empty() : literal(text);
    }

    /** Lang files are not loaded in the stand-in: the text is the key followed by its arguments. */
    static MutableComponent translatable(String key, Object... args) {
        String text = net.minecraft.locale.Language.getInstance().getOrDefault(key);
        if (!text.equals(key)) return new MutableComponent(String.format(text, args));
        return new MutableComponent(args.length == 0 ? key : key + " " + Arrays.toString(args));
    }
}
