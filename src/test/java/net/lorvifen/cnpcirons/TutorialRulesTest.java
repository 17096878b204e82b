/*
 * Checks the Battleworks Guide rules. TutorialPlayer plays lesson steps in ticks at twenty per
 * second. TutorialLayout places the four panes on a canvas of at least 960 wide. TutorialCatalog
 * reads lessons from a resource and refuses duplicates. The player test is one continuous
 * sequence: each call depends on the state the calls before it left.
 */
package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.lorvifen.cnpcirons.battleworks.client.BattleworkTutorialSimulation;
import net.lorvifen.cnpcirons.tutorial.TutorialCatalog;
import net.lorvifen.cnpcirons.tutorial.TutorialLesson;
import net.lorvifen.cnpcirons.tutorial.TutorialPlayer;
import net.lorvifen.cnpcirons.tutorial.client.TutorialLayout;
import org.junit.jupiter.api.Test;

/** The rules the Battleworks Guide rests on: playback, pane layout and the lesson catalog. */
class TutorialRulesTest {
    /**
     * A step whose length in ticks is the only value that matters. The scene is the empty object
     * "{}".
     */
    private static TutorialLesson.Step step(int duration) {
        return new TutorialLesson.Step("t", "b", "i", duration, "lorvifen_battleworks:combat", "{}", List.of());
    }

    @Test
    void playerPlaysStepsAtTwentyTicksPerSecond() {
        TutorialPlayer player = new TutorialPlayer();
        player.select(new TutorialLesson("test:a", "c", "t", List.of(step(40), step(60))));
        // One real second would be 20 ticks, but the step is capped at 0.25 s, which gives 5
        // ticks.
        player.advance(1.0); // a stutter is capped at a quarter second: 5 ticks
        assertEquals(5, player.time(), 1e-9);
        player.speed(4);
        // At speed 4, each quarter second is 20 ticks: 5 becomes 25, then 45, which is held at the
        // step's end of 40.
        player.advance(0.25);
        player.advance(0.25); // stops at the end of the step when not automatic
        assertEquals(40, player.time(), 1e-9);
        assertFalse(player.playing());
        // Toggling at the end of a step restarts it from 0 and plays.
        player.toggle(); // play at the end replays the step
        assertEquals(0, player.time(), 1e-9);
        assertTrue(player.playing());
        // Seeking pauses playback.
        player.seek(35);
        assertFalse(player.playing());
        player.automatic(true);
        player.toggle();
        // At speed 4, a quarter second is 20 ticks: 35 + 20 = 55 ticks in all, which is 15 ticks
        // into the second step after the 40-tick first step.
        player.advance(0.25); // automatic runs on into the next step
        assertEquals(1, player.step());
        assertEquals(15, player.time(), 1e-9);
        assertEquals(55, player.totalTime(), 1e-9);
        // The lesson lasts 40 + 60 = 100 ticks, so 1000 clamps to the last step's tick 60.
        player.seek(1000); // clamped to the lesson's end, in its last step
        assertEquals(1, player.step());
        assertEquals(60, player.time(), 1e-9);
        // A negative step index clamps to the first step.
        player.step(-3);
        assertEquals(0, player.step());
        // Speed is capped at 4, and NaN is ignored, so the previous value stays.
        player.speed(9);
        assertEquals(4, player.speed(), 1e-9);
        player.speed(Double.NaN);
        assertEquals(4, player.speed(), 1e-9);
    }

    @Test
    void layoutKeepsPanesApartOnItsMinimumCanvas() {
        // A small screen is laid out on the minimum 960-wide canvas. Margins are 12, with 8
        // between columns and 10 above the timeline: 12 + 190 + 8 = 210 for the stage, and 210 +
        // 466 + 8 = 684 for the notes, which end at 948.
        TutorialLayout small = TutorialLayout.of(427, 240);
        assertEquals(960, small.width());
        assertEquals(new TutorialLayout.Rect(12, 50, 190, 478), small.library());
        assertEquals(new TutorialLayout.Rect(210, 50, 466, 398), small.stage());
        assertEquals(new TutorialLayout.Rect(684, 50, 264, 398), small.notes());
        assertEquals(new TutorialLayout.Rect(210, 458, 738, 70), small.timeline());
        // The three dragged sizes are library width, notes width and timeline height. Values of 10
        // are raised to the minimums 150, 180 and 70.
        TutorialLayout narrow = TutorialLayout.of(960, 540, 10, 10, 10);
        assertEquals(150, narrow.library().w());
        assertEquals(180, narrow.notes().w());
        assertEquals(70, narrow.timeline().h());
        // Dragged wide, the panes still leave the stage 290 x 238.
        TutorialLayout wide = TutorialLayout.of(960, 540, 999, 999, 999);
        // Even with every pane dragged to 999, the stage keeps its minimum size.
        assertEquals(new TutorialLayout.Rect(410, 50, 290, 238), wide.stage());
        // contains counts the left edge, but x = 410 + 290 = 700 is outside, so the right edge is
        // exclusive.
        assertTrue(wide.stage().contains(410, 50));
        assertFalse(wide.stage().contains(700, 100));
    }

    @Test
    void catalogReadsTheShippedLessonsAndRejectsDuplicates() {
        // Lessons come back in file order, which the id list asserts.
        List<TutorialLesson> lessons = TutorialCatalog.readResource(TutorialCatalog.class,
                "/assets/lorvifen_battleworks/tutorials/fundamentals.json");
        assertEquals(List.of("lorvifen_battleworks:welcome", "lorvifen_battleworks:first_attack",
                "lorvifen_battleworks:hitbox_timing", "lorvifen_battleworks:particle_basics"),
                lessons.stream().map(TutorialLesson::id).toList());
        // The timing lesson's second step: hits at 40, 56 and 72 with a 24-tick cooldown land at 40 and 72.
        var cooldown = BattleworkTutorialSimulation.read(lessons.get(2).steps().get(1).sceneJson());
        // The hit at 56 falls inside the cooldown that runs from 40 to 64. The hits at 40 and 72
        // land, so there are 2 by tick 80.
        assertEquals(2, BattleworkTutorialSimulation.at(cooldown, 80).hits());
        assertThrows(IllegalArgumentException.class, () -> TutorialCatalog.readResource(TutorialCatalog.class, "/missing.json"));
        TutorialCatalog catalog = new TutorialCatalog();
        catalog.register("a", () -> lessons);
        // A second source under the same key is refused when it is registered.
        assertThrows(IllegalArgumentException.class, () -> catalog.register("a", List::of));
        // Source "b" repeats the first lesson of "a". Registering it succeeds, but gathering the
        // lessons fails on the duplicate id.
        catalog.register("b", () -> lessons.subList(0, 1));
        assertThrows(IllegalArgumentException.class, catalog::lessons);
    }
}
