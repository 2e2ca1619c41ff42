// Stand-in for brigadier's dispatcher: parses space separated input down the tree, runs and suggests.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public ParseResults<S> parse(String input, S source) {
        StringReader reader = new StringReader(input);
        List<CommandNode<S>> nodes = new ArrayList<>(List.of(root));
        List<Integer> starts = new ArrayList<>(List.of(0));
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            int before = reader.getCursor();
            if (node != root) {
                if (reader.peek() != ' ') break;
                reader.skip();
            }
            int start = reader.getCursor();
            CommandNode<S> matched = null;
            // The first child in order that parses wins in this stub, unlike brigadier, which
            // takes a literal of the same name over arguments and keeps the best of several
            // parses.
            for (CommandNode<S> child : node.getChildren()) {
                reader.setCursor(start);
                if (child instanceof LiteralCommandNode<S> literal) {
                    if (literal.getLiteral().equals(reader.readUnquotedString())) matched = child;
                } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    try {
                        Object value = argument.getType().parse(reader);
                        if (reader.getCursor() > start) {
                            arguments.put(argument.getName(), value);
                            matched = child;
                        }
                    } catch (CommandSyntaxException ignored) {
                    }
                }
                if (matched != null) break;
            }
            if (matched == null) {
                reader.setCursor(before);
                break;
            }
            node = matched;
            nodes.add(node);
            starts.add(start);
        }
        return new ParseResults<>(source, reader, nodes, starts, arguments);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        CommandNode<S> last = parse.nodes.get(parse.nodes.size() - 1);
        if (parse.getReader().canRead() || last.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + parse.getReader().getString());
        }
        return last.getCommand().run(parse.getContext());
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getReader().getString();
        int size = parse.nodes.size();
        CommandNode<S> parent;
        int start;
        if (!parse.getReader().canRead() && size > 1 && !input.endsWith(" ")) {
            parent = parse.nodes.get(size - 2);
            start = parse.starts.get(size - 1);
        } else {
            parent = parse.nodes.get(size - 1);
            start = parse.getReader().getCursor();
            if (parent != root && start < input.length() && input.charAt(start) == ' ') start++;
        }
        String partial = input.substring(start);
        CommandContext<S> context = new CommandContext<>(parse.source, input, parse.arguments);
        Map<String, Suggestion> result = new LinkedHashMap<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal) {
                // Literals match case-sensitively here, while brigadier compares them in lower
                // case.
                if (literal.getLiteral().startsWith(partial)) result.put(literal.getLiteral(), new Suggestion(literal.getLiteral()));
            } else if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getCustomSuggestions() != null) {
                try {
                    for (Suggestion s : argument.getCustomSuggestions().getSuggestions(context, new SuggestionsBuilder(input, start)).join().getList()) {
                        result.putIfAbsent(s.getText(), s);
                    }
                } catch (CommandSyntaxException ignored) {
                }
            }
        }
        // Suggestions keep child order in this stub, while brigadier sorts them by text.
        return CompletableFuture.completedFuture(new Suggestions(List.copyOf(result.values())));
    }
}
