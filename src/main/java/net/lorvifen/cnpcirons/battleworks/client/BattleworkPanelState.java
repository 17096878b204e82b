/*
 * Holds the editor's panel widths, scene split fraction and collapse flags, which hit() and drag()
 * read and update while the user grabs a divider. hit() returns the first open divider under the
 * mouse for the current tab. drag() turns the mouse position into a clamped size for that divider,
 * and reset() restores the starting values.
 */
package net.lorvifen.cnpcirons.battleworks.client;

/** Client-only responsive state for the BattleWorks editor workspace. */
final class BattleworkPanelState {
    enum Divider { NONE, LIST, INSPECTOR, SCENE, CLIPS }

    int listWidth = 200;
    int inspectorWidth = 320;
    int clipWidth = 168;
    /**
     * A negative value is the starting value that reset() restores; dragging the SCENE divider
     * replaces it with a fraction computed from the scene height.
     */
    double sceneFraction = -1.0D;
    boolean listCollapsed;
    boolean inspectorCollapsed;
    boolean sceneCollapsed;
    boolean timelineCollapsed;
    boolean clipsCollapsed;

    void reset() {
        listWidth = 200;
        inspectorWidth = 320;
        clipWidth = 168;
        sceneFraction = -1.0D;
        listCollapsed = inspectorCollapsed = sceneCollapsed = timelineCollapsed = clipsCollapsed = false;
    }

    /**
     * These toggles never leave both scene and timeline collapsed, because collapsing one reopens
     * the other.
     */
    void toggleScene() { sceneCollapsed = !sceneCollapsed; if (sceneCollapsed) timelineCollapsed = false; }

    void toggleTimeline() { timelineCollapsed = !timelineCollapsed; if (timelineCollapsed) sceneCollapsed = false; }

    Divider hit(BattleworkEditorLayout layout, int tab, double mouseX, double mouseY) {
        if (!listCollapsed && layout.listDivider.contains(mouseX, mouseY)) return Divider.LIST;
        // The inspector divider is skipped on tab 2. The scene divider is tested only on tabs 1
        // and 3 while both halves are open, and the clip divider only on tab 1.
        if (tab != 2 && !inspectorCollapsed
                && layout.inspectorDivider.contains(mouseX, mouseY)) return Divider.INSPECTOR;
        if ((tab == 1 || tab == 3)
                && !sceneCollapsed && !timelineCollapsed && layout.sceneDivider.contains(mouseX, mouseY)) return Divider.SCENE;
        if (tab == 1 && !sceneCollapsed && !clipsCollapsed) {
            // The clip divider's rectangle depends on the current clipWidth, so a scene layout is
            // built from the canvas here just to locate it.
            BattleworkSceneLayout scene = new BattleworkSceneLayout(layout.canvas, clipWidth);
            if (scene.divider.contains(mouseX, mouseY)) return Divider.CLIPS;
        }
        return Divider.NONE;
    }

    void drag(Divider divider, BattleworkEditorLayout layout, int screenWidth, double mouseX, double mouseY) {
        if (divider == Divider.LIST) {
            int inspector = layout.inspectorCollapsed ? 24 : layout.inspector.width();
            // Example: screen 1200 with an open 320-wide inspector gives min(544, 488) = 488; a
            // mouse at x 300 requests 276, which is kept.
            int maximum = Math.min(screenWidth - 656, screenWidth - 48 - 16 - inspector - 328);
            int requested = (int) Math.round(mouseX) - 24;
            listWidth = clamp(requested, 184, maximum);
        } else if (divider == Divider.INSPECTOR) {
            int maximum = screenWidth - 48 - 16 - layout.list.width() - 328;
            int requested = screenWidth - 24 - (int) Math.round(mouseX);
            inspectorWidth = clamp(requested, 224, maximum);
        } else if (divider == Divider.CLIPS) {
            int requested = layout.canvas.right() - 16 - (int) Math.round(mouseX);
            clipWidth = clamp(requested, 136, layout.canvas.width() - 24 - 144);
        } else if (divider == Divider.SCENE) {
            int maximumHeight = layout.list.height() - 8;
            int maximumScene = maximumHeight - 150;
            int requested = (int) Math.round(mouseY) - layout.list.y();
            int scene = clamp(requested, 150, maximumScene);
            // Example: list height 408 gives maximumHeight 400 and maximumScene 250. A mouse 300
            // below the list top is clamped to 250, so the fraction is 0.625; Math.max(1, ...)
            // avoids dividing by zero.
            sceneFraction = scene / (double) Math.max(1, maximumHeight);
        }
    }

    private static int clamp(int value, int minimum, int maximum) {
        // When maximum is below minimum it is raised to minimum, so the result is never under
        // minimum; for example clamp(500, 184, 100) returns 184.
        return Math.max(minimum, Math.min(Math.max(minimum, maximum), value));
    }
}
