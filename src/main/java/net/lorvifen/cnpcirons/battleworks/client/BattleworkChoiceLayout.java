/*
 * Computes centered popup geometry for a choice list dialog. The height is sized to the content
 * within screen limits, and every area's coordinates are packed into a LoadLayout.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import net.lorvifen.cnpcirons.foundation.api.client.EditorFlyoutUi;

final class BattleworkChoiceLayout {
    static final int PADDING = 12;

    static int width( int screenWidth ) {
        // Caps the dialog at 640 pixels wide and keeps 24 pixels of margin on each side, so a
        // 480-wide screen gives 432.
        return Math.min( 640, screenWidth - 48 );
    }

    static int listWidth( int availableWidth, boolean descriptions, boolean preview ) {
        // With a preview the list takes three fifths of the width left after padding, and with
        // descriptions eleven twentieths. For a width of 616 that is 362 or 332.
        return preview ? ( availableWidth - PADDING ) * 3 / 5 : descriptions ? ( availableWidth - PADDING ) * 11 / 20 : availableWidth;
    }

    static EditorFlyoutUi.LoadLayout of( int screenWidth, int screenHeight, int contentHeight,
                                         boolean context, boolean footer ) {
        int w = width( screenWidth );
        int extension = context ? 28 : 0;
        int listTop = 66 + extension;
        int footerHeight = footer ? 28 : 0;
        int maximumHeight = Math.min( 360, screenHeight - 48 );
        // The height fits the content (at least 24) plus fixed chrome, clamped to 360 and to the
        // screen height less 48. On a 480-high screen with content 200, context and footer, h is
        // 94+200+12+28=334 and listH is 200.
        int h = Math.min( maximumHeight, listTop + Math.max( 24, contentHeight ) + 12 + footerHeight );
        int listH = h - listTop - 12 - footerHeight;
        int x = ( screenWidth - w ) / 2;
        int y = ( screenHeight - h ) / 2;
        return new EditorFlyoutUi.LoadLayout( x, y, w, h,
                x + PADDING, y + PADDING, x + PADDING, y + 38, w - PADDING * 2, extension,
                x + PADDING, y + 38 + extension, w - PADDING * 2, 20,
                x + PADDING, y + listTop, w - PADDING * 2, listH,
                x + PADDING, x + w - PADDING - 80, x + w - PADDING - 20,
                y + h - PADDING - 20, 80, 80, 20, 20 );
    }
}
