// Stand-in for Mojang brigadier com.mojang.brigadier.suggestion.Suggestion: text to put at a position of the input.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String text) {
    public String getText() { return text; }
    /** The input with this suggestion in place of everything from start on. */
    public String apply(String input) { return input.substring(0, start) + text; }
}
