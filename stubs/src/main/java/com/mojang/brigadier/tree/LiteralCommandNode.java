// Stand-in for Mojang brigadier com.mojang.brigadier.tree.LiteralCommandNode: a fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;
    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) { super(command, requirement); this.literal = literal; }
    public String getLiteral() { return literal; }
    @Override public String getName() { return literal; }

    @Override public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        String s = reader.getString();
        int end = reader.getCursor() + literal.length();
        if (!s.startsWith(literal, reader.getCursor()) || end < s.length() && s.charAt(end) != ' ') throw new CommandSyntaxException("Expected literal " + literal);
        reader.setCursor(end);
    }

    @Override public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (literal.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) builder.suggest(literal);
        // When the literal does not match, this returns whatever the builder already holds,
        // whereas Brigadier returns Suggestions.empty().
        return builder.buildFuture();
    }
}
