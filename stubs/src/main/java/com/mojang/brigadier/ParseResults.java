// Stand-in for Mojang brigadier com.mojang.brigadier.ParseResults: how far a command line was parsed.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;

/** nodes: the matched nodes with their [start, end) in the input; cursor: where parsing stopped; error: why it stopped early, or null. */
public record ParseResults<S>(CommandContext<S> context, List<ParsedNode<S>> nodes, int cursor, String error) {
    public record ParsedNode<S>(CommandNode<S> node, int start, int end) {}
    public CommandContext<S> getContext() { return context; }
    public boolean isComplete() { return error == null && cursor >= context.getInput().length(); }
}
