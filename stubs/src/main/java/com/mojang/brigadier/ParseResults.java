// Stand-in for brigadier's parse result: the nodes walked, where each began, and what was left.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

public class ParseResults<S> {
    final S source;
    final List<CommandNode<S>> nodes;
    final List<Integer> starts;
    final Map<String, Object> arguments;
    private final StringReader reader;

    ParseResults(S source, StringReader reader, List<CommandNode<S>> nodes, List<Integer> starts, Map<String, Object> arguments) {
        this.source = source;
        this.reader = reader;
        this.nodes = nodes;
        this.starts = starts;
        this.arguments = arguments;
    }

    public StringReader getReader() { return reader; }

    public CommandContext<S> getContext() {
        return new CommandContext<>(source, reader.getString(), arguments);
    }

    /** True when no node past the root was matched. */
    public boolean isEmpty() { return nodes.size() == 1; }
}
