/*
 * Adds back and forward buttons to editor screens. When DrmAccess reports availability, the work
 * is handed to a class resolved by name, with the local Factory wrapped as a proxy. Otherwise a
 * static history of screens and a cursor, reset whenever the client level instance changes, give
 * browser-style navigation. Each screen calls addChecked while building its widgets, which records
 * it in the history and creates both buttons. The sync check runs before any move, and it can veto
 * the move.
 */
package net.lorvifen.cnpcirons.foundation.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;

public final class EditorNavigationButtons {
    /**
     * At most 32 screens, kept as strong references, shared by every screen that adds these
     * buttons.
     */
    private static final List<Screen> HISTORY = new ArrayList<>();
    /**
     * Index of the current screen, or -1 while the history is empty.
     */
    private static int cursor = -1;
    /**
     * Compared by identity, so a different level object clears the history.
     */
    private static Object level;

    private EditorNavigationButtons() {
    }

    public static void add(Screen owner, Factory factory, Runnable sync) {
        add(owner, factory, sync, 16, 16);
    }

    public static void add(Screen owner, Factory factory, Runnable sync, int x, int y) {
        // This overload's sync always returns true, so navigation is never vetoed.
        addChecked(owner, factory, () -> {
            sync.run();
            return true;
        }, x, y);
    }

    public static void addChecked(
            Screen owner,
            Factory factory,
            BooleanSupplier sync,
            int x,
            int y
    ) {
        if (DrmAccess.available()) {
            // The proxy forwards arguments by position with casts, so the resolved Factory must
            // use the same order and types.
            Object coreFactory = DrmAccess.proxy(
                    "net.lorvifen.gameeditor.client.EditorNavigationButtons$Factory",
                    (method, args) -> factory.add(
                            (Integer) args[0], (Integer) args[1], (Integer) args[2],
                            (String) args[3], (Button.OnPress) args[4]
                    )
            );
            DrmAccess.call("net.lorvifen.gameeditor.client.EditorNavigationButtons",
                    "addChecked", owner, coreFactory, sync, x, y);
            return;
        }
        Object current = Minecraft.getInstance().level;
        if (level != current) {
            HISTORY.clear();
            cursor = -1;
            level = current;
        }
        // A screen already in the history, such as one reached by back or forward, moves only the
        // cursor. A new screen drops entries after the cursor, is appended, and may evict the
        // oldest. Example: [A,B,C] with the cursor on B, then opening D, gives [A,B,D] with cursor
        // 2.
        int found = HISTORY.indexOf(owner);
        if (found >= 0) {
            cursor = found;
        } else {
            HISTORY.subList(cursor + 1, HISTORY.size()).clear();
            HISTORY.add(owner);
            if (HISTORY.size() > 32) HISTORY.remove(0);
            cursor = HISTORY.size() - 1;
        }
        Button back = factory.add(x, y, 20, I18n.get("lorvifen.editor.button.back"), b -> {
            // The cursor moves only after sync succeeds, and the target screen's own addChecked
            // call then finds itself at the new index.
            if (cursor > 0 && sync.getAsBoolean()) {
                Minecraft.getInstance().gui.setScreen(HISTORY.get(--cursor));
            }
        });
        // The factory may return null. The enabled state reflects the history at the moment the
        // buttons are built.
        if (back != null) back.active = cursor > 0;
        Button forward = factory.add(x + 20 + 6, y, 20, I18n.get("lorvifen.editor.button.forward"), b -> {
            if (cursor + 1 < HISTORY.size() && sync.getAsBoolean()) {
                Minecraft.getInstance().gui.setScreen(HISTORY.get(++cursor));
            }
        });
        if (forward != null) forward.active = cursor + 1 < HISTORY.size();
    }

    @FunctionalInterface
    public interface Factory {
        Button add(int x, int y, int width, String label, Button.OnPress onPress);
    }
}
