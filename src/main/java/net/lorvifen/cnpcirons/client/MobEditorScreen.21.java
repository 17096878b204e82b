/*
 * Routes mouse release and drag events for a sectioned mob-profile editor through a fixed priority
 * chain: choice menu, form bar, section rows, label lists, then overlays and whichever gesture is
 * in progress. The boolean drag flags, marker indexes and scrollbars record the current gesture,
 * and a drag event is handled by the first active one in the order written. A release clears all
 * of that state, whichever button was released. When a combat-simulator panel drag ends, its
 * layout is persisted. Unclaimed events are converted to editor coordinates and passed to the
 * generic dispatchers.
 */
package net.lorvifen.cnpcirons.client;
import java.util.HashMap;
import java.util.Map;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;

final class MobEditorScreen extends DrmScreen {

    /**
     * Indexed by activeSection, and section checks compare strings against it, so "hitboxes" must
     * stay spelled the same; it sits at index 4.
     */
    private static final String[] SECTIONS = {"rules", "overview", "stats", "targeting", "hitboxes", "patterns"};
    /**
     * On release every list receives the event, but on drag only lists whose key passes
     * completeListActive are offered it.
     */
    private final Map<String, EditorLabelList> completeLists = new HashMap<>();

    /**
     * A non-blank owner marks a form-bar drag in progress; a left-button release resets it to
     * empty.
     */
    private String formBarOwner = "";

    private final EditorLabelList sectionRows = new EditorLabelList().centered(true);
    private final Scrollbar spellScroll = new Scrollbar();
    private final Scrollbar assetScroll = new Scrollbar();
    private final Scrollbar targetEntityScroll = new Scrollbar();
    private final Scrollbar patternListScroll = new Scrollbar();
    private final Scrollbar patternInspectorScroll = new Scrollbar();
    private final Scrollbar hitboxListScroll = new Scrollbar();
    private final Scrollbar hitboxInspectorScroll = new Scrollbar();
    private final Scrollbar profileLoadScroll = new Scrollbar();
    /**
     * Loaded once when the screen is built; the store is written again each time a panel drag
     * ends.
     */
    private final MobCombatSimulatorState combatSimulatorState = MobCombatSimulatorLayoutStore.load();
    private int activeSection;
    private boolean patternMakerPanning;
    private boolean patternMakerNodeDragging;
    /**
     * An empty id together with step index -1 means no pattern-maker node is being dragged; the
     * release handler restores both.
     */
    private String patternMakerDragFlowId = "";
    private int patternMakerDragStepIndex = -1;
    private double patternMakerPanX;
    private double patternMakerPanY;
    /**
     * Starts at 1.0; node drags treat any zoom below 0.55 as 0.55.
     */
    private double patternMakerZoom = 1.0D;
    private int hitboxPreviewW;
    private int hitboxPreviewH;
    private boolean assetPickerOpen;
    private boolean profileLoadOpen;
    private boolean saveAsOpen;
    private boolean hitboxEditorOpen;
    private boolean hitboxPreviewRotating;
    private boolean hitboxPreviewMoving;
    private boolean hitboxPreviewPanning;
    private boolean hitboxTimelineDragging;
    private boolean combatTimelineDragging;
    private boolean combatHitboxMarkerDragging;
    /**
     * -1 means no hitbox marker is held; the repeat index goes back to 0 on release.
     */
    private int combatHitboxMarkerEventIndex = -1;
    private int combatHitboxMarkerRepeatIndex;
    /**
     * Null means no entity rotation; NPC or TARGET chooses which yaw a left drag changes.
     */
    private HitboxSceneSelection hitboxEntityRotationDrag;
    private MobCombatSimulatorLayout.Layout combatSimulatorLayout = MobCombatSimulatorLayout.Layout.empty();
    private float hitboxPreviewYaw;
    private float hitboxPreviewPitch;
    private float hitboxPreviewModelYaw = 90.0F;
    private double hitboxPreviewPanX;
    private double hitboxPreviewPanY;
    private double lastPreviewMouseX;
    private double lastPreviewMouseY;
    private HitboxSceneSelection hitboxSceneSelection = HitboxSceneSelection.HITBOX;
    private float hitboxTargetDummyYaw;
    /**
     * Empty string means no move handle is active.
     */
    private String hitboxPreviewMoveHandle = "";
    /**
     * Screen geometry returned by layout() and used to derive the workspace, panel frames and
     * editor box.
     */
    private record Layout(int left, int top, int width, int height, int mainX, int mainW, int contentY, int contentH) {}
    /**
     * Bounds of the hitbox editor overlay; drag handling rebuilds its inner scene and timeline
     * positions from these.
     */
    private record HitboxEditorBox(int x, int y, int w, int h) {}
    /**
     * HITBOX is the default, and only that selection copies preview moves back into the hitbox
     * definition.
     */
    private enum HitboxSceneSelection { HITBOX, NPC, TARGET }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The choice menu gets first claim so a release never reaches widgets under an open menu.
        if (EditorChoiceMenu.release(this)) {
            return true;
        }
        // Only a left release ends a form-bar drag, and it consumes the event.
        if (button == 0 && !formBarOwner.isBlank()) {
            formBarOwner = "";
            return true;
        }
        if (sectionRows.mouseReleased(button)) {
            return true;
        }
        // The non-short-circuit |= still calls mouseReleased on every list after one has returned
        // true, so no list is left in a dragging state.
        boolean listReleased = false;
        for (EditorLabelList list : completeLists.values()) {
            listReleased |= list.mouseReleased(button);
        }
        if (listReleased) {
            return true;
        }
        // On the hitboxes section every simulator panel frame is passed; on other sections only
        // the SECTIONS panel and its frame are. The result is saved before widgets are rebuilt.
        if (button == 0 && combatSimulatorState.panelDragging()) {
            Layout l = layout();
            MobCombatSimulatorLayout.Rect work = floatingPanelWorkspace(l);
            Map<MobCombatSimulatorState.Panel, MobCombatSimulatorLayout.Rect> frames =
                    "hitboxes".equals(SECTIONS[activeSection])
                            ? combatSimulatorLayout.panelRects()
                            : Map.of(MobCombatSimulatorState.Panel.SECTIONS, sectionsPanelFrame(l));
            combatSimulatorState.endPanelDrag(work.x(), work.y(), work.w(), work.h(), frames);
            MobCombatSimulatorLayoutStore.save(combatSimulatorState);
            rebuildWidgets();
            return true;
        }
        // Every gesture is reset before the overlay checks, so the state is cleared even when a
        // modal consumes the release.
        spellScroll.dragging = false;
        assetScroll.dragging = false;
        targetEntityScroll.dragging = false;
        patternListScroll.dragging = false;
        patternInspectorScroll.dragging = false;
        patternMakerPanning = false;
        patternMakerNodeDragging = false;
        patternMakerDragFlowId = "";
        patternMakerDragStepIndex = -1;
        hitboxListScroll.dragging = false;
        hitboxInspectorScroll.dragging = false;
        profileLoadScroll.dragging = false;
        hitboxPreviewRotating = false;
        hitboxPreviewMoving = false;
        hitboxPreviewPanning = false;
        hitboxEntityRotationDrag = null;
        hitboxTimelineDragging = false;
        combatTimelineDragging = false;
        combatHitboxMarkerDragging = false;
        combatHitboxMarkerEventIndex = -1;
        combatHitboxMarkerRepeatIndex = 0;
        hitboxPreviewMoveHandle = "";
        // Open save-as or profile-load overlays swallow the release so it does not reach widgets
        // beneath them.
        if (saveAsOpen || profileLoadOpen) {
            return true;
        }
        if (hitboxEditorOpen) {
            return true;
        }
        // Screen coordinates are converted with toEditorMouse before generic dispatch.
        return dispatchMouseReleased(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The same priority as release: the choice menu comes first, then a form-bar drag, which
        // uses only the vertical position.
        if (EditorChoiceMenu.drag(this, mouseY)) {
            return true;
        }
        if (button == 0 && !formBarOwner.isBlank()) {
            formBarDrag(toEditorMouse(mouseY));
            return true;
        }
        // Section rows only take drags when no overlay or flyout covers them.
        if (!profileLoadOpen && !assetPickerOpen && !hitboxEditorOpen && !flyoutOpen()
                && sectionRows.mouseDragged(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) {
            return true;
        }
        for (java.util.Map.Entry<String, EditorLabelList> entry : completeLists.entrySet()) {
            if (completeListActive(entry.getKey())
                    && entry.getValue().mouseDragged(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) {
                return true;
            }
        }
        // While save-as is open, drags are consumed and do nothing.
        if (saveAsOpen) {
            return true;
        }
        // The profile-load overlay handles only its own scrollbar and consumes every other drag.
        if (profileLoadOpen) {
            if (button == 0 && profileLoadScroll.dragging) {
                updateProfileLoadScrollFromMouse(toEditorMouse(mouseY));
            }
            return true;
        }
        // Panel dragging is skipped while the hitbox editor is open; the workspace bounds are
        // passed with each move.
        if (button == 0 && combatSimulatorState.panelDragging() && !hitboxEditorOpen) {
            MobCombatSimulatorLayout.Rect work = floatingPanelWorkspace(layout());
            combatSimulatorState.dragPanel(toEditorMouse(mouseX), toEditorMouse(mouseY),
                    work.x(), work.y(), work.w(), work.h());
            rebuildWidgets();
            return true;
        }
        // Duration is at least 1 tick even for a null pattern or a durationTicks of 0. The
        // playhead is set to the tick returned by updateScheduledHitboxMarker rather than the raw
        // cursor tick.
        if (button == 0 && combatHitboxMarkerDragging && "hitboxes".equals(SECTIONS[activeSection]) && !hitboxEditorOpen) {
            MobProfileDocument.MobPattern pattern = previewPatternForHitbox(selectedHitboxDefinition());
            int duration = Math.max(1, pattern == null ? 1 : pattern.durationTicks);
            int cursorTick = MobCombatTimelineRenderer.tickAt(
                    combatSimulatorLayout.content(MobCombatSimulatorState.Panel.TIMELINE),
                    toEditorMouse(mouseX), duration);
            int scheduledTick = updateScheduledHitboxMarker(pattern,
                    combatHitboxMarkerEventIndex, combatHitboxMarkerRepeatIndex, cursorTick);
            combatSimulatorState.setTime(scheduledTick, duration);
            rebuildWidgets();
            return true;
        }
        // Timeline scrubbing only moves simulator time and does not rebuild widgets.
        if (button == 0 && combatTimelineDragging && "hitboxes".equals(SECTIONS[activeSection]) && !hitboxEditorOpen) {
            MobProfileDocument.MobPattern pattern = previewPatternForHitbox(selectedHitboxDefinition());
            int duration = Math.max(1, pattern == null ? 1 : pattern.durationTicks);
            combatSimulatorState.setTime(MobCombatTimelineRenderer.tickAt(
                    combatSimulatorLayout.content(MobCombatSimulatorState.Panel.TIMELINE),
                    toEditorMouse(mouseX), duration), duration);
            return true;
        }
        // Only the horizontal delta is used, scaled by render scale, and the last mouse position
        // is recorded for later deltas.
        if (button == 0 && hitboxEntityRotationDrag != null
                && "hitboxes".equals(SECTIONS[activeSection]) && !hitboxEditorOpen) {
            double scale = safeScale(renderScale());
            if (hitboxEntityRotationDrag == HitboxSceneSelection.NPC) {
                hitboxPreviewModelYaw = MobCombatSceneInteraction.rotateYaw(hitboxPreviewModelYaw, dragX, scale);
            } else if (hitboxEntityRotationDrag == HitboxSceneSelection.TARGET) {
                hitboxTargetDummyYaw = MobCombatSceneInteraction.rotateYaw(hitboxTargetDummyYaw, dragX, scale);
            }
            lastPreviewMouseX = toEditorMouse(mouseX);
            lastPreviewMouseY = toEditorMouse(mouseY);
            return true;
        }
        // Rebuilds the editor-box geometry to locate the bar. sceneW is 58% of the width, capped
        // at width minus 392, with a floor of 380. For box.w = 700: min(406, 308) = 308, raised to
        // 380; infoW = 700 - 414 - 16 = 270, so barW = 226 and barX = infoX + 22.
        if (button == 0 && hitboxTimelineDragging) {
            Layout l = layout();
            HitboxEditorBox box = hitboxEditorBox(l);
            int sceneW = Math.max(380, Math.min((int) (box.w * 0.58D), box.w - 392));
            int infoX = box.x + 16 + sceneW + 18;
            int infoY = box.y + 42;
            int infoW = box.x + box.w - infoX - 16;
            int timelineX = infoX + 10;
            int timelineY = infoY + 34;
            int barX = timelineX + 12;
            int barY = timelineY + 20;
            int barW = infoW - 44;
            MobProfileDocument.MobPattern pattern = selectedPattern();
            MobProfileDocument.MobAction action = selectedHitboxAction(pattern);
            updateHitboxTimelineFromMouse(pattern, action, toEditorMouse(mouseX), barX, barW);
            rebuildWidgets();
            return true;
        }
        // On the hitboxes section with the editor closed, the move uses the stored preview size
        // and edits a view that is copied back only when the hitbox itself is selected. Otherwise
        // it edits the selected action using the editor-box scene size.
        if (button == 0 && hitboxPreviewMoving) {
            if ("hitboxes".equals(SECTIONS[activeSection]) && !hitboxEditorOpen) {
                MobProfileDocument.HitboxDefinition hitbox = selectedHitboxDefinition();
                MobProfileDocument.MobAction view = hitboxActionView(hitbox);
                double scale = safeScale(renderScale());
                // Screen deltas are divided by render scale to become editor units before being
                // applied.
                applyHitboxPreviewDrag(view, dragX / scale, dragY / scale, hitboxPreviewUnit(hitboxPreviewW, hitboxPreviewH));
                if (hitboxSceneSelection == HitboxSceneSelection.HITBOX) {
                    copyHitboxActionViewToDefinition(view, hitbox);
                }
                rebuildWidgets();
                return true;
            }
            Layout l = layout();
            HitboxEditorBox box = hitboxEditorBox(l);
            int sceneW = Math.max(380, Math.min((int) (box.w * 0.58D), box.w - 392));
            int sceneH = box.h - 64;
            MobProfileDocument.MobAction action = selectedHitboxAction(selectedPattern());
            double scale = safeScale(renderScale());
            applyHitboxPreviewDrag(action, dragX / scale, dragY / scale, hitboxPreviewUnit(sceneW, sceneH));
            rebuildWidgets();
            return true;
        }
        // Left or middle button pans. The combat simulator keeps its own pan; otherwise the
        // preview pan fields accumulate the delta.
        if ((button == 0 || button == 2) && hitboxPreviewPanning) {
            double scale = safeScale(renderScale());
            if ("hitboxes".equals(SECTIONS[activeSection]) && !hitboxEditorOpen) {
                combatSimulatorState.pan(dragX / scale, dragY / scale);
            } else {
                hitboxPreviewPanX += dragX / scale;
                hitboxPreviewPanY += dragY / scale;
            }
            lastPreviewMouseX = toEditorMouse(mouseX);
            lastPreviewMouseY = toEditorMouse(mouseY);
            return true;
        }
        // Right-drag rotates. Outside the simulator only yaw changes, at 0.7 per scaled pixel, and
        // pitch is forced back to 0.
        if (button == 1 && hitboxPreviewRotating) {
            double scale = safeScale(renderScale());
            if ("hitboxes".equals(SECTIONS[activeSection]) && !hitboxEditorOpen) {
                combatSimulatorState.orbit(dragX / scale, dragY / scale);
            } else {
                hitboxPreviewYaw += (float) (dragX / scale) * 0.7F;
                hitboxPreviewPitch = 0.0F;
            }
            lastPreviewMouseX = toEditorMouse(mouseX);
            lastPreviewMouseY = toEditorMouse(mouseY);
            return true;
        }
        // With the hitbox editor open, no drag reaches the scrollbars or pattern maker below.
        if (hitboxEditorOpen) {
            return true;
        }
        // Each scrollbar is checked in turn, and the first one marked dragging takes the vertical
        // position.
        if (button == 0 && spellScroll.dragging) {
            updateSpellScrollFromMouse(layout(), toEditorMouse(mouseY));
            return true;
        }
        if (button == 0 && assetScroll.dragging) {
            updateAssetScrollFromMouse(layout(), toEditorMouse(mouseY));
            return true;
        }
        if (button == 0 && profileLoadScroll.dragging) {
            updateProfileLoadScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        if (button == 0 && targetEntityScroll.dragging) {
            updateTargetEntityScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        // The delta is divided by zoom as well as scale so the node tracks the cursor. A zoom of
        // 0.3 is treated as 0.55, so the node moves about 1.8 times the scaled delta.
        if (button == 0 && patternMakerNodeDragging) {
            double scale = safeScale(renderScale());
            double zoom = Math.max(0.55D, patternMakerZoom);
            movePatternMakerNode(dragX / scale / zoom, dragY / scale / zoom);
            rebuildWidgets();
            return true;
        }
        // Panning is divided by render scale only, not by zoom, so the canvas moves with the
        // cursor at any zoom.
        if (button == 0 && patternMakerPanning) {
            double scale = safeScale(renderScale());
            patternMakerPanX += dragX / scale;
            patternMakerPanY += dragY / scale;
            rebuildWidgets();
            return true;
        }
        if (button == 0 && patternListScroll.dragging) {
            updatePatternListScrollFromMouse(toEditorMouse(mouseY));
            rebuildWidgets();
            return true;
        }
        if (button == 0 && patternInspectorScroll.dragging) {
            updatePatternInspectorScrollFromMouse(toEditorMouse(mouseY));
            rebuildWidgets();
            return true;
        }
        if (button == 0 && hitboxListScroll.dragging) {
            updateHitboxListScrollFromMouse(toEditorMouse(mouseY));
            rebuildWidgets();
            return true;
        }
        if (button == 0 && hitboxInspectorScroll.dragging) {
            updateHitboxInspectorScrollFromMouse(toEditorMouse(mouseY));
            rebuildWidgets();
            return true;
        }
        // Drags no gesture claimed go to the generic dispatcher in editor coordinates, with the
        // raw deltas unchanged.
        return dispatchMouseDragged(toEditorMouse(mouseX), toEditorMouse(mouseY), button, dragX, dragY);
    }

}
