// Stand-in for Mojang brigadier com.mojang.brigadier.suggestion.SuggestionsBuilder: collects suggestions for the text from start on.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input, remaining;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) { this.input = input; this.start = start; remaining = input.substring(start); }
    public String getInput() { return input; }
    public int getStart() { return start; }
    public String getRemaining() { return remaining; }
    public String getRemainingLowerCase() { return remaining.toLowerCase(Locale.ROOT); }
    public SuggestionsBuilder suggest(String text) { if (!text.equals(remaining)) result.add(new Suggestion(start, text)); return this; }
    public Suggestions build() { return new Suggestions(result); }
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
