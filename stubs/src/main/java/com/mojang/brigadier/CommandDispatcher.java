// Stand-in for Mojang Brigadier written for the TRS mod; not the real code.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the command tree; parses space-separated input along it and runs the command reached. */
public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR = ' ';

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds a root literal; one with the same name as an existing root is merged into it. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Unlike Brigadier's dispatcher, this stub neither follows redirects nor forks: it runs the
     * command of the single node it reaches once and returns that command's result.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> parse = parseNodes(root, reader, source, new LinkedHashMap<>());
        if (parse.cursor < input.length()) {
            if (parse.errors.size() == 1) {
                throw parse.errors.get(0);
            }
            if (parse.node == root) {
                // The text here is the game's English message for an unknown command; Brigadier's
                // own built-in message reads just "Unknown command".
                throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, parse.cursor);
            }
            throw new CommandSyntaxException("Incorrect argument for command", input, parse.cursor);
        }
        Command<S> command = parse.node.getCommand();
        if (parse.node == root || command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, parse.cursor);
        }
        return command.run(new CommandContext<>(source, input, parse.arguments, command));
    }

    private Parse<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        int start = reader.getCursor();
        List<CommandSyntaxException> errors = new ArrayList<>();
        Parse<S> best = null;
        for (CommandNode<S> child : relevantNodes(node, reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                if (child instanceof LiteralCommandNode<S> literal) {
                    reader.setCursor(start + literal.getLiteral().length());
                } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    childArguments.put(argument.getName(), argument.getType().parse(reader));
                }
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR) {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            Parse<S> candidate;
            if (reader.canRead(2)) {
                reader.skip();
                candidate = parseNodes(child, reader, source, childArguments);
            } else {
                candidate = new Parse<>(child, childArguments, reader.getCursor(), List.of());
            }
            if (best == null || better(candidate, best, reader.getString().length())) {
                best = candidate;
            }
        }
        reader.setCursor(start);
        return best != null ? best : new Parse<>(node, arguments, start, errors);
    }

    /** Full input consumed beats leftovers; then no errors beats errors; ties keep the earlier one. */
    private static boolean better(Parse<?> a, Parse<?> b, int length) {
        boolean aDone = a.cursor >= length;
        boolean bDone = b.cursor >= length;
        if (aDone != bDone) {
            return aDone;
        }
        return a.errors.isEmpty() && !b.errors.isEmpty();
    }

    /** A literal equal to the next word is the only candidate; otherwise the argument nodes are. */
    private List<CommandNode<S>> relevantNodes(CommandNode<S> node, StringReader reader) {
        String input = reader.getString();
        int end = input.indexOf(ARGUMENT_SEPARATOR, reader.getCursor());
        String word = input.substring(reader.getCursor(), end < 0 ? input.length() : end);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getLiteral().equals(word)) {
                    return List.of(child);
                }
            } else {
                arguments.add(child);
            }
        }
        return arguments;
    }

    private record Parse<S>(CommandNode<S> node, Map<String, Object> arguments, int cursor,
                            List<CommandSyntaxException> errors) {
    }
}
