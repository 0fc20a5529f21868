// Stand-in for Mojang brigadier com.mojang.brigadier.CommandDispatcher: registers command trees, parses and runs command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.ParseResults.ParsedNode;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.*;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        String input = parse.getContext().getInput();
        if (!parse.isComplete()) {
            String why = parse.nodes().isEmpty() ? "Unknown command" : parse.error() != null ? parse.error() : "Incorrect argument for command";
            // Joins a reason and the cursor into one message. Brigadier instead rethrows the
            // single parse exception, or throws its built-in unknown command or unknown argument
            // exception.
            throw new CommandSyntaxException(why + ": " + input + " (at position " + parse.cursor() + ")");
        }
        if (parse.getContext().getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        // Runs the single command of the context. Brigadier's execute also follows redirected
        // contexts and can run a command once for each forked source.
        return parse.getContext().getCommand().run(parse.getContext());
    }

    /** Tries each path through the tree the source may use; a complete parse wins, otherwise the one that got furthest. */
    public ParseResults<S> parse(String input, S source) { return parse(root, new StringReader(input), source, new LinkedHashMap<>(), List.of()); }

    private ParseResults<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args, List<ParsedNode<S>> path) {
        int start = reader.getCursor();
        ParseResults<S> best = null;
        if (reader.canRead()) for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> childArgs = new LinkedHashMap<>(args);
            ParseResults<S> result;
            try {
                child.parse(reader, childArgs);
                if (reader.canRead() && reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
                List<ParsedNode<S>> childPath = new ArrayList<>(path);
                childPath.add(new ParsedNode<>(child, start, reader.getCursor()));
                if (reader.canRead()) reader.skip();
                result = parse(child, reader, source, childArgs, childPath);
            } catch (CommandSyntaxException e) {
                result = new ParseResults<>(new CommandContext<>(source, reader.getString(), args, node.getCommand()), path, start, e.getMessage());
            }
            if (result.isComplete()) return result;
            if (best == null || result.cursor() > best.cursor()) best = result;
        }
        return best != null ? best : new ParseResults<>(new CommandContext<>(source, reader.getString(), args, node.getCommand()), path, start, null);
    }

    /** Suggestions for the token at the end of the parsed input (or for a new token after a trailing space). */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getContext().getInput();
        List<ParsedNode<S>> nodes = parse.nodes();
        CommandNode<S> parent = nodes.isEmpty() ? root : nodes.get(nodes.size() - 1).node();
        int start = parse.cursor();
        if (parse.isComplete() && !nodes.isEmpty() && nodes.get(nodes.size() - 1).end() == input.length()) {
            parent = nodes.size() > 1 ? nodes.get(nodes.size() - 2).node() : root;
            start = nodes.get(nodes.size() - 1).start();
        }
        List<Suggestion> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.getContext().getSource())) continue;
            try { all.addAll(child.listSuggestions(parse.getContext(), new SuggestionsBuilder(input, start)).join().getList()); }
            catch (CommandSyntaxException ignored) {}
        }
        return CompletableFuture.completedFuture(new Suggestions(all));
    }
}
