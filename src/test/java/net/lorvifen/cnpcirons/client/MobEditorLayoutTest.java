package net.lorvifen.cnpcirons.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import net.lorvifen.cnpcirons.MobCombatFrameEvaluator;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.client.MobCombatSimulatorLayout.Layout;
import net.lorvifen.cnpcirons.client.MobCombatSimulatorLayout.Rect;
import net.lorvifen.cnpcirons.client.MobCombatSimulatorState.Panel;
import org.junit.jupiter.api.Test;

/**
 * The rectangles the Mob Profile editor hit-tests: the hitbox workspace panels (placed, collapsed,
 * dragged and docked), the scene's NPC and target dummy, the timeline's ticks and hitbox markers,
 * and the pattern-flow canvas cards.
 */
class MobEditorLayoutTest {
    private final MobCombatSimulatorState state = new MobCombatSimulatorState();

    /** The workspace of the hitboxes section inside a 1220 x 686 canvas, and the content area panels may float in. */
    private Layout layout() {
        return MobCombatSimulatorLayout.compute(30, 100, 1160, 540, 14, 56, 1192, 620, state);
    }

    private static void assertTiled(Layout layout) {
        List<Map.Entry<Panel, Rect>> panels = List.copyOf(layout.panelRects().entrySet());
        for (int i = 0; i < panels.size(); i++) {
            Rect a = panels.get(i).getValue();
            assertTrue(a.x() >= 14 && a.y() >= 56 && a.right() <= 1206 && a.bottom() <= 676, panels.get(i).toString());
            for (Map.Entry<Panel, Rect> other : panels.subList(i + 1, panels.size())) {
                Rect b = other.getValue();
                assertFalse(a.x() < b.right() && b.x() < a.right() && a.y() < b.bottom() && b.y() < a.bottom(), panels.get(i) + " overlaps " + other);
            }
        }
    }

    @Test
    void workspacePanelsTileTheSceneAndCollapseToTheirHeaders() {
        Layout layout = layout();
        assertEquals(new Rect(30, 100, 1160, 540), layout.scene());
        assertEquals(new Rect(38, 100, 620, 44), layout.sceneToolbar());
        assertEquals(new Rect(30, 152, 132, 366), layout.sections());
        assertEquals(new Rect(170, 152, 220, 366), layout.outliner());
        assertEquals(new Rect(900, 152, 290, 366), layout.inspector());
        assertEquals(new Rect(455, 474, 310, 44), layout.transport());
        assertEquals(new Rect(38, 526, 1144, 114), layout.timeline());
        assertEquals(new Rect(38, 548, 1144, 92), layout.content(Panel.TIMELINE));
        assertTiled(layout);
        assertTrue(layout.overPanel(300, 300));
        assertFalse(layout.overPanel(600, 300));

        // A collapsed timeline keeps only its header, and the side panels grow into the room it frees.
        state.togglePanel(Panel.TIMELINE);
        layout = layout();
        assertEquals(new Rect(38, 618, 118, 22), layout.timeline());
        assertEquals(Rect.empty(), layout.content(Panel.TIMELINE));
        assertEquals(458, layout.inspector().h());
        assertTiled(layout);

        // Scene focus hides the side panels; a narrow workspace packs them.
        state.toggleSceneFocused();
        layout = layout();
        assertEquals(Rect.empty(), layout.outliner());
        assertFalse(layout.overPanel(300, 300));
        state.exitSceneFocus();
        layout = MobCombatSimulatorLayout.compute(30, 100, 600, 540, 14, 56, 1192, 620, state);
        assertEquals(118, layout.sections().w());
        assertEquals(140, layout.outliner().w());
        assertEquals(630, layout.inspector().right());
    }

    @Test
    void draggedPanelDocksAtANearEdgeAndNeverCoversAnother() {
        state.togglePanel(Panel.TOOLBAR);
        Layout layout = layout();
        Rect transport = layout.transport();
        // Dropped 4 px below the top, the transport docks there and stays through later layouts.
        state.beginPanelDrag(Panel.TRANSPORT, transport.x() + 45, transport.y() + 6, transport);
        assertTrue(state.panelDragging());
        state.dragPanel(600, 66, 14, 56, 1192, 620);
        state.endPanelDrag(14, 56, 1192, 620, layout.panelRects());
        assertEquals("top", state.snapshot(Panel.TRANSPORT).dock());
        assertEquals(new Rect(555, 56, 310, 44), layout().transport());
        assertTiled(layout());

        // Dropped on the inspector, it is moved to the nearest free place instead of docking over it.
        layout = layout();
        state.beginPanelDrag(Panel.TRANSPORT, 600, 60, layout.transport());
        state.dragPanel(1000, 300, 14, 56, 1192, 620);
        state.endPanelDrag(14, 56, 1192, 620, layout.panelRects());
        assertEquals("none", state.snapshot(Panel.TRANSPORT).dock());
        assertTiled(layout());

        // Reset puts every panel back in its default place.
        state.resetPanelLayout();
        assertEquals(new Rect(455, 474, 310, 44), layout().transport());
        assertEquals(new Rect(38, 100, 620, 44), layout().sceneToolbar());
    }

    @Test
    void sceneClicksPickTheTargetDummyBeforeTheNpc() {
        Rect scene = new Rect(30, 100, 1160, 540);
        MobCombatFrameEvaluator.Target dummy = new MobCombatFrameEvaluator.Target(true, 0, 0, 3, 0.6, 1.8);
        MobCombatSceneCamera.ScreenPoint npc = MobCombatSceneCamera.project(scene, state, 0, 0.45, 0);
        MobCombatSceneCamera.ScreenPoint target = MobCombatSceneCamera.project(scene, state, 0, 0.9, 3);
        assertEquals(MobCombatSceneInteraction.SceneEntity.ACTOR, MobCombatSceneInteraction.pickEntity(scene, state, npc.x(), npc.y(), 0.9, 0.9, dummy));
        assertEquals(MobCombatSceneInteraction.SceneEntity.TARGET, MobCombatSceneInteraction.pickEntity(scene, state, target.x(), target.y(), 0.9, 0.9, dummy));
        // A hidden dummy is never picked, nor is anything at the scene's corner or outside it.
        MobCombatFrameEvaluator.Target hidden = new MobCombatFrameEvaluator.Target(false, 0, 0, 3, 0.6, 1.8);
        assertEquals(MobCombatSceneInteraction.SceneEntity.NONE, MobCombatSceneInteraction.pickEntity(scene, state, target.x(), target.y(), 0.9, 0.9, hidden));
        assertEquals(MobCombatSceneInteraction.SceneEntity.NONE, MobCombatSceneInteraction.pickEntity(scene, state, 35, 105, 0.9, 0.9, dummy));
        assertEquals(MobCombatSceneInteraction.SceneEntity.NONE, MobCombatSceneInteraction.pickEntity(scene, state, npc.x(), 90, 0.9, 50, dummy));
        // A dummy standing in the NPC is picked first.
        MobCombatFrameEvaluator.Target inside = new MobCombatFrameEvaluator.Target(true, 0, 0, 0, 0.6, 1.8);
        assertEquals(MobCombatSceneInteraction.SceneEntity.TARGET, MobCombatSceneInteraction.pickEntity(scene, state, npc.x(), npc.y(), 0.9, 0.9, inside));
        // Dragging a picked body turns it 0.7 degrees per GUI pixel, wrapping past 180.
        assertEquals(35.0F, MobCombatSceneInteraction.rotateYaw(0.0F, 100, 2.0), 1e-4);
        assertEquals(-162.0F, MobCombatSceneInteraction.rotateYaw(170.0F, 40, 1.0), 1e-4);
    }

    @Test
    void timelineMapsTheMouseToTicksAndHitboxMarkers() {
        Rect timeline = new Rect(0, 0, 400, 120);
        // The track starts after an 80 px label column and is 312 px wide.
        assertEquals(10, MobCombatTimelineRenderer.tickAt(timeline, 236, 20));
        assertEquals(0, MobCombatTimelineRenderer.tickAt(timeline, 10, 20));
        assertEquals(20, MobCombatTimelineRenderer.tickAt(timeline, 999, 20));

        MobProfileDocument.MobPattern pattern = MobProfileDocument.fromJson("""
                {"patterns": [{"id": "slam", "durationTicks": 20, "events": [{"timeTicks": 10, "repeatEveryTicks": 5, "repeatDurationTicks": 5,
                  "actions": [{"type": "drm:face_target"}, {"type": "drm:hitbox_attack", "params": {"hitboxId": "bite"}}]}]}]}""").patterns.get(0);
        // In the five-row view only the hitbox row (y 53..76) picks markers, within 7 px of them.
        MobCombatFrameEvaluator.Marker marker = MobCombatTimelineRenderer.hitboxMarkerAt(timeline, pattern, 238, 60, false);
        assertEquals(List.of(10, 0, "bite"), List.of(marker.tick(), marker.repeatIndex(), marker.hitboxId()));
        assertEquals(1, MobCombatTimelineRenderer.hitboxMarkerAt(timeline, pattern, 314, 60, false).repeatIndex());
        assertNull(MobCombatTimelineRenderer.hitboxMarkerAt(timeline, pattern, 238, 40, false));
        assertNull(MobCombatTimelineRenderer.hitboxMarkerAt(timeline, pattern, 250, 60, false));
        // The compact single track takes the whole height.
        assertEquals(10, MobCombatTimelineRenderer.hitboxMarkerAt(timeline, pattern, 238, 100, true).tick());
    }

    @Test
    void patternFlowCanvasPlacesCardsAndFindsTheOneUnderTheMouse() {
        MobProfileDocument profile = MobProfileDocument.fromJson("""
                {"patterns": [{"id": "bite"}, {"id": "slam"}],
                 "patternManager": {"activeFlowId": "main", "flows": [
                   {"id": "main", "steps": [{"patternId": "bite"}, {"patternId": "slam"}]},
                   {"id": "combo", "mode": "sequence", "steps": [{"patternId": "bite"}, {"patternId": "slam"}]}]}}""");
        MobPatternMakerCanvas canvas = new MobPatternMakerCanvas();
        MobPatternMakerCanvas.LayoutState layout = canvas.layout(profile, profile.patternManager, "main", 0, 100, 50, 800, 400, 0, 0);
        int h = layout.cardHeight;
        // A weighted flow stacks its steps beside its event card, which sits centred on them.
        assertHit(canvas.hitAt(layout, 120, 68 + (h + 10) / 2 + 1), "main", -1);
        assertHit(canvas.hitAt(layout, 272, 69), "main", 0);
        assertHit(canvas.hitAt(layout, 272, 68 + h + 11), "main", 1);
        // A sequence flow, below it, runs its steps in a row.
        int comboY = 68 + 2 * h + 10 + 21;
        assertHit(canvas.hitAt(layout, 120, comboY + 1), "combo", -1);
        assertHit(canvas.hitAt(layout, 437, comboY + 1), "combo", 1);
        assertNull(canvas.hitAt(layout, 260, 69));
        assertNull(canvas.hitAt(layout, 99, 69));
        // Pan moves every card; zoom is held to 0.55..1.8.
        MobPatternMakerCanvas.LayoutState panned = canvas.layout(profile, profile.patternManager, "main", 0, 100, 50, 800, 400, -100, 0);
        assertEquals(0, canvas.stepAt(panned, 172, 69));
        assertEquals(259, canvas.layout(profile, profile.patternManager, "main", 0, 100, 50, 800, 400, 0, 0, 4.0).cardWidth);
    }

    private static void assertHit(MobPatternMakerCanvas.Hit hit, String flow, int step) {
        assertEquals(flow + " " + step + " " + (step < 0), hit == null ? "none" : hit.flowId + " " + hit.stepIndex + " " + hit.event);
    }
}
