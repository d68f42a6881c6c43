// Stand-in for Mojang's Brigadier command library: only the members Evtetro calls, and what the
// stand-in game needs to parse and run a typed command.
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

/** The game's command tree: registers commands and runs a typed line as a given source. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds a command; registering a name again merges into the command already there. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Parses the line (without a leading slash) and runs the command it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> end = parse(root, new StringReader(input), source, arguments);
        if (end.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        // The context carries only source and argument values; this stub follows no redirects or
        // forks, unlike Brigadier's dispatcher.
        return end.getCommand().run(new CommandContext<>(source, arguments));
    }

    /**
     * Reads the rest of the line below node and returns the node the line ends on. A child the
     * source can't use is skipped as if it weren't there. A literal matching the next word is the
     * only candidate; otherwise the arguments are tried in order.
     */
    private CommandNode<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        String rest = reader.getRemaining();
        String word = rest.indexOf(' ') < 0 ? rest : rest.substring(0, rest.indexOf(' '));
        List<CommandNode<S>> candidates = new ArrayList<>();
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode) {
            candidates.add(literal);
        } else {
            for (CommandNode<S> child : node.getChildren()) {
                if (child instanceof ArgumentCommandNode) candidates.add(child);
            }
        }
        CommandSyntaxException failure = null;
        // Returns the first usable candidate that parses, unlike Brigadier, which parses every
        // candidate and picks the best result; here a later failure replaces an earlier one.
        for (CommandNode<S> child : candidates) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> values = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, values);
                CommandNode<S> end = child;
                if (reader.canRead()) {
                    if (reader.peek() != ' ') {
                        throw reader.error("Expected whitespace to end one argument, but found trailing data");
                    }
                    // A lone trailing space starts no further argument.
                    if (!reader.canRead(2)) throw reader.error("Incorrect argument for command");
                    reader.skip();
                    end = parse(child, reader, source, values);
                }
                arguments.putAll(values);
                return end;
            } catch (CommandSyntaxException e) {
                failure = e;
            }
        }
        reader.setCursor(start);
        if (failure != null) throw failure;
        throw reader.error(node == root ? "Unknown or incomplete command" : "Incorrect argument for command");
    }
}
