/*
 * Computes vertical positions and footer button placement for a 480 px wide RGB picker panel from
 * measured text heights and widths. Sections stack top to bottom: fields, palette, status, then
 * footer.
 */
package net.lorvifen.cnpcirons.battleworks.client;

record BattleworkRgbPickerLayout(int fieldsY, int paletteY, int statusY,
                                 int footerY, int height,
                                 BattleworkRgbPickerLayout.Action apply,
                                 BattleworkRgbPickerLayout.Action cancel) {
    static final int WIDTH = 480;

    record Action(int x, int y, int width) {}

    static BattleworkRgbPickerLayout of(int titleHeight, int helpHeight,
                                        int statusHeight,
                                        int applyTextWidth,
                                        int cancelTextWidth) {
        // For example, title 9 and help 18 give 14 + 9 + 8 + 18 + 18 = 67, palette 103 and status
        // 237.
        int fieldsY = 14 + titleHeight + 8 + helpHeight + 18;
        int paletteY = fieldsY + 36;
        int statusY = paletteY + 134;
        int footerY = statusY + statusHeight + 14;
        // Button widths are text plus 16, clamped to 56..448.
        int applyWidth = Math.min(448, Math.max(56, applyTextWidth + 16));
        int cancelWidth = Math.min(448, Math.max(56, cancelTextWidth + 16));
        // When both buttons plus the 6 px gap exceed 448, cancel moves 26 px below apply. Both
        // stay right-aligned to x 464.
        boolean separateRows = applyWidth + cancelWidth + 6 > 448;
        int cancelY = footerY + (separateRows ? 26 : 0);
        Action apply = new Action(separateRows
                ? 464 - applyWidth
                : 464 - cancelWidth - 6 - applyWidth,
                footerY, applyWidth);
        Action cancel = new Action(464 - cancelWidth, cancelY, cancelWidth);
        // Total height ends 36 px below the cancel row.
        return new BattleworkRgbPickerLayout(fieldsY, paletteY, statusY,
                footerY, cancelY + 36, apply, cancel);
    }
}
