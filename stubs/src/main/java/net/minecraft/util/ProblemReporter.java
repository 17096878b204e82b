/* Stand-in for Minecraft's ProblemReporter: collects problems met while saving or loading data. */
package net.minecraft.util;

public interface ProblemReporter {
    /** Drops every report. */
    ProblemReporter DISCARDING = problem -> { };

    void report(String problem);
}
