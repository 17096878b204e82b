/* Stand-in for Brigadier's Suggestions: the completions offered for one spot of the input. */
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());

    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = suggestions;
    }

    public StringRange getRange() { return range; }
    public List<Suggestion> getList() { return suggestions; }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** Joins several suggestion lists into one, sorted by text, over the span they cover together. */
    public static Suggestions merge(String command, List<Suggestions> input) {
        // Unlike Brigadier, which hands back a lone input unchanged and drops duplicate expanded
        // suggestions, this stub always expands and re-sorts, so two suggestions that expand alike
        // both stay.
        Set<Suggestion> all = new LinkedHashSet<>();
        for (Suggestions suggestions : input) all.addAll(suggestions.getList());
        if (all.isEmpty()) return EMPTY;
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (Suggestion suggestion : all) {
            start = Math.min(start, suggestion.getRange().getStart());
            end = Math.max(end, suggestion.getRange().getEnd());
        }
        StringRange range = new StringRange(start, end);
        List<Suggestion> expanded = new ArrayList<>();
        for (Suggestion suggestion : all) {
            String text = command.substring(range.getStart(), suggestion.getRange().getStart()) + suggestion.getText()
                    + command.substring(suggestion.getRange().getEnd(), range.getEnd());
            expanded.add(new Suggestion(range, text));
        }
        expanded.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(range, expanded);
    }
}
