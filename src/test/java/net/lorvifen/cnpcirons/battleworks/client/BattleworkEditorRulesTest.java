package net.lorvifen.cnpcirons.battleworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import org.junit.jupiter.api.Test;

/** The rules the Battleworks editor screen rests on: its panel rectangles, its edit history and its edit operations. */
class BattleworkEditorRulesTest {
    private static BattleworkEditorLayout.Rect rect(int x, int y, int width, int height) {
        return new BattleworkEditorLayout.Rect(x, y, width, height);
    }

    @Test
    void layoutSplitsTheWindowIntoPanelsTheScreenHitTests() {
        BattleworkEditorLayout l = new BattleworkEditorLayout(960, 540);
        assertEquals(rect(24, 126, 200, 382), l.list);
        assertEquals(rect(616, 126, 320, 382), l.inspector);
        // The centre column is split into scene and timeline around an 8 px divider.
        assertEquals(rect(232, 126, 376, 184), l.canvas);
        assertEquals(rect(232, 318, 376, 190), l.timeline);
        assertEquals(rect(232, 310, 376, 8), l.sceneDivider);
        assertEquals(rect(224, 126, 8, 382), l.listDivider);
        assertEquals(rect(608, 126, 8, 382), l.inspectorDivider);
        // The manager spans the centre and the inspector, in two columns.
        assertEquals(rect(232, 126, 704, 382), l.managerEditor);
        assertEquals(new BattleworkEditorLayout.ManagerColumns(rect(244, 186, 334, 310), rect(590, 186, 334, 310)), l.managerColumns());
        assertEquals(l.managerEditor, l.managerEditorView().inspector);
        // A point on the right or bottom edge is outside.
        assertTrue(l.list.contains(24, 126) && !l.list.contains(224, 200) && !l.list.contains(100, 508));

        // Saved widths give way so the centre keeps 328 px; collapsed panels shrink to strips.
        BattleworkPanelState wide = new BattleworkPanelState();
        wide.listWidth = 400;
        wide.inspectorWidth = 500;
        wide.sceneFraction = 0.5;
        BattleworkEditorLayout clamped = new BattleworkEditorLayout(960, 540, wide);
        assertEquals(304, clamped.list.width());
        assertEquals(264, clamped.inspector.width());
        assertEquals(BattleworkEditorLayout.MIN_CENTER, clamped.canvas.width());
        assertEquals(187, clamped.canvas.height());
        BattleworkPanelState folded = new BattleworkPanelState();
        folded.listCollapsed = folded.inspectorCollapsed = folded.timelineCollapsed = true;
        BattleworkEditorLayout strips = new BattleworkEditorLayout(960, 540, folded);
        assertEquals(24, strips.list.width());
        assertEquals(24, strips.inspector.width());
        assertEquals(rect(56, 126, 848, 348), strips.canvas);
        assertEquals(26, strips.timeline.height());
        // A collapsed scene wins over a collapsed timeline: both never fold at once.
        folded.sceneCollapsed = true;
        BattleworkEditorLayout scene = new BattleworkEditorLayout(960, 540, folded);
        assertEquals(26, scene.canvas.height());
        assertEquals(374 - 26, scene.timeline.height());
    }

    @Test
    void wrappedTrackButtonsPushTheTimelineRowsDown() {
        int[] fits = {60, 60, 60};
        int[] wraps = {120, 120, 120, 120, 120};
        BattleworkEditorLayout oneRow = new BattleworkEditorLayout(960, 540, new BattleworkPanelState(), false, fits).patternEditorView();
        BattleworkEditorLayout wrapped = new BattleworkEditorLayout(960, 540, new BattleworkPanelState(), false, wraps).patternEditorView();
        assertEquals(0, oneRow.timeline.toolbarExtraHeight());
        assertEquals(48, wrapped.timeline.toolbarExtraHeight());
        // The pattern view's timeline takes the whole centre height; its rows start below the buttons.
        assertEquals(new BattleworkEditorLayout.Rect(232, 126, 376, 382, 48), wrapped.timeline);
        BattleworkEditorLayout.Rect[] buttons = new BattleworkTrackControlsLayout(wrapped.timeline, wraps).controls;
        assertEquals(List.of(rect(240, 154, 120, 20), rect(364, 154, 120, 20), rect(240, 178, 120, 20),
                rect(364, 178, 120, 20), rect(240, 202, 120, 20)), List.of(buttons));
        BattleworkEditorLayout.Rect rows = BattleworkActionTimeline.viewport(wrapped.timeline);
        assertEquals(rect(240, 240, 360, 248), rows);
        assertEquals(BattleworkActionTimeline.viewport(oneRow.timeline).y() + 48, rows.y());
        assertEquals(rect(360, 240, 232, 248), BattleworkActionTimeline.lane(wrapped.timeline));
        // The tick ruler above the rows, where a click seeks, lies below the last button row.
        for (BattleworkEditorLayout.Rect button : buttons) assertTrue(button.bottom() <= rows.y() - 14, button.toString());
    }

    @Test
    void dividersAreGrabbedAndDraggedWithinTheirLimits() {
        BattleworkPanelState state = new BattleworkPanelState();
        BattleworkEditorLayout l = new BattleworkEditorLayout(960, 540, state);
        assertEquals(BattleworkPanelState.Divider.LIST, state.hit(l, 0, 226, 300));
        assertEquals(BattleworkPanelState.Divider.INSPECTOR, state.hit(l, 0, 610, 300));
        // The manager tab covers the inspector, and only the hitbox and particle tabs split the scene.
        assertEquals(BattleworkPanelState.Divider.NONE, state.hit(l, 2, 610, 300));
        assertEquals(BattleworkPanelState.Divider.NONE, state.hit(l, 0, 400, 312));
        assertEquals(BattleworkPanelState.Divider.SCENE, state.hit(l, 3, 400, 312));
        state.drag(BattleworkPanelState.Divider.LIST, l, 960, 900, 0);
        assertEquals(248, state.listWidth);
        state.drag(BattleworkPanelState.Divider.INSPECTOR, l, 960, 100, 0);
        assertEquals(368, state.inspectorWidth);
        state.drag(BattleworkPanelState.Divider.SCENE, l, 960, 0, 126 + 100);
        assertEquals(150 / 374.0, state.sceneFraction);
        state.listCollapsed = true;
        assertEquals(BattleworkPanelState.Divider.NONE, state.hit(new BattleworkEditorLayout(960, 540, state), 0, 50, 300));
    }

    @Test
    void historyUndoesAndRedoesSnapshots() {
        BattleworkEditHistory history = new BattleworkEditHistory();
        history.record("A");
        assertFalse(history.canUndo("A"));
        // An unsaved change counts: undoing it records it first, so redo brings it back.
        assertTrue(history.canUndo("B"));
        assertEquals("A", history.undo("B"));
        assertTrue(history.canRedo());
        assertEquals("B", history.redo("A"));
        assertFalse(history.canRedo());
        // Recording after an undo drops what could have been redone; repeats and null add no step.
        history.record("C");
        assertEquals("B", history.undo("C"));
        history.record("D");
        history.record("D");
        history.record(null);
        assertFalse(history.canRedo());
        assertEquals("B", history.undo("D"));
        assertEquals("A", history.undo("B"));
        assertEquals("A", history.undo("A"));
        // Only the newest 64 snapshots are kept.
        BattleworkEditHistory bounded = new BattleworkEditHistory();
        for (int i = 0; i < 70; i++) bounded.record("s" + i);
        String current = "s69";
        for (int i = 0; i < 70; i++) current = bounded.undo(current);
        assertEquals("s6", current);
        assertFalse(bounded.canUndo("s6"));
        // A snapshot too big to keep beside the last one pushes the older ones out.
        BattleworkEditHistory large = new BattleworkEditHistory();
        large.record("x".repeat(3_000_000));
        large.record("y".repeat(3_000_000));
        assertFalse(large.canUndo("y".repeat(3_000_000)));
    }

    @Test
    void buildAssistAsksByLevelAndCompilesAValidPattern() {
        BattleworkPatternBuildAssist assist = new BattleworkPatternBuildAssist();
        assertEquals(List.of("level", "shape", "tempo"), assist.questions().stream().map(BattleworkPatternBuildAssist.Question::id).toList());
        assertThrows(IllegalArgumentException.class, () -> assist.choose("legendary"));
        for (String answer : List.of("expert", "burst", "heavy", "strong", "approach", "rare", "weapon")) assist.choose(answer);
        assertEquals(7, assist.questions().size());
        assertTrue(assist.complete() && assist.readyForReview());

        BattleworkDocument document = BattleworkDocument.empty();
        BattleworkPatternBuildAssist.Build first = assist.compile(document, "Burst");
        document.patterns.add(first.pattern());
        document.hitboxes.add(first.hitbox());
        BattleworkPatternBuildAssist.Build second = assist.compile(document, "Burst");
        assertEquals(List.of("assisted_pattern", "assisted_pattern_2"), List.of(first.pattern().id, second.pattern().id));
        assertEquals(List.of("assisted_hitbox", "assisted_hitbox_2"), List.of(first.hitbox().id, second.hitbox().id));
        BattleworkDocument.Pattern pattern = second.pattern();
        assertEquals(List.of(36, 24, 36, 100), List.of(pattern.windup.ticks, pattern.action.ticks, pattern.recovery.ticks, pattern.cooldownTicks));
        assertEquals("toward", pattern.windup.movement.type);
        assertEquals(List.of("better_combat", "equipped_weapon"), List.of(pattern.action.animation.provider, pattern.action.animation.id));
        assertEquals(List.of("sphere", "8.0", "2.8"), List.of(second.hitbox().shape, String.valueOf(second.hitbox().damage), String.valueOf(pattern.maxDistance)));
        assertEquals("assisted_hitbox_2", pattern.action.events.get(0).actions.get(0).params.get("hitboxId"));
        document.patterns.add(pattern);
        document.hitboxes.add(second.hitbox());
        assertFalse(document.validate().hasErrors(), document.validate().issues().toString());

        // Going back to the first question and picking another level clears the later answers, and
        // the review sends the player back to the first question left open.
        assist.step = 0;
        assist.choose("beginner");
        assertEquals(3, assist.questions().size());
        assist.step = 3;
        assertFalse(assist.readyForReview());
        assertEquals(1, assist.step);
    }

    @Test
    void timelineRowsAndEventDragsFollowTheStages() {
        BattleworkDocument.Pattern pattern = new BattleworkDocument.Pattern();
        pattern.windup.ticks = 10;
        pattern.action.ticks = 20;
        pattern.recovery.ticks = 10;
        BattleworkDocument.TimelineEvent event = new BattleworkDocument.TimelineEvent();
        event.at = 4;
        event.count = 3;
        event.interval = 5;
        BattleworkDocument.Action hit = new BattleworkDocument.Action();
        hit.type = "lorvifen_battleworks:hitbox";
        event.actions.add(hit);
        event.actions.add(new BattleworkDocument.Action());
        pattern.action.events.add(event);
        List<BattleworkActionTimeline.Row> rows = BattleworkActionTimeline.rows(pattern);
        // A row per stage and per action of each event, with the ticks of the stages before it.
        assertEquals(List.of("0 -1 -1 0", "1 -1 -1 10", "1 0 0 10", "1 0 1 10", "2 -1 -1 30"), rows.stream()
                .map(row -> row.stageIndex() + " " + row.eventIndex() + " " + row.actionIndex() + " " + row.offset()).toList());
        assertEquals(10 + 4 + 2 * 5, rows.get(2).tick(2));
        BattleworkEditorLayout.Rect lane = rect(100, 0, 401, 20);
        assertEquals(100 + 20 * 400 / 40, BattleworkActionTimeline.tickX(lane, 20, 40));
        // Dragging the second repeat to tick 30 moves the event to 30 - 10 - 5 = 15, but its last
        // repeat must stay inside the 20-tick stage, so it stops at 10; it never goes before 0.
        BattleworkPatternTimelineInteraction.Marker second = new BattleworkPatternTimelineInteraction.Marker(1, 0, 1);
        assertEquals(10, BattleworkPatternTimelineInteraction.eventAtFromMouse(pattern, second, lane, BattleworkActionTimeline.tickX(lane, 30, 40)));
        assertEquals(3, BattleworkPatternTimelineInteraction.eventAtFromMouse(pattern, second, lane, BattleworkActionTimeline.tickX(lane, 18, 40)));
        assertEquals(0, BattleworkPatternTimelineInteraction.eventAtFromMouse(pattern, second, lane, 0));
        assertEquals(10 + 4 + 5, BattleworkPatternTimelineInteraction.absoluteTick(pattern, second));
    }
}
