/* Stand-in for Minecraft's FormattedCharSequence: one laid-out line of text, as runs of characters with their style. */
package net.minecraft.util;

import java.util.List;
import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = List::of;

    /** The line's runs in reading order. */
    List<Run> runs();

    record Run(String text, Style style) {
    }

    static FormattedCharSequence forward(String text, Style style) {
        List<Run> runs = List.of(new Run(text == null ? "" : text, style == null ? Style.EMPTY : style));
        return () -> runs;
    }

    static FormattedCharSequence of(List<Run> runs) {
        List<Run> copy = List.copyOf(runs);
        return () -> copy;
    }

    /** The plain characters of the line. */
    default String getString() {
        StringBuilder out = new StringBuilder();
        for (Run run : runs()) out.append(run.text());
        return out.toString();
    }
}
