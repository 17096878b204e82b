/*
 * Marks action labels that open a search ("find") picker. findLabel puts a search mark in front
 * of the text, isFind recognises it, and description gives the text back without the mark, for
 * narration and hover text. Find actions are drawn as a search control with a magnifier, so their
 * buttons keep at least the width of that icon.
 */
package net.lorvifen.cnpcirons.foundation.layout;

/** Label conventions for editor action buttons. */
public final class EditorControlStyle {
    /** Prefix of a find label: the search symbol and a space. */
    public static final String FIND_MARK = "\u2315 ";
    /** Width of a find button that shows only its magnifier. */
    public static final int FIND_ICON_WIDTH = 24;

    private EditorControlStyle() {}

    /** Marks the text as a find action; text already marked is returned as it is. */
    public static String findLabel(String text) {
        String value = text == null ? "" : text;
        return isFind(value) ? value : FIND_MARK + value;
    }

    public static boolean isFind(String label) {
        return label != null && label.startsWith(FIND_MARK);
    }

    /** The label without the find mark; null becomes "". */
    public static String description(String label) {
        if (label == null) return "";
        return isFind(label) ? label.substring(FIND_MARK.length()) : label;
    }

    /** Find actions are at least FIND_ICON_WIDTH wide; other widths pass through unchanged. */
    public static int actionWidth(String label, int width) {
        return isFind(label) ? Math.max(FIND_ICON_WIDTH, width) : width;
    }
}
