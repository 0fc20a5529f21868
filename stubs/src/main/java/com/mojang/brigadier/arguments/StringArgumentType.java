// Stand-in for Mojang brigadier com.mojang.brigadier.arguments.StringArgumentType: word, (quotable) string, or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private enum Kind { WORD, QUOTABLE, GREEDY }
    private final Kind kind;
    private StringArgumentType(Kind kind) { this.kind = kind; }

    public static StringArgumentType word() { return new StringArgumentType(Kind.WORD); }
    public static StringArgumentType string() { return new StringArgumentType(Kind.QUOTABLE); }
    public static StringArgumentType greedyString() { return new StringArgumentType(Kind.GREEDY); }
    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }

    @Override public String parse(StringReader reader) throws CommandSyntaxException {
        String s = switch (kind) {
            case GREEDY -> { String rest = reader.getRemaining(); reader.setCursor(reader.getString().length()); yield rest; }
            case QUOTABLE -> reader.readString();
            case WORD -> reader.readUnquotedString();
        };
        // An empty word or greedy string throws here; Brigadier's own parse returns the empty
        // string for both kinds.
        if (s.isEmpty() && kind != Kind.QUOTABLE) throw new CommandSyntaxException("Expected string");
        return s;
    }
}
