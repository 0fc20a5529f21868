// Stand-in for Mojang brigadier com.mojang.brigadier.suggestion.Suggestions: a sorted list of suggestions.
package com.mojang.brigadier.suggestion;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final List<Suggestion> list;
    /**
     * Brigadier's constructor stores the list as given; Suggestions.create dedupes and sorts.
     */
    public Suggestions(List<Suggestion> list) { this.list = list.stream().distinct().sorted(Comparator.comparing(Suggestion::text, String.CASE_INSENSITIVE_ORDER)).toList(); }
    public List<Suggestion> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }
    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(new Suggestions(List.of())); }
}
