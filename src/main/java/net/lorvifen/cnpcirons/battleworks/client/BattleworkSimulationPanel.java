/*
 * Tracks the position, size and mouse-interaction mode of a floating panel, keeping it clamped
 * inside the screen. Each of the drag and resize methods ends by calling bounds, which writes the
 * clamped x and y back, so later reads see the corrected position.
 */
package net.lorvifen.cnpcirons.battleworks.client;

final class BattleworkSimulationPanel {
    boolean open;
    private int x = -1;
    private int y = 140;
    private double offsetX;
    private double offsetY;
    boolean dragging;
    boolean rotating;
    boolean seeking;
    boolean resizing;
    private int requestedWidth = 480;
    private int requestedHeight = 340;
    private double resizeX;
    private double resizeY;
    private int resizeWidth;
    private int resizeHeight;

    /**
     * The panel shrinks to fit the screen. For an 800x600 screen, w is 480 and h is 340; an unset
     * x of -1 centres the panel at (800-480)/2=160, and y stays at 140 inside the range 50..252.
     */
    BattleworkEditorLayout.Rect bounds(int width, int height) {
        int w = Math.min(this.requestedWidth, width - 32);
        int h = Math.min(this.requestedHeight, height - 64);
        if (this.x < 0) this.x = (width - w) / 2;
        this.x = Math.max(8, Math.min(width - w - 8, this.x));
        this.y = Math.max(50, Math.min(height - h - 8, this.y));
        return new BattleworkEditorLayout.Rect(this.x, this.y, w, h);
    }

    void beginDrag(double mouseX, double mouseY) {
        this.dragging = true; this.offsetX = mouseX - this.x; this.offsetY = mouseY - this.y;
    }

    void drag(double mouseX, double mouseY, int width, int height) {
        this.x = (int) Math.round(mouseX - this.offsetX); this.y = (int) Math.round(mouseY - this.offsetY);
        // The result of bounds is discarded; the call is made for its side effect of clamping x
        // and y.
        this.x = Math.max(8, this.x); bounds(width, height);
    }

    boolean resizeHit(double mouseX, double mouseY, int width, int height) {
        BattleworkEditorLayout.Rect panel = bounds(width, height);
        return mouseX >= panel.right() - 14 && mouseY >= panel.bottom() - 14 && panel.contains(mouseX, mouseY);
    }

    void beginResize(double mouseX, double mouseY, int width, int height) {
        BattleworkEditorLayout.Rect panel = bounds(width, height);
        this.resizing = true; this.resizeX = mouseX; this.resizeY = mouseY;
        this.resizeWidth = panel.width(); this.resizeHeight = panel.height();
    }

    /**
     * The 360 and 260 minimums are applied last, so they can exceed the space left on screen;
     * bounds then caps the drawn size at width-32 and height-64.
     */
    void resize(double mouseX, double mouseY, int width, int height) {
        this.requestedWidth = Math.max(360, Math.min(width - this.x - 8,
            this.resizeWidth + (int) Math.round(mouseX - this.resizeX)));
        this.requestedHeight = Math.max(260, Math.min(height - this.y - 8,
            this.resizeHeight + (int) Math.round(mouseY - this.resizeY)));
        bounds(width, height);
    }

    /**
     * Clears every interaction mode at once, so no drag, seek, rotate or resize carries over to
     * the next press.
     */
    void release() { this.resizing = this.seeking = this.rotating = this.dragging = false; }
    void close() { this.open = false; release(); }
}
