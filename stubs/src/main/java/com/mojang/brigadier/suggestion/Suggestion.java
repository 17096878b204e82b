/* Stand-in for Brigadier's Suggestion: a text to put over a range of the input. */
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange getRange, String getText) {
}
