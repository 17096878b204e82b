/*
 * A bounded undo/redo stack of JSON snapshots, where cursor marks the entry matching the current
 * state. undo and redo first record the caller's current text, so unsaved edits become a step
 * before the cursor moves. Recording after an undo drops the redo tail. The oldest entries are
 * dropped once there are more than 64 snapshots or more than 4,194,304 characters in total, but
 * the newest is always kept.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.ArrayList;
import java.util.List;

final class BattleworkEditHistory {
    private static final int MAX_ENTRIES = 64;
    private static final int MAX_CHARS = 4 * 1024 * 1024;
    private final List<String> entries = new ArrayList<>();
    private int cursor = -1;
    private int size;

    void record( String json ) {
        // Null and repeats of the current entry are ignored, so undoing with no changes adds no
        // step.
        if ( json == null || cursor >= 0 && json.equals( entries.get( cursor ) ) ) return;
        while ( entries.size() > cursor + 1 ) size -= entries.remove( entries.size() - 1 ).length();
        entries.add( json );
        size += json.length();
        while ( entries.size() > 1 && ( entries.size() > MAX_ENTRIES || size > MAX_CHARS ) ) {
            size -= entries.remove( 0 ).length();
            cursor--;
        }
        cursor = entries.size() - 1;
    }

    String undo( String current ) {
        record( current );
        // With entries [A, B], cursor 1 and current C, C is appended and the cursor becomes 2. B
        // is then returned and the cursor is back at 1.
        return cursor > 0 ? entries.get( --cursor ) : current;
    }

    String redo( String current ) {
        record( current );
        return cursor + 1 < entries.size() ? entries.get( ++cursor ) : current;
    }

    boolean canUndo( String current ) {
        // Also true at the first entry when the text has changed since it, because undo would
        // record the change and step back to that entry.
        return cursor > 0 || cursor >= 0 && !entries.get( cursor ).equals( current );
    }

    boolean canRedo() {
        return cursor + 1 < entries.size();
    }
}
