/* Stand-in for Brigadier's ParsedArgument: one argument's parsed value. */
package com.mojang.brigadier.context;

public class ParsedArgument<S, T> {
    private final T result;

    public ParsedArgument(T result) {
        this.result = result;
    }

    public T getResult() { return result; }
}
