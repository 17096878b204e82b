/*
 * Holds a fixed list of validation issues, each with a severity, a path and a message, and reports
 * whether any are errors and how many of each severity there are; the constructor copies the given
 * list, so later changes to that list don't show here.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BattleworkValidation {
    public enum Severity {ERROR, WARNING}

    public record Issue(Severity severity, String path, String message) {
        /**
         * Null parts become ERROR, an empty path and an empty message, so the severity filters
         * below never meet a null.
         */
        public Issue {
            severity = severity == null ? Severity.ERROR : severity;
            path = path == null ? "" : path;
            message = message == null ? "" : message;
        }
    }

    private final List<Issue> issues;

    BattleworkValidation(List<Issue> issues) {
        this.issues = Collections.unmodifiableList(new ArrayList<>(issues == null ? List.of() : issues));
    }

    public List<Issue> issues() {
        return issues;
    }

    public boolean hasErrors() {
        return issues.stream().anyMatch(issue -> issue.severity == Severity.ERROR);
    }

    public long errorCount() {
        return issues.stream().filter(issue -> issue.severity == Severity.ERROR).count();
    }

    public long warningCount() {
        return issues.stream().filter(issue -> issue.severity == Severity.WARNING).count();
    }
}
