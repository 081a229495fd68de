// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses a command line against it and runs the command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Parsing runs the first depth-first path that reaches a command; Brigadier ranks all parses and
 * supports redirects, which this lacks.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null);

    /** Adds the command under the root, merging it with a registered command of the same name. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        return root.getChild(command.getLiteral());
    }

    /**
     * Parses the words of input (without a leading slash) through the nodes the source may use and
     * runs the command of the node reached. The deepest parse error is thrown when nothing matches.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = new Parse<>(input, source);
        CommandContext<S> context = parse.walk(root, 0, new HashMap<>());
        // Brigadier throws a child's own error only when exactly one child failed; here the
        // furthest error wins.
        if (context == null) throw parse.error;
        return parse.command.run(context);
    }

    private static final class Parse<S> {
        private final String input;
        private final S source;
        private CommandSyntaxException error;
        private Command<S> command;

        Parse(String input, S source) {
            this.input = input;
            this.source = source;
            this.error = new CommandSyntaxException("Unknown or incomplete command", input, 0);
        }

        private void fail(CommandSyntaxException failure) {
            if (failure.getCursor() >= error.getCursor()) error = failure;
        }

        CommandContext<S> walk(CommandNode<S> node, int cursor, Map<String, Object> arguments) {
            if (cursor >= input.length() && node != null && cursor > 0) {
                if (node.getCommand() == null) {
                    fail(new CommandSyntaxException("Unknown or incomplete command", input, cursor));
                    return null;
                }
                command = node.getCommand();
                return new CommandContext<>(source, arguments);
            }
            int start = cursor;
            if (cursor > 0) {
                if (input.charAt(cursor) != ' ') {
                    fail(new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", input, cursor));
                    return null;
                }
                start++;
            }
            // Literals are tried before arguments.
            for (boolean literals : new boolean[] {true, false}) {
                // Arguments are still tried after a literal naming the word failed deeper;
                // Brigadier would try only that literal.
                for (CommandNode<S> child : node.getChildren()) {
                    if (child.isLiteral() != literals || !child.canUse(source)) continue;
                    StringReader reader = new StringReader(input);
                    reader.setCursor(start);
                    Object value;
                    try {
                        value = child.parse(reader);
                    } catch (CommandSyntaxException failure) {
                        fail(failure);
                        continue;
                    }
                    Map<String, Object> next = new HashMap<>(arguments);
                    if (!child.isLiteral()) next.put(child.getName(), value);
                    CommandContext<S> context = walk(child, reader.getCursor(), next);
                    if (context != null) return context;
                }
            }
            if (node.getChildren().isEmpty()) fail(new CommandSyntaxException("Incorrect argument for command", input, start));
            else if (start >= input.length()) fail(new CommandSyntaxException("Unknown or incomplete command", input, start));
            return null;
        }
    }
}
