/*
 * Builds ready-made Battlework documents from four fixed recipes, each holding exactly one pattern
 * and one hitbox. The base pattern comes from BattleworkPatternBuildAssist with the same fixed
 * answers every time; the recipe then changes timing, movement, hitbox shape and timeline events.
 * The two-argument create builds and validates the document. The three-argument overload then
 * rewrites any stage animation whose provider does not fit the destination document's model.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import com.google.gson.JsonObject;

import java.util.List;

import net.lorvifen.cnpcirons.battleworks.BattleworkAnimationPolicy;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkPatternBundle;

final class BattleworkPatternRecipes {
    /**
     * Recipe ids that create accepts. "sweep" has no branch of its own, so it is the compiled base
     * pattern plus the shared hitbox linking.
     */
    static final List<String> IDS = List.of("sweep", "charge", "ground", "retreat");
    private BattleworkPatternRecipes() {}

    static BattleworkDocument create(String recipe, String name, BattleworkDocument destination) {
        BattleworkDocument built = create(recipe, name);
        // The DRM model takes precedence over the preview model. If neither is set, provider stays
        // blank and no stage is rewritten.
        JsonObject model = destination.drmNpcModel != null ? destination.drmNpcModel : destination.previewNpcModel;
        String provider = "";
        try {
            // getAsString throws on a non-primitive "provider"; the catch leaves provider blank,
            // so a malformed model skips the filtering instead of failing the build.
            if (model != null && model.has("provider")) provider = model.get("provider").getAsString();
        } catch (RuntimeException ignored) {
        }
        // When the destination's model rejects a stage's animation provider,
        // store an explicit "none" selection instead.
        for (BattleworkDocument.Pattern pattern : built.patterns) {
            for (BattleworkDocument.Stage stage : BattleworkPatternBundle.stages(pattern)) {
                if (!provider.isBlank()
                        && !BattleworkAnimationPolicy.compatibleWithModel(stage.animation.provider, provider)) {
                    stage.animation.provider = "none";
                    stage.animation.id = "";
                    stage.animation.explicitSelection = true;
                }
            }
        }
        return built;
    }

    static BattleworkDocument create(String recipe, String name) {
        // Unknown recipe ids are rejected before any document is built.
        if (!IDS.contains(recipe)) throw new IllegalArgumentException("recipe");
        BattleworkDocument doc = BattleworkDocument.empty();
        BattleworkPatternBuildAssist assist = new BattleworkPatternBuildAssist();
        // Every recipe starts from the same answers, so all variants share one baseline and differ
        // only in the overrides below.
        assist.answers.put("level", "expert");
        assist.answers.put("shape", "sweep");
        assist.answers.put("tempo", "measured");
        assist.answers.put("animation", "swing");
        BattleworkPatternBuildAssist.Build build = assist.compile(doc, name);
        BattleworkDocument.Pattern pattern = build.pattern();
        BattleworkDocument.Hitbox hitbox = build.hitbox();
        // Ids derive from the recipe name: "charge" gives pattern "recipe_charge" and hitbox
        // "recipe_charge_hitbox".
        pattern.id = "recipe_" + recipe; hitbox.id = pattern.id + "_hitbox";
        // Needs the compiled action stage to hold at least one event with at least one action, or
        // get(0) throws IndexOutOfBoundsException.
        pattern.action.events.get(0).actions.get(0).params.put("hitboxId", hitbox.id);
        pattern.windup.telegraph.linkHitbox = true; pattern.windup.telegraph.hitboxId = hitbox.id; pattern.windup.telegraph.progressive = true;
        // Charge walks toward the target at .20 during a 24-tick windup. The hitbox telegraph
        // moves from windup to action, and the hit fires at tick 6 of an 18-tick action.
        if ("charge".equals(recipe)) { pattern.maxDistance = 9; pattern.mobility = true; pattern.windup.ticks = 24; pattern.windup.stopHorizontal = false; pattern.windup.movement.type = "toward"; pattern.windup.movement.speed = .20; pattern.windup.telegraph.linkHitbox = false; pattern.action.ticks = 18; pattern.action.events.get(0).at = 6; pattern.action.telegraph.linkHitbox = true; pattern.action.telegraph.hitboxId = hitbox.id; pattern.action.telegraph.progressive = true; }
        else if ("retreat".equals(recipe)) { pattern.maxDistance = 5; pattern.mobility = true; pattern.windup.stopHorizontal = false; pattern.windup.movement.type = "away"; pattern.windup.movement.speed = .08; pattern.windup.telegraph.linkHitbox = false; hitbox.shape = "box"; hitbox.width = 1.0; hitbox.height = 1.5; hitbox.depth = 5.0; hitbox.offsetZ = 2.5; }
        else if ("ground".equals(recipe)) {
            // Ground skips the windup and runs everything inside a 32-tick action stage.
            pattern.maxDistance = 18; pattern.maxVertical = 4; pattern.windup.ticks = 0; pattern.action.ticks = 32;
            pattern.windup.telegraph.linkHitbox = false;
            pattern.action.animation.explicitSelection = true;
            pattern.action.animation.provider = "none";
            pattern.action.animation.id = "";
            // Drops the compiled hit event, so the only damage comes from the position-anchored
            // strike added below.
            pattern.action.events.clear();
            // The radius of 2.0 matches the warning ring's radius, so the particles outline the
            // area the strike will cover.
            hitbox.shape = "cylinder"; hitbox.radius = 2.0; hitbox.height = 2.0; hitbox.offsetZ = 0.0;
            // Shared key that ties the capture, warning, strike and clear actions to one saved
            // position, e.g. "recipe_ground_mark".
            String anchor = pattern.id + "_mark";
            BattleworkDocument.Action capture = action("lorvifen_battleworks:save_position"); capture.params.put("positionId", anchor); capture.params.put("source", "target"); capture.params.put("offsetY", .5);
            event(pattern.action, "capture", 0, capture);
            BattleworkDocument.Action warning = action("lorvifen_battleworks:particle_shape"); warning.params.put("origin", "position"); warning.params.put("positionId", anchor); warning.params.put("particleId", "minecraft:end_rod"); warning.params.put("shape", "ring"); warning.params.put("radius", 2.0); warning.params.put("samples", 24);
            BattleworkDocument.TimelineEvent warnings = event(pattern.action, "warning", 1, warning); warnings.count = 7; warnings.interval = 3;
            BattleworkDocument.Action strike = action("lorvifen_battleworks:hitbox_at_position"); strike.params.put("positionId", anchor); strike.params.put("hitboxId", hitbox.id);
            // The strike at tick 24 and the clear at 26 both fall inside the 32-tick action, so
            // the saved position is removed before the stage ends.
            event(pattern.action, "strike", 24, strike);
            BattleworkDocument.Action clear = action("lorvifen_battleworks:clear_position"); clear.params.put("positionId", anchor); event(pattern.action, "clear", 26, clear);
        }
        // The single pattern is recorded as the authoring entry pattern.
        doc.patterns.add(pattern); doc.hitboxes.add(hitbox); doc.authoring = new JsonObject(); doc.authoring.addProperty("entryPattern", pattern.id);
        // Validation runs on the finished document, so a recipe change that breaks document rules
        // fails here instead of returning a broken document.
        if (doc.validate().hasErrors()) throw new IllegalArgumentException("invalid_recipe");
        return doc;
    }

    /**
     * The type is set before catalog initialization. Params are put by callers only after the
     * helper returns.
     */
    private static BattleworkDocument.Action action(String type) { BattleworkDocument.Action action=new BattleworkDocument.Action(); action.type=type; BattleworkActionCatalog.initialize(action); return action; }
    /**
     * Events are appended in call order. The event is returned so callers can adjust fields such
     * as count and interval.
     */
    private static BattleworkDocument.TimelineEvent event(BattleworkDocument.Stage stage, String id, int at, BattleworkDocument.Action action) { BattleworkDocument.TimelineEvent e=new BattleworkDocument.TimelineEvent(); e.id=id; e.at=at; e.actions.add(action); stage.events.add(e); return e; }
}
