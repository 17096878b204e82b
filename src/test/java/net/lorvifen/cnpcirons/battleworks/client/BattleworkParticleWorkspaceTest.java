/*
 * Tests the particle workspace by building its page into a recording Host and then calling the
 * recorded buttons, field setters and picker callbacks as a user would. The Host keeps each
 * button's label and action, each text and number field's setter by id, and the last picker's
 * callback. Each step builds a fresh page from the same workspace and document, because the
 * workspace carries its selection, page, preview tick and drag state between builds, while the
 * recorded actions change the document directly. The tests cover effect ids and delete refusal,
 * keys added at the preview tick, particle choice resetting the particle data, and the timeline
 * and toolbar geometry.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkParticleEffect;
import net.minecraft.client.resources.language.I18n;
import org.junit.jupiter.api.Test;

/** The Particle Maker page's edit operations, pressed through the page's own controls as build lays them out. */
class BattleworkParticleWorkspaceTest {
    /** The controls one build of the page placed: buttons with their labels, fields by id, and the last picker it opened. */
    private static final class Page implements BattleworkParticleWorkspace.Host {
        /**
         * Returned from singleEffect(); when true, the workspace builds the one-effect form, which
         * has no add-effect button.
         */
        final boolean single;
        /** Labels and actions in the order build placed them: effect list, preview toolbar, timeline, inspector. */
        final List<Map.Entry<String, Runnable>> buttons = new ArrayList<>();
        /**
         * Setters of text fields by id; a second field built with the same id replaces the first.
         */
        final Map<String, Consumer<String>> texts = new HashMap<>();
        final Map<String, DoubleConsumer> numbers = new HashMap<>();
        /**
         * The value each number field showed when built, so a test can read state such as the
         * selected key's tick.
         */
        final Map<String, Double> shown = new HashMap<>();
        /**
         * The choose callback of the last particles() or choices() call; both overwrite it, so it
         * belongs to whichever picker the last pressed button opened, and it stays null until one
         * does.
         */
        Consumer<String> picked;
        String status = "";

        Page(boolean single) {
            this.single = single;
        }

        @Override public void button(int x, int y, int width, String label, Runnable action) { buttons.add(Map.entry(label, action)); }
        /**
         * Returning the minimum keeps the layout free of font measurement.
         */
        @Override public int width(int minimum, String label) { return minimum; }
        @Override public boolean singleEffect() { return single; }
        @Override public void label(int x, int y, int width, String value) { }
        @Override public int text(String id, String label, int x, int y, int width, String value, Consumer<String> set) {
            texts.put(id, set);
            // Returns y + 24 so the workspace places its next field one row lower.
            return y + 24;
        }
        @Override public int number(String id, String label, int x, int y, int width, double value, DoubleConsumer set) {
            numbers.put(id, set);
            shown.put(id, value);
            return y + 24;
        }
        /**
         * Does nothing; the tests build a new Page themselves after each action.
         */
        @Override public void rebuild() { }
        @Override public void status(String message) { status = message; }
        @Override public void particles(Consumer<String> choose) { picked = choose; }
        @Override public void particleOptions(String particleId, String value, Consumer<String> set) { }
        @Override public void choices(String title, List<BattleworkChoicePicker.Choice> choices, Consumer<String> choose) { picked = choose; }
        @Override public int toggle(BattleworkEditorLayout.Rect area, int y, String label, boolean value, Runnable toggle) { return y + 24; }

        /** Presses the last button of that label: the inspector's over the timeline's, the timeline's over the list's. */
        void press(String key) {
            // The reduce keeps the last match, and orElseThrow fails the test when no button
            // carries the translated label.
            buttons.stream().filter(button -> button.getKey().equals(t(key))).reduce((first, last) -> last).orElseThrow().getValue().run();
        }

        /** Presses the first button of that label, e.g. the effect list's delete. */
        void pressFirst(String key) {
            buttons.stream().filter(button -> button.getKey().equals(t(key))).findFirst().orElseThrow().getValue().run();
        }

        boolean has(String key) {
            return buttons.stream().anyMatch(button -> button.getKey().equals(t(key)));
        }
    }

    /**
     * One fixed layout shared by build and scrub, so tick positions agree between the page and the
     * drag.
     */
    private static final BattleworkEditorLayout LAYOUT = new BattleworkEditorLayout(1139, 640);

    private static String t(String key) {
        // Labels reach the Host already translated, so keys are translated the same way before
        // they are compared.
        return I18n.get("editor.lorvifen_battleworks.particle_maker." + key);
    }

    private static Page build(BattleworkParticleWorkspace workspace, BattleworkDocument document, boolean single) {
        Page page = new Page(single);
        workspace.build(page, document, LAYOUT);
        return page;
    }

    private static BattleworkParticleEffect effect(String id) {
        BattleworkParticleEffect effect = new BattleworkParticleEffect();
        effect.id = id;
        // One default layer, which the tests reach as layers.get(0).
        effect.layers.add(new BattleworkParticleEffect.Layer());
        return effect;
    }

    @Test
    void effectsTakeTheFirstFreeIdAndOnlyUnusedOnesAreDeleted() {
        BattleworkDocument document = BattleworkDocument.empty();
        document.particleEffects.add(effect("particle_1"));
        document.particleEffects.add(effect("particle_3"));
        BattleworkParticleWorkspace workspace = new BattleworkParticleWorkspace();
        // particle_1 and particle_3 are taken, so the first free id is particle_2; it is appended
        // at index 2 and selected.
        build(workspace, document, false).press("add_effect");
        assertEquals(List.of("particle_1", "particle_3", "particle_2"), document.particleEffects.stream().map(e -> e.id).toList());
        assertEquals(1, document.particleEffects.get(2).layers.size());
        assertEquals(2, workspace.selectedEffect);
        // A pattern's action still names particle_2, so deleting it is refused.
        BattleworkDocument.Action play = new BattleworkDocument.Action();
        play.params.put("effectId", "particle_2");
        BattleworkDocument.TimelineEvent event = new BattleworkDocument.TimelineEvent();
        event.actions.add(play);
        BattleworkDocument.Pattern pattern = new BattleworkDocument.Pattern();
        pattern.action.events.add(event);
        document.patterns.add(pattern);
        // The new page's delete belongs to the current selection, index 2, which is particle_2;
        // pressFirst picks the effect list's delete.
        Page page = build(workspace, document, false);
        page.pressFirst("delete");
        assertEquals(t("in_use"), page.status);
        assertEquals(3, document.particleEffects.size());
        // Once no action names particle_2, the same delete goes through.
        play.params.put("effectId", "other");
        build(workspace, document, false).pressFirst("delete");
        assertEquals(List.of("particle_1", "particle_3"), document.particleEffects.stream().map(e -> e.id).toList());
        // The Particle Maker edits one effect: it offers neither adding nor deleting effects.
        assertFalse(build(workspace, document, true).has("add_effect"));
    }

    @Test
    void keysAreAddedAtThePreviewTickAndReplaceAKeyThere() {
        BattleworkDocument document = BattleworkDocument.empty();
        BattleworkParticleEffect effect = effect("spark");
        effect.durationTicks = 20;
        effect.layers.get(0).emission.params.put("offsetY", 1.5);
        document.particleEffects.add(effect);
        BattleworkParticleWorkspace workspace = new BattleworkParticleWorkspace();
        // Sets the workspace's page field directly instead of going through the page picker.
        workspace.page = 5;
        BattleworkParticleEffect.Layer layer = effect.layers.get(0);
        // Scrubbing the timeline moves the preview clock, first to past its end, then to tick 10.
        scrub(workspace, document, LAYOUT.timeline.right());
        build(workspace, document, true).press("add_key");
        // The second press lands on the same tick, so it replaces the key and the count stays 1.
        build(workspace, document, true).press("add_key");
        assertEquals(1, layer.keyframes.size());
        assertEquals(19, layer.keyframes.get(0).tick);
        // The new key takes its y from the emission's offsetY.
        assertEquals(1.5, layer.keyframes.get(0).y);
        scrub(workspace, document, BattleworkParticleWorkspace.tickX(LAYOUT.timeline, effect, 10));
        build(workspace, document, true).press("add_key");
        // Keys are kept in tick order, so the key at 10 comes before 19.
        assertEquals(List.of(10, 19), layer.keyframes.stream().map(key -> key.tick).toList());
        // The selection follows the new key, which sorts first.
        assertEquals(10.0, build(workspace, document, true).shown.get("key_tick"));
        // The last delete button is the inspector's, which removes the selected key at tick 10.
        build(workspace, document, true).press("delete");
        assertEquals(List.of(19), layer.keyframes.stream().map(key -> key.tick).toList());
    }

    private static void scrub(BattleworkParticleWorkspace workspace, BattleworkDocument document, double x) {
        // Puts the workspace straight into drag state 2, which this helper uses to scrub; drag
        // sets the preview tick from x, and release ends the drag before the next build.
        workspace.drag = 2;
        workspace.drag(document, LAYOUT, x, LAYOUT.timeline.y() + 60);
        workspace.release();
    }

    @Test
    void choosingAParticleStartsItWithThatTypesData() {
        BattleworkDocument document = BattleworkDocument.empty();
        document.particleEffects.add(effect("spark"));
        BattleworkDocument.Action emission = document.particleEffects.get(0).layers.get(0).emission;
        BattleworkParticleWorkspace workspace = new BattleworkParticleWorkspace();
        Page timing = build(workspace, document, true);
        // The page button opens a choices picker, and picked becomes its callback.
        timing.press("page.timing");
        // An unknown page id opens the first page.
        timing.picked.accept("nope");
        assertEquals(0, workspace.page);
        // "source" selects the page that offers choose_particle.
        timing.picked.accept("source");
        Page source = build(workspace, document, true);
        source.press("choose_particle");
        source.picked.accept("minecraft:dust");
        // Choosing dust starts particleData with "1 1 1 1".
        assertEquals("1 1 1 1", emission.params.get("particleData"));
        build(workspace, document, true).texts.get("particle_id").accept("minecraft:flame");
        assertEquals("minecraft:flame", emission.params.get("particleId"));
        // Typing a new id sets particleId and drops the old type's particleData.
        assertFalse(emission.params.containsKey("particleData"));
    }

    @Test
    void timelineTicksAndToolbarWidthsFitTheirBoxes() {
        BattleworkEditorLayout.Rect box = LAYOUT.timeline;
        BattleworkParticleEffect effect = effect("spark");
        effect.durationTicks = 21;
        // Tick 0 sits at the track's left edge, and the last tick, durationTicks - 1 = 20, sits 14
        // px inside the box's right edge.
        int left = BattleworkParticleWorkspace.timeX(box);
        assertEquals(left, BattleworkParticleWorkspace.tickX(box, effect, 0));
        assertEquals(box.right() - 14, BattleworkParticleWorkspace.tickX(box, effect, 20));
        // tickAt inverts tickX for every tick from 0 to 20.
        for (int tick = 0; tick <= 20; tick++) {
            assertEquals(tick, BattleworkParticleWorkspace.tickAt(box, effect, BattleworkParticleWorkspace.tickX(box, effect, tick)));
        }
        // Presses left of the track or past its end snap to the first or last tick.
        assertEquals(0, BattleworkParticleWorkspace.tickAt(box, effect, box.x()));
        assertEquals(20, BattleworkParticleWorkspace.tickAt(box, effect, box.right() + 40));
        // The requests sum to 460, more than 300, and every button gets 72; at 100 each gets 48
        // even though 4 x 48 is more than 100.
        assertArrayEquals(new int[] {72, 72, 72, 72}, BattleworkParticleWorkspace.toolbarWidths(300, new int[] {112, 84, 132, 132}));
        assertArrayEquals(new int[] {48, 48, 48, 48}, BattleworkParticleWorkspace.toolbarWidths(100, new int[] {112, 20, 132, 132}));
    }
}
