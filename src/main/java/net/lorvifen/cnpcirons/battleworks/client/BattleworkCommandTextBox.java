/*
 * A multi-line command entry box whose text drawing and mouse cursor placement are handled by
 * static methods of EditorRichTextFieldRenderer, found by reflection when the class loads. A left
 * click inside the box places the cursor, or extends the selection when shift is held. Dragging
 * during that click keeps extending the selection, and release ends the drag. The widget draws no
 * background of its own, only the text. If a reflective method cannot be found, class
 * initialization fails, and a failed call at run time raises an IllegalStateException.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.lang.reflect.Method;
import java.util.List;

import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.client.compat.MultiLineEditBox;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;

final class BattleworkCommandTextBox extends MultiLineEditBox {
    private final ScreenRectangle rectangle;
    private final Font font;
    private final int textLeft, textTop, textRight, textBottom;
    /**
     * Resolved once during static initialization. A missing method throws here, so the first use
     * of the class fails with an initialization error.
     */
    private static final Method DRM_RENDER = renderer();
    private static final Method DRM_CURSOR = cursorMethod( "placeCursorAt" );
    private static final Method DRM_SELECTION = cursorMethod( "extendSelectionTo" );
    /**
     * True from a left click inside the box until the next mouse release, and it gates drag
     * handling.
     */
    private boolean selectingText;

    BattleworkCommandTextBox( Font font, int x, int y, int width, int height ) {
        super( font, x, y, width, height, CnpcIronsText.literal( "" ), CnpcIronsText.literal( "" ) );
        this.rectangle = new ScreenRectangle( x, y, width, height );
        this.font = font;
        this.textLeft = x;
        this.textTop = y;
        this.textRight = x + width;
        this.textBottom = y + height;
    }

    public ScreenRectangle getRectangle() {
        // Built from the current position and size on each call, so it follows the widget if it
        // moves after construction.
        return new ScreenRectangle( this.getX(), this.getY(), this.getWidth(), this.getHeight() );
    }

    @Override
    public boolean mouseClicked( double x, double y, int button ) {
        // super runs first, so the base widget still handles the click before the cursor is
        // repositioned.
        boolean handled = super.mouseClicked( x, y, button );
        // The bounds check is half-open: a box at x 10 with width 100 accepts x from 10 up to, but
        // not including, 110.
        this.selectingText = button == 0 && x >= this.getX() && x < this.getX() + this.getWidth()
                && y >= this.getY() && y < this.getY() + this.getHeight();
        if ( this.selectingText ) {
            moveCursor( DrmScreen.hasShiftDown() ? DRM_SELECTION : DRM_CURSOR, x, y );
            // A click inside the box is always reported as handled, whatever super returned.
            return true;
        }
        return handled;
    }

    @Override
    public boolean mouseDragged( double x, double y, int button, double dx, double dy ) {
        if ( button == 0 && this.selectingText ) {
            moveCursor( DRM_SELECTION, x, y );
            return true;
        }
        // A drag that did not start inside the box, or that uses another button, goes to the base
        // widget.
        return super.mouseDragged( x, y, button, dx, dy );
    }

    @Override
    public boolean mouseReleased( double x, double y, int button ) {
        // Release returns true only when it ends a selection drag. The base widget's release
        // handling is not called.
        boolean handled = this.selectingText;
        this.selectingText = false;
        return handled;
    }

    private void moveCursor( Method method, double x, double y ) {
        try {
            // Both cursor methods take the same arguments: a null String and an empty List fill
            // the two middle parameters.
            method.invoke( null, this, this.font, null, List.of(), x, y );
            return;
        } catch ( ReflectiveOperationException failure ) {
            throw new IllegalStateException( "DRM command cursor positioning failed", failure );
        }
    }

    private static Method cursorMethod( String name ) {
        try {
            Class<?> type = ReflectionAccess.forName( "net.lorvifen.cnpcirons.foundation.client.EditorRichTextFieldRenderer" );
            Method method = ReflectionAccess.getDeclaredMethod( type, name, MultiLineEditBox.class, Font.class,
                    String.class, List.class, double.class, double.class );
            method.setAccessible( true );
            return method;
        } catch ( ReflectiveOperationException failure ) {
            throw new IllegalStateException( "DRM command cursor API is unavailable", failure );
        }
    }

    /**
     * Left empty, so no background or border is drawn behind the text.
     */
    protected void extractBackground( GuiGraphicsExtractor graphics ) {
    }

    @Override
    public void extractContents( GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick ) {
        drawText( graphics );
    }

    private void drawText( GuiGraphicsExtractor graphics ) {
        try {
            // Renders through the static method with null and an empty list as its last two
            // arguments, matching the signature resolved in renderer.
            DRM_RENDER.invoke( null, graphics, this.font, this, null, List.of() );
            return;
        } catch ( ReflectiveOperationException failure ) {
            throw new IllegalStateException( "DRM multiline command rendering failed", failure );
        }
    }

    private static Method renderer() {
        try {
            Class<?> type = ReflectionAccess.forName( "net.lorvifen.cnpcirons.foundation.client.EditorRichTextFieldRenderer" );
            Method method = ReflectionAccess.getDeclaredMethod( type, "renderText", GuiGraphicsExtractor.class,
                    Font.class, MultiLineEditBox.class, String.class, List.class );
            method.setAccessible( true );
            return method;
        } catch ( ReflectiveOperationException failure ) {
            throw new IllegalStateException( "DRM multiline editor renderer is unavailable", failure );
        }
    }
}
