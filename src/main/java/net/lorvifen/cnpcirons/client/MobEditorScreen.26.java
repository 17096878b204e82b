/*
 * Backs the mob profile editor screen: it edits hitbox point lists and shape parameters on a
 * MobProfileDocument action, and builds the cycling labels and overview text for texture,
 * movement, hit reaction and pattern flow settings. Hitbox edits go through hitboxPointList, which
 * rebuilds the action's "points" entry as a list of x/y/z maps of at most 12 entries; the add,
 * duplicate, delete and move helpers then change that same list. The shared activeHitboxPoint
 * index is re-bounded after each change so it always points inside the current list. Pattern
 * helpers read and repair profile.patternManager and its flows before they build labels from them.
 */
package net.lorvifen.cnpcirons.client;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;

/**
 * Editor screen for one MobProfileDocument; every helper reads or changes that document in place,
 * so edits land directly on the profile being shown.
 */
final class MobEditorScreen extends DrmScreen {
    /**
     * Document being edited; the texture, pattern and flow helpers read it and write to it
     * directly.
     */
    private final MobProfileDocument profile;
    /**
     * Selected index into the current action's hitbox point list; the point helpers clamp it after
     * each change, and clearHitboxPoints resets it to 0.
     */
    private int activeHitboxPoint;

    /**
     * Any shape that does not match one of the five named shapes after cleanHitboxShape falls
     * through to the box label, so box is the default.
     */
    private String hitboxShapeLabel(String shape) {
        shape = cleanHitboxShape(shape);
        if ("capsule".equals(shape)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.shape.capsule");
        } else if ("sphere".equals(shape)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.shape.sphere");
        } else if ("cylinder".equals(shape)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.shape.cylinder");
        } else if ("sweep".equals(shape)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.shape.sweep");
        } else if ("polygon".equals(shape)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.shape.polygon");
        }
        return tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.shape.box");
    }

    /**
     * Writes the cleaned shape back under "shapeType", using "box" when the key is missing, then
     * seeds that shape's default parameters so the editor can show every field it needs.
     */
    private void normalizeLegacyHitboxShapeForEditing(MobProfileDocument.MobAction action) {
        if (action == null || action.params == null) {
            return;
        }
        String shape = cleanHitboxShape(actionString(action, "shapeType", "box"));
        action.put("shapeType", shape);
        seedHitboxShapeDefaults(action, shape);
    }

    /**
     * Seeds only missing keys through putIfAbsent, so values the user already entered are kept.
     * Sizes derive from "radius", or 1.5 when it is absent: with radius 1.5 a box gets width,
     * height and depth of 3.0, and a capsule gets thickness max(0.25, 0.525) = 0.525.
     */
    private void seedHitboxShapeDefaults(MobProfileDocument.MobAction action, String shape) {
        if (action == null || action.params == null) {
            return;
        }
        shape = cleanHitboxShape(shape);
        double radius = actionDouble(action, "radius", 1.5D);
        if ("box".equals(shape)) {
            action.params.putIfAbsent("width", radius * 2.0D);
            action.params.putIfAbsent("height", radius * 2.0D);
            action.params.putIfAbsent("depth", radius * 2.0D);
            // Box, capsule, sphere and cylinder are sized only by parameters, so any point list
            // left from a sweep or polygon is dropped here.
            clearHitboxPoints(action);
        } else if ("capsule".equals(shape)) {
            // The 0.25 floor matters for small radii: with radius 0.5, 0.5 * 0.35 = 0.175, so the
            // thickness becomes 0.25.
            action.params.putIfAbsent("thickness", Math.max(0.25D, radius * 0.35D));
            action.params.putIfAbsent("height", radius * 2.0D);
            clearHitboxPoints(action);
        } else if ("sphere".equals(shape)) {
            action.params.putIfAbsent("radius", radius);
            clearHitboxPoints(action);
        } else if ("cylinder".equals(shape)) {
            action.params.putIfAbsent("radius", radius);
            action.params.putIfAbsent("height", radius * 2.0D);
            clearHitboxPoints(action);
        } else if ("sweep".equals(shape)) {
            action.params.putIfAbsent("thickness", Math.max(0.25D, radius * 0.35D));
            // Sweep and polygon shapes are made of points, so their point lists are filled in only
            // when empty, because overwrite is false.
            action.params.putIfAbsent("steps", 6);
            seedSweepActionPoints(action, false);
        } else if ("polygon".equals(shape)) {
            action.params.putIfAbsent("height", radius * 2.0D);
            seedPolygonActionPoints(action, false);
        }
    }

    /**
     * Lays out the sweep points along an arc of radius "radius" around the origin, going from the
     * start angles to the end angles. Unless overwrite is true, an existing non-empty list is left
     * alone.
     */
    private void seedSweepActionPoints(MobProfileDocument.MobAction action, boolean overwrite) {
        if (action == null || action.params == null) {
            return;
        }
        List<Map<String, Object>> points = hitboxPointList(action, true);
        if (!overwrite && !points.isEmpty()) {
            return;
        }
        points.clear();
        // The step count is bounded to 2..12 and written back, which keeps the points within the
        // 12-point list limit and the 2-point sweep minimum.
        int steps = clamp((int) actionDouble(action, "steps", 6.0D), 2, 12);
        action.put("steps", steps);
        double reach = clamp(actionDouble(action, "radius", 1.5D), 0.05D, 32.0D);
        for (int i = 0; i < steps; i++) {
            // t runs from 0 to 1 evenly over the steps, so the first and last points sit exactly
            // on the start and end angles.
            double t = steps == 1 ? 0.0D : (double) i / (double) (steps - 1);
            // Defaults sweep horizontally from 90 to -90 degrees and vertically from 20 to -20.
            // With 6 steps, the step at t = 0.4 gets a horizontal angle of 90 + (-180 * 0.4) = 18
            // degrees.
            double hRad = Math.toRadians(lerp(actionDouble(action, "arcStartH", 90.0D), actionDouble(action, "arcEndH", -90.0D), t));
            double vRad = Math.toRadians(lerp(actionDouble(action, "arcStartV", 20.0D), actionDouble(action, "arcEndV", -20.0D), t));
            // Spherical to Cartesian: planar is the reach projected onto the horizontal plane.
            // With reach 1.5 at the first step (h = 90, v = 20), planar ≈ 1.41, so the point is x
            // ≈ 1.41, y ≈ 0.51, z = 0.
            double planar = Math.cos(vRad) * reach;
            Map<String, Object> point = new LinkedHashMap<>();
            point.put("x", clamp(Math.sin(hRad) * planar, -32.0D, 32.0D));
            point.put("y", clamp(Math.sin(vRad) * reach, -32.0D, 32.0D));
            point.put("z", clamp(Math.cos(hRad) * planar, -32.0D, 32.0D));
            points.add(point);
        }
        // Keeps the selection within the new list, because the old index may have referred to a
        // longer list.
        this.activeHitboxPoint = clamp(this.activeHitboxPoint, 0, Math.max(0, points.size() - 1));
    }

    /**
     * Seeds a flat diamond on y = 0 with corners at distance radius on the +z, +x, -z and -x axes.
     * Four points satisfy the three-point polygon minimum, and an existing non-empty list is kept
     * unless overwrite is true.
     */
    private void seedPolygonActionPoints(MobProfileDocument.MobAction action, boolean overwrite) {
        if (action == null || action.params == null) {
            return;
        }
        List<Map<String, Object>> points = hitboxPointList(action, true);
        if (!overwrite && !points.isEmpty()) {
            return;
        }
        points.clear();
        double radius = clamp(actionDouble(action, "radius", 1.5D), 0.05D, 32.0D);
        for (double[] point : List.of(
                new double[] {0.0D, radius},
                new double[] {radius, 0.0D},
                new double[] {0.0D, -radius},
                new double[] {-radius, 0.0D}
        )) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("x", point[0]);
            map.put("y", 0.0D);
            map.put("z", point[1]);
            points.add(map);
        }
        this.activeHitboxPoint = clamp(this.activeHitboxPoint, 0, Math.max(0, points.size() - 1));
    }

    /**
     * Returns the live list stored under "points". When the stored value is a List, it is rebuilt
     * into fresh LinkedHashMaps holding x, y and z as doubles and put back into params, so later
     * changes to the returned list change the action. Map entries and lists of three or more
     * numbers are accepted; any other entry is dropped. Missing or unparsable coordinates become
     * 0. When no list is stored, a new empty one is attached only if create is true; otherwise a
     * detached empty list is returned.
     */
    private List<Map<String, Object>> hitboxPointList(MobProfileDocument.MobAction action, boolean create) {
        if (action == null || action.params == null) {
            return new ArrayList<>();
        }
        Object raw = action.params.get("points");
        if (raw instanceof List<?> source) {
            List<Map<String, Object>> points = new ArrayList<>();
            boolean needsReplace = false;
            for (Object entry : source) {
                // Only the first 12 valid points are kept; later entries are discarded when the
                // list is written back.
                if (points.size() >= 12) {
                    needsReplace = true;
                    continue;
                }
                if (entry instanceof Map<?, ?> rawMap) {
                    Map<String, Object> point = new LinkedHashMap<>();
                    point.put("x", mapDouble(rawMap, "x", 0.0D));
                    point.put("y", mapDouble(rawMap, "y", 0.0D));
                    point.put("z", mapDouble(rawMap, "z", 0.0D));
                    points.add(point);
                    needsReplace = needsReplace || !(entry instanceof LinkedHashMap<?, ?>);
                } else if (entry instanceof List<?> list && list.size() >= 3) {
                    Map<String, Object> point = new LinkedHashMap<>();
                    point.put("x", objectDouble(list.get(0), 0.0D));
                    point.put("y", objectDouble(list.get(1), 0.0D));
                    point.put("z", objectDouble(list.get(2), 0.0D));
                    points.add(point);
                    needsReplace = true;
                } else {
                    needsReplace = true;
                }
            }
            action.params.put("points", points);
            return points;
        }
        if (!create) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> points = new ArrayList<>();
        action.params.put("points", points);
        return points;
    }

    /**
     * Appends a point straight ahead on +z at the action's radius and selects it. When 12 points
     * already exist it only shows a status message and re-bounds the selection.
     */
    private void addHitboxPoint(MobProfileDocument.MobAction action) {
        List<Map<String, Object>> points = hitboxPointList(action, true);
        if (points.size() >= 12) {
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.points_limit", Integer.toString(12)));
            this.activeHitboxPoint = clamp(this.activeHitboxPoint, 0, Math.max(0, points.size() - 1));
            return;
        }
        Map<String, Object> point = new LinkedHashMap<>();
        point.put("x", 0.0D);
        point.put("y", 0.0D);
        point.put("z", actionDouble(action, "radius", 1.5D));
        points.add(point);
        this.activeHitboxPoint = points.size() - 1;
    }

    /**
     * Removing the key, not just emptying the list, makes hitboxPointList see no list the next
     * time it runs.
     */
    private void clearHitboxPoints(MobProfileDocument.MobAction action) {
        if (action != null && action.params != null) {
            action.params.remove("points");
        }
        this.activeHitboxPoint = 0;
    }

    /**
     * Deletes the selected point unless the count is already at the shape's minimum. For example,
     * a polygon with 3 points is refused with a status message.
     */
    private void deleteHitboxPoint(MobProfileDocument.MobAction action) {
        List<Map<String, Object>> points = hitboxPointList(action, true);
        if (points.isEmpty()) {
            this.activeHitboxPoint = 0;
            return;
        }
        int minPoints = hitboxMinimumPointCount(action);
        if (points.size() <= minPoints) {
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.points_min", Integer.toString(minPoints)));
            this.activeHitboxPoint = clamp(this.activeHitboxPoint, 0, Math.max(0, points.size() - 1));
            return;
        }
        // Clamped before the removal so the index passed to remove is valid, then clamped again
        // after it. Deleting index 3 of 4 points leaves the selection at 2.
        this.activeHitboxPoint = clamp(this.activeHitboxPoint, 0, points.size() - 1);
        points.remove(this.activeHitboxPoint);
        this.activeHitboxPoint = clamp(this.activeHitboxPoint, 0, Math.max(0, points.size() - 1));
    }

    /**
     * Polygon needs 3 points and sweep needs 2. Any other shape has no minimum, so its points can
     * all be deleted.
     */
    private int hitboxMinimumPointCount(MobProfileDocument.MobAction action) {
        String shape = hitboxShape(action);
        if ("polygon".equals(shape)) {
            return 3;
        }
        if ("sweep".equals(shape)) {
            return 2;
        }
        return 0;
    }

    /**
     * Inserts a copy of the selected point directly after it and moves the selection to the copy.
     * With an empty list it adds a default point instead, and at 12 points it refuses.
     */
    private void duplicateHitboxPoint(MobProfileDocument.MobAction action) {
        List<Map<String, Object>> points = hitboxPointList(action, true);
        if (points.isEmpty()) {
            addHitboxPoint(action);
            return;
        }
        if (points.size() >= 12) {
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.points_limit", Integer.toString(12)));
            this.activeHitboxPoint = clamp(this.activeHitboxPoint, 0, Math.max(0, points.size() - 1));
            return;
        }
        this.activeHitboxPoint = clamp(this.activeHitboxPoint, 0, points.size() - 1);
        Map<String, Object> source = points.get(this.activeHitboxPoint);
        Map<String, Object> copy = new LinkedHashMap<>();
        // Builds a new map instead of sharing the source map, so editing the copy later does not
        // change the original.
        copy.put("x", mapDouble(source, "x", 0.0D));
        copy.put("y", mapDouble(source, "y", 0.0D));
        copy.put("z", mapDouble(source, "z", 0.0D));
        points.add(this.activeHitboxPoint + 1, copy);
        this.activeHitboxPoint++;
    }

    /**
     * Only the sign of direction matters: a negative value moves the selected point one place
     * earlier, anything else one place later. At either end of the list the target index clamps to
     * the current one and nothing changes.
     */
    private void moveHitboxPoint(MobProfileDocument.MobAction action, int direction) {
        List<Map<String, Object>> points = hitboxPointList(action, true);
        if (points.size() < 2) {
            this.activeHitboxPoint = 0;
            return;
        }
        this.activeHitboxPoint = clamp(this.activeHitboxPoint, 0, points.size() - 1);
        int next = clamp(this.activeHitboxPoint + (direction < 0 ? -1 : 1), 0, points.size() - 1);
        if (next == this.activeHitboxPoint) {
            return;
        }
        Map<String, Object> point = points.remove(this.activeHitboxPoint);
        points.add(next, point);
        this.activeHitboxPoint = next;
    }

    /**
     * A null map counts as a missing key and gives the fallback.
     */
    private double mapDouble(Map<?, ?> map, String key, double fallback) {
        return map == null ? fallback : objectDouble(map.get(key), fallback);
    }

    /**
     * Numbers convert directly. Any other non-null value is parsed from its trimmed string form,
     * so " 2.5 " gives 2.5, while null or text that does not parse gives the fallback.
     */
    private double objectDouble(Object value, double fallback) {
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        if (value != null) {
            try {
                return Double.parseDouble(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Linear interpolation: t = 0 gives start and t = 1 gives end. For example, lerp(20, -20,
     * 0.25) = 10.
     */
    private double lerp(double start, double end, double t) {
        return start + (end - start) * t;
    }

    /**
     * Any mode other than player or url, including null, shows the asset label.
     */
    private String textureModeLabel(String mode) {
        if ("player".equals(mode)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.texture.player");
        }
        if ("url".equals(mode)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.texture.url");
        }
        return tr("editor.lorvifen_battleworks.mob_profile_editor.texture.asset");
    }

    /**
     * Cycles texture → player → url → texture; an unknown or null mode restarts at texture.
     */
    private String nextTextureMode(String mode) {
        if ("texture".equals(mode)) {
            return "player";
        }
        if ("player".equals(mode)) {
            return "url";
        }
        return "texture";
    }

    /**
     * Returns the field that matches the current mode. Any mode other than player or url reads
     * textureId, which matches the fallback in the label and cycle helpers.
     */
    private String activeTextureValue() {
        if ("player".equals(profile.appearance.textureMode)) {
            return profile.appearance.texturePlayer;
        }
        if ("url".equals(profile.appearance.textureMode)) {
            return profile.appearance.textureUrl;
        }
        return profile.appearance.textureId;
    }

    /**
     * Unrecognized or null policies show the default label, matching the fallback in
     * nextMovementPolicy.
     */
    private String movementPolicyLabel(String policy) {
        if ("hold".equals(policy)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.movement.hold");
        }
        if ("approach".equals(policy)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.movement.approach");
        }
        if ("retreat".equals(policy)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.movement.retreat");
        }
        if ("strafe".equals(policy)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.movement.strafe");
        }
        return tr("editor.lorvifen_battleworks.mob_profile_editor.movement.default");
    }

    /**
     * Cycles default → hold → approach → retreat → strafe → default; any other value, including
     * null, restarts at default.
     */
    private String nextMovementPolicy(String policy) {
        if ("default".equals(policy)) {
            return "hold";
        }
        if ("hold".equals(policy)) {
            return "approach";
        }
        if ("approach".equals(policy)) {
            return "retreat";
        }
        if ("retreat".equals(policy)) {
            return "strafe";
        }
        return "default";
    }

    /**
     * The mode is trimmed and lowercased before it is compared, so " Stagger " shows the stagger
     * label. Anything else, null included, shows knockback.
     */
    private String hitReactionModeLabel(String mode) {
        String clean = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
        if ("stagger".equals(clean)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.hit_reaction.mode_stagger");
        }
        if ("none".equals(clean)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.hit_reaction.mode_none");
        }
        return tr("editor.lorvifen_battleworks.mob_profile_editor.hit_reaction.mode_knockback");
    }

    /**
     * Compares the raw value: knockback → stagger → none → knockback; any other value, including
     * null, goes to knockback.
     */
    private String nextHitReactionMode(String mode) {
        if ("knockback".equals(mode)) {
            return "stagger";
        }
        if ("stagger".equals(mode)) {
            return "none";
        }
        return "knockback";
    }

    /**
     * Both weighted_random and any unrecognized or null mode show the weighted label.
     */
    private String patternFlowModeLabel(String mode) {
        String clean = mode == null ? "" : mode;
        if ("chain_combo".equals(clean)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.flow_chain_combo");
        }
        if ("sequence".equals(clean)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.flow_sequence");
        }
        if ("weighted_random".equals(clean)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.flow_weighted");
        }
        return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.flow_weighted");
    }

    /**
     * Cycles weighted_random → sequence → chain_combo → weighted_random; any other value, null
     * included, goes to weighted_random.
     */
    private String nextPatternFlowMode(String mode) {
        if ("weighted_random".equals(mode)) {
            return "sequence";
        }
        if ("sequence".equals(mode)) {
            return "chain_combo";
        }
        return "weighted_random";
    }

    /**
     * A null or blank id shows the no-next-pattern label; otherwise the trimmed id is passed in as
     * a label argument.
     */
    private String nextPatternLabel(String id) {
        String clean = id == null ? "" : id.trim();
        return clean.isEmpty()
                ? tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.next_none")
                : tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.next_value", clean);
    }

    /**
     * Cycles through "" (no next pattern) followed by every non-blank pattern id in list order.
     * With ids ["", "a", "b"], current "b" is at index 2, and (2 + 1 + 3) % 3 = 0 wraps back to
     * "". A current value not in the list gives index -1 and so also lands on "". Because indexOf
     * finds the first match, a duplicated id always advances from its first occurrence.
     */
    private String nextPatternId(String current) {
        this.ensurePatternList();
        List<String> ids = new ArrayList<>();
        ids.add("");
        for (MobProfileDocument.MobPattern pattern : this.profile.patterns) {
            if (pattern == null || pattern.id == null || pattern.id.isBlank()) {
                continue;
            }
            ids.add(pattern.id);
        }
        int index = ids.indexOf(current == null ? "" : current);
        return ids.get((index + 1 + ids.size()) % ids.size());
    }

    /**
     * Returns the active flow and creates whatever is missing: a pattern manager, a flow, or a
     * steps list. When activeFlow() returns null, the flows list is replaced by a list holding
     * only a new flow, and that flow becomes the active one.
     */
    private MobProfileDocument.PatternFlowPlan activePatternFlow() {
        if (this.profile.patternManager == null) {
            this.profile.patternManager = new MobProfileDocument.PatternManager();
        }
        MobProfileDocument.PatternFlowPlan flow = this.profile.patternManager.activeFlow();
        if (flow == null) {
            this.profile.patternManager.flows = new ArrayList<>();
            flow = new MobProfileDocument.PatternFlowPlan();
            this.profile.patternManager.flows.add(flow);
            this.profile.patternManager.activeFlowId = flow.id;
        }
        if (flow.steps == null) {
            flow.steps = new ArrayList<>();
        }
        // A stored mode of "priority_weighted" is rewritten to "weighted_random", which the mode
        // label and cycle helpers recognize.
        if ("priority_weighted".equals(flow.mode)) {
            flow.mode = "weighted_random";
        }
        return flow;
    }

    /**
     * Uses the flow's name when one is set and its id otherwise, together with a label for its
     * event type.
     */
    private String patternEventLabel(MobProfileDocument.PatternFlowPlan flow) {
        if (flow == null) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.general_event");
        }
        String name = flow.name == null || flow.name.isBlank() ? flow.id : flow.name;
        return tr(
                "editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_label",
                name,
                patternEventTypeLabel(flow.eventType)
        );
    }

    /**
     * "general", null and unrecognized types all show the general event label.
     */
    private String patternEventTypeLabel(String type) {
        String clean = type == null ? "" : type;
        if ("self_health_below".equals(clean)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_self_health");
        }
        if ("target_health_below".equals(clean)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_target_health");
        }
        if ("self_has_tag".equals(clean)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_self_tag");
        }
        if ("target_has_tag".equals(clean)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_target_tag");
        }
        if ("npc_weapon_changed".equals(clean)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_weapon_changed");
        }
        return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.general_event");
    }

    /**
     * Returns a new mutable list each call. The order decides which type
     * nextAvailablePatternEventType offers first.
     */
    private List<String> availablePatternEventTypes() {
        List<String> types = new ArrayList<>(List.of(
                "general",
                "self_health_below",
                "target_health_below",
                "self_has_tag",
                "target_has_tag",
                "npc_weapon_changed"
        ));
        return types;
    }

    /**
     * Null and blank types count as "general" on both sides of the comparison. exceptFlow is
     * skipped by identity, so a flow being edited does not conflict with its own type.
     */
    private boolean patternEventTypeInUse(String type, MobProfileDocument.PatternFlowPlan exceptFlow) {
        String clean = type == null || type.isBlank() ? "general" : type;
        if (this.profile.patternManager == null || this.profile.patternManager.flows == null) {
            return false;
        }
        for (MobProfileDocument.PatternFlowPlan flow : this.profile.patternManager.flows) {
            if (flow == null || flow == exceptFlow) {
                continue;
            }
            String flowType = flow.eventType == null || flow.eventType.isBlank() ? "general" : flow.eventType;
            if (clean.equals(flowType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the first type in list order that no flow uses yet, or "" once all six are taken.
     */
    private String nextAvailablePatternEventType() {
        for (String type : this.availablePatternEventTypes()) {
            if (!this.patternEventTypeInUse(type, null)) {
                return type;
            }
        }
        return "";
    }

    /**
     * Produces one header line per flow, followed by one line per step numbered from 1. Empty
     * flows get an indented empty marker. Steps with no pattern id, or whose id findPattern cannot
     * resolve, get a missing line instead of details.
     */
    private List<String> patternOverviewLines() {
        List<String> lines = new ArrayList<>();
        if (this.profile.patternManager == null || this.profile.patternManager.flows == null || this.profile.patternManager.flows.isEmpty()) {
            lines.add(tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.overview_empty"));
            return lines;
        }
        for (MobProfileDocument.PatternFlowPlan flow : this.profile.patternManager.flows) {
            if (flow == null) {
                continue;
            }
            lines.add(tr(
                    "editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.overview_event",
                    patternEventLabel(flow),
                    patternFlowModeLabel(flow.mode == null ? "weighted_random" : flow.mode)
            ));
            if (flow.steps == null || flow.steps.isEmpty()) {
                lines.add("  " + tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.overview_empty"));
                continue;
            }
            for (int i = 0; i < flow.steps.size(); i++) {
                MobProfileDocument.PatternStep step = flow.steps.get(i);
                if (step == null || step.patternId == null || step.patternId.isBlank()) {
                    lines.add(tr(
                            "editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.overview_missing",
                            Integer.toString(i + 1),
                            tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.step_empty")
                    ));
                    continue;
                }
                MobProfileDocument.MobPattern pattern = this.profile.findPattern(step.patternId);
                if (pattern == null) {
                    lines.add(tr(
                            "editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.overview_missing",
                            Integer.toString(i + 1),
                            step.patternId
                    ));
                    continue;
                }
                String patternName = pattern.name == null || pattern.name.isBlank() ? pattern.id : pattern.name;
                lines.add(tr(
                        "editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.overview_step",
                        Integer.toString(i + 1),
                        patternName,
                        patternActionSummary(pattern),
                        format(pattern.range),
                        Integer.toString(pattern.durationTicks),
                        Integer.toString(pattern.cooldownTicks),
                        Integer.toString(step.weight),
                        Integer.toString(step.chancePercent)
                ));
            }
        }
        // Reached when every flow in a non-empty list is null, so the overview still shows at
        // least one line.
        if (lines.isEmpty()) {
            lines.add(tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.overview_empty"));
        }
        return lines;
    }

    /**
     * Checks action kinds in a fixed priority: basic attack, then hitbox, then spell, then none. A
     * pattern holding more than one kind is summarized by the first match. A hitbox summary adds
     * the definition's name and shape label when hitboxForAction finds one.
     */
    private String patternActionSummary(MobProfileDocument.MobPattern pattern) {
        MobProfileDocument.MobAction basic = selectedBasicAttackAction(pattern);
        if (basic != null) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_melee");
        }
        MobProfileDocument.MobAction hitbox = selectedHitboxAction(pattern);
        if (hitbox != null) {
            MobProfileDocument.HitboxDefinition definition = hitboxForAction(hitbox);
            String base = "area".equals(hitboxAttackSubtype(hitbox))
                    ? tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_area")
                    : tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_hitbox_anim");
            if (definition != null) {
                return base + " / " + definition.name + " / " + hitboxShapeLabel(definition.shape);
            }
            return base;
        }
        MobProfileDocument.MobAction spell = selectedSpellAction(pattern);
        if (spell != null) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_spell") + " / "
                    + actionString(spell, "spellId", "");
        }
        return tr("editor.lorvifen_battleworks.mob_profile_editor.none");
    }
}
