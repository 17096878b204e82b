/*
 * Steps the user through multiple-choice questions and turns the answers into a new melee Pattern
 * plus one Hitbox that the pattern's action stage strikes. questions() rebuilds the list from the
 * level answer on every call, so choose() and readyForReview() index into a list whose length
 * depends on it: 3 questions for beginner, 5 for intermediate, 7 for expert. answer() falls back
 * to a default for any unanswered id, and compile() relies on that. complete() and
 * readyForReview() accept only answers that are actually stored.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;

/**
 * Client-only choice wizard. It builds an ordinary Pattern and its Hitbox from the chosen answers.
 */
final class BattleworkPatternBuildAssist {
    record Question(String id, List<String> options) {}

    /**
     * Keeps insertion order; choose() empties it whenever the level answer changes.
     */
    final Map<String, String> answers = new LinkedHashMap<>();
    /**
     * Index into the current questions() list of the question that choose() answers next;
     * readyForReview() may move it back.
     */
    int step;

    boolean complete() {
        return questions().stream().allMatch(question ->
                question.options().contains(answers.getOrDefault(question.id(), "")));
    }

    List<Question> questions() {
        List<Question> questions = new ArrayList<>();
        questions.add(new Question("level", List.of("beginner", "intermediate", "expert")));
        questions.add(new Question("shape", List.of("sweep", "thrust", "burst")));
        questions.add(new Question("tempo", List.of("measured", "quick", "heavy")));
        // An unanswered level defaults to beginner, so only the three base questions appear until
        // a level is chosen.
        if (!answer("level").equals("beginner")) {
            questions.add(new Question("damage", List.of("light", "standard", "strong")));
            questions.add(new Question("movement", List.of("hold", "approach", "retreat")));
        }
        if (answer("level").equals("expert")) {
            questions.add(new Question("cooldown", List.of("normal", "frequent", "rare")));
            questions.add(new Question("animation", List.of("swing", "weapon", "none")));
        }
        return List.copyOf(questions);
    }

    String answer(String id) {
        // Defaults apply only to ids with no stored answer; an unknown id yields an empty string.
        return answers.getOrDefault(id, switch (id) {
            case "level" -> "beginner";
            case "shape" -> "sweep";
            case "tempo" -> "measured";
            case "damage" -> "standard";
            case "movement" -> "hold";
            case "cooldown" -> "normal";
            case "animation" -> "swing";
            default -> "";
        });
    }

    void choose(String value) {
        // step must lie inside the current question list, otherwise get throws
        // IndexOutOfBoundsException.
        Question question = questions().get(step);
        if (!question.options().contains(value)) throw new IllegalArgumentException("Unknown answer");
        // A different level changes which questions exist, so every stored answer is dropped
        // before the new level is stored; step is left as it is and still advances by one.
        if (question.id().equals("level") && !answer("level").equals(value)) answers.clear();
        answers.put(question.id(), value);
        step++;
    }

    boolean readyForReview() {
        List<Question> questions = questions();
        // Example: an expert with step 7 but no stored damage answer gets step moved back to 3 and
        // false returned.
        if (step < questions.size()) return false;
        for (int index = 0; index < questions.size(); index++) {
            Question question = questions.get(index);
            if (!question.options().contains(answers.getOrDefault(question.id(), ""))) {
                step = index;
                return false;
            }
        }
        // On success step points at the last question, not past it.
        step = questions.size() - 1;
        return true;
    }

    record Build(BattleworkDocument.Pattern pattern, BattleworkDocument.Hitbox hitbox) {}

    Build compile(BattleworkDocument document, String name) {
        // If either list already holds 256 entries, the build stops before anything is created.
        if (document.patterns.size() >= 256 || document.hitboxes.size() >= 256) {
            throw new IllegalStateException("Document capacity reached");
        }
        BattleworkDocument.Pattern pattern = new BattleworkDocument.Pattern();
        pattern.id = BattleworkEditorIdPolicy.uniquePatternId(document, "assisted_pattern");
        pattern.name = name;
        pattern.role = "melee";
        pattern.maxDistance = 3.5D;
        pattern.requiresLineOfSight = true;

        boolean beginner = answer("level").equals("beginner");
        boolean expert = answer("level").equals("expert");
        String tempo = answer("tempo");
        // Tempo sets the windup, action and recovery ticks together: quick 12/10/16, heavy
        // 36/24/36, anything else 24/16/24.
        pattern.windup.ticks = tempo.equals("quick") ? 12 : tempo.equals("heavy") ? 36 : 24;
        pattern.action.ticks = tempo.equals("quick") ? 10 : tempo.equals("heavy") ? 24 : 16;
        pattern.recovery.ticks = tempo.equals("quick") ? 16 : tempo.equals("heavy") ? 36 : 24;
        // The cooldown answer counts only for experts; every other case gets 40 ticks.
        pattern.cooldownTicks = expert && answer("cooldown").equals("frequent") ? 20
                : expert && answer("cooldown").equals("rare") ? 100 : 40;
        pattern.windup.stopHorizontal = true;
        pattern.recovery.stopHorizontal = true;
        pattern.action.stopHorizontal = true;
        // Only non-beginners who chose approach or retreat get windup movement; approach becomes
        // "toward" and retreat becomes "away".
        if (!beginner && !answer("movement").equals("hold")) {
            pattern.windup.stopHorizontal = false;
            pattern.windup.movement.type = answer("movement").equals("approach") ? "toward" : "away";
            pattern.windup.movement.speed = 0.08D;
            pattern.mobility = true;
        }
        pattern.action.animation.explicitSelection = true;
        // Non-experts always get swing, which maps to vanilla_swing with main_hand; choosing none
        // leaves the id empty.
        String animation = expert ? answer("animation") : "swing";
        pattern.action.animation.provider = animation.equals("none") ? "none"
                : animation.equals("weapon") ? "better_combat" : "vanilla_swing";
        pattern.action.animation.id = animation.equals("weapon") ? "equipped_weapon"
                : animation.equals("swing") ? "main_hand" : "";

        BattleworkDocument.Hitbox hitbox = new BattleworkDocument.Hitbox();
        hitbox.id = "assisted_hitbox";
        // Tries assisted_hitbox, then assisted_hitbox_2, assisted_hitbox_3 and so on until no
        // hitbox with that id exists in the document.
        for (int index = 2; document.findHitbox(hitbox.id) != null; index++) hitbox.id = "assisted_hitbox_" + index;
        hitbox.name = name + " Hitbox";
        // Beginners always deal 4.0. For other levels, light deals 2.0, strong deals 8.0 and
        // standard deals 4.0.
        hitbox.damage = beginner || !answer("damage").equals("light") ? (!beginner && answer("damage").equals("strong")
                ? 8.0D : 4.0D) : 2.0D;
        switch (answer("shape")) {
            case "thrust" -> {
                hitbox.shape = "box";
                hitbox.width = 0.8D;
                hitbox.height = 1.5D;
                hitbox.depth = 2.8D;
                hitbox.offsetZ = 1.8D;
            }
            case "burst" -> {
                hitbox.shape = "sphere";
                hitbox.radius = 2.4D;
                hitbox.offsetZ = 0.0D;
                // Burst also shortens the pattern's reach from 3.5 to 2.8.
                pattern.maxDistance = 2.8D;
            }
            default -> {
                hitbox.shape = "sweep";
                hitbox.radius = 2.4D;
                hitbox.thickness = 0.5D;
                hitbox.offsetZ = 0.0D;
            }
        }
        BattleworkDocument.TimelineEvent event = new BattleworkDocument.TimelineEvent();
        event.id = "strike";
        // The strike fires at tick 3 of the action stage and names the hitbox by the id chosen
        // above, so the returned pattern and hitbox belong together.
        event.at = 3;
        BattleworkDocument.Action action = new BattleworkDocument.Action();
        action.type = "lorvifen_battleworks:hitbox";
        action.params.put("hitboxId", hitbox.id);
        event.actions.add(action);
        pattern.action.events.add(event);
        return new Build(pattern, hitbox);
    }
}
