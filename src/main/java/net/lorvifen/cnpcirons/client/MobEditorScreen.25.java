/*
 * Edits the hitbox part of a mob profile. Hitbox definitions live in profile.hitboxes, and
 * "drm:hitbox_attack" actions inside pattern events point at them through their "hitboxId" param.
 * Geometry moves both ways between a definition and an action's param map: hitboxActionView writes
 * a detached action, and copyHitboxActionViewToDefinition reads one back.
 * captureLoadedHitboxSnapshots keeps deep copies that restoreHitboxFromLoaded later writes back
 * into both the definition and the action. Renames keep ids unique and rewrite every reference,
 * and the small action readers accept loosely typed param values and fall back to defaults.
 */
package net.lorvifen.cnpcirons.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;

final class MobEditorScreen extends DrmScreen {
    /**
     * The position in this array is the section index. sectionIndexOf returns 0 both for "rules"
     * and for names it does not know.
     */
    private static final String[] SECTIONS = {
            "rules", "overview", "stats", "targeting", "hitboxes", "patterns"};
    /**
     * These are the only shape names accepted. cleanHitboxShape turns anything else into "box".
     */
    private static final List<String> HITBOX_SHAPE_OPTIONS = List.of(
            "box", "capsule", "sphere", "cylinder", "sweep", "polygon");

    private final MobProfileDocument profile;
    /**
     * Index into SECTIONS. sectionIndex returns it when the requested name gives no usable index.
     */
    private int activeSection;
    /**
     * Index into profile.hitboxes. loadedHitboxSnapshot also uses it as a position in
     * loadedHitboxSnapshots when no snapshot id matches.
     */
    private int activeHitbox;
    /**
     * Only set to true, when restoreHitboxFromLoaded succeeds.
     */
    private boolean hitboxPreviewSelected;
    /**
     * Deep copies made by captureLoadedHitboxSnapshots, so later edits to profile.hitboxes do not
     * change them.
     */
    private final List<MobProfileDocument.HitboxDefinition> loadedHitboxSnapshots = new ArrayList<>();
    /**
     * Copies every field, including id and name, and builds a fresh points list of new Vec3Def
     * objects, so changing the copy's points never touches the source. Null points are skipped and
     * at most 12 are kept: a source with 14 non-null points gives a copy holding the first 12.
     */
    private MobProfileDocument.HitboxDefinition copyHitboxDefinition(MobProfileDocument.HitboxDefinition source) {
        MobProfileDocument.HitboxDefinition copy = new MobProfileDocument.HitboxDefinition();
        copy.id = source.id;
        copy.name = source.name;
        copy.shape = source.shape;
        copy.attackDamage = source.attackDamage;
        copy.radius = source.radius;
        copy.width = source.width;
        copy.height = source.height;
        copy.depth = source.depth;
        copy.thickness = source.thickness;
        copy.yaw = source.yaw;
        copy.pitch = source.pitch;
        copy.offsetX = source.offsetX;
        copy.offsetY = source.offsetY;
        copy.offsetZ = source.offsetZ;
        copy.sweepSteps = source.sweepSteps;
        copy.arcStartH = source.arcStartH;
        copy.arcStartV = source.arcStartV;
        copy.arcEndH = source.arcEndH;
        copy.arcEndV = source.arcEndV;
        copy.effect = source.effect;
        copy.debuff = source.debuff;
        copy.effectId = source.effectId;
        copy.effectAmplifier = source.effectAmplifier;
        copy.effectDurationTicks = source.effectDurationTicks;
        copy.effectShowParticles = source.effectShowParticles;
        copy.effectAmbient = source.effectAmbient;
        copy.points = new ArrayList<>();
        if (source.points != null) {
            for (MobProfileDocument.Vec3Def point : source.points) {
                if (point != null) {
                    // The cap is checked before adding, so null entries do not count toward the
                    // 12.
                    if (copy.points.size() >= 12) {
                        break;
                    }
                    copy.points.add(new MobProfileDocument.Vec3Def(point.x, point.y, point.z));
                }
            }
        }
        return copy;
    }

    /**
     * Clears the list first, so calling this again replaces the snapshots rather than adding to
     * them. Null hitboxes are skipped, so when the profile holds nulls a snapshot's position can
     * differ from its hitbox's index.
     */
    private void captureLoadedHitboxSnapshots() {
        loadedHitboxSnapshots.clear();
        if (profile.hitboxes == null) {
            return;
        }
        for (MobProfileDocument.HitboxDefinition hitbox : profile.hitboxes) {
            if (hitbox != null) {
                loadedHitboxSnapshots.add(copyHitboxDefinition(hitbox));
            }
        }
    }

    /**
     * Looks first for a snapshot whose id equals the hitbox id, and only when the id is non-blank.
     * Otherwise it uses position. For example, a hitbox with a blank id while activeHitbox is 1
     * gets whatever snapshot sits at index 1.
     */
    private MobProfileDocument.HitboxDefinition loadedHitboxSnapshot(MobProfileDocument.HitboxDefinition hitbox) {
        if (hitbox == null || loadedHitboxSnapshots.isEmpty()) {
            return null;
        }
        if (hitbox.id != null && !hitbox.id.isBlank()) {
            for (MobProfileDocument.HitboxDefinition snapshot : loadedHitboxSnapshots) {
                if (snapshot != null && hitbox.id.equals(snapshot.id)) {
                    return snapshot;
                }
            }
        }
        // No snapshot with a matching id: fall back to the one at the active position.
        if (activeHitbox >= 0 && activeHitbox < loadedHitboxSnapshots.size()) {
            return loadedHitboxSnapshots.get(activeHitbox);
        }
        return null;
    }

    /**
     * When hitbox is null, the target is found from the action's "hitboxId". Returns false,
     * changing nothing, when no snapshot is found. Otherwise the geometry is copied into the
     * definition and into the action's params. Id and name are never copied, so a rename made
     * since loading survives the restore.
     */
    private boolean restoreHitboxFromLoaded(MobProfileDocument.MobAction action, MobProfileDocument.HitboxDefinition hitbox) {
        MobProfileDocument.HitboxDefinition target = hitbox == null ? hitboxForAction(action) : hitbox;
        MobProfileDocument.HitboxDefinition snapshot = loadedHitboxSnapshot(target);
        if (snapshot == null) {
            return false;
        }
        if (target != null) {
            copyHitboxGeometry(snapshot, target);
        }
        copyHitboxGeometryToAction(snapshot, action);
        hitboxPreviewSelected = true;
        return true;
    }

    /**
     * Copies everything except id and name, rebuilds points as new objects capped at 12, then
     * passes the target to normalizeHitboxDefinitionForEditor. Null source or target does nothing.
     */
    private void copyHitboxGeometry(
            MobProfileDocument.HitboxDefinition source,
            MobProfileDocument.HitboxDefinition target) {
        if (source == null || target == null) {
            return;
        }
        target.shape = source.shape;
        target.attackDamage = source.attackDamage;
        target.radius = source.radius;
        target.width = source.width;
        target.height = source.height;
        target.depth = source.depth;
        target.thickness = source.thickness;
        target.yaw = source.yaw;
        target.pitch = source.pitch;
        target.offsetX = source.offsetX;
        target.offsetY = source.offsetY;
        target.offsetZ = source.offsetZ;
        target.sweepSteps = source.sweepSteps;
        target.arcStartH = source.arcStartH;
        target.arcStartV = source.arcStartV;
        target.arcEndH = source.arcEndH;
        target.arcEndV = source.arcEndV;
        target.effect = source.effect;
        target.debuff = source.debuff;
        target.effectId = source.effectId;
        target.effectAmplifier = source.effectAmplifier;
        target.effectDurationTicks = source.effectDurationTicks;
        target.effectShowParticles = source.effectShowParticles;
        target.effectAmbient = source.effectAmbient;
        target.points = new ArrayList<>();
        if (source.points != null) {
            for (MobProfileDocument.Vec3Def point : source.points) {
                // Points past the twelfth are skipped rather than ending the loop, which gives the
                // same result as stopping there.
                if (point != null && target.points.size() < 12) {
                    target.points.add(new MobProfileDocument.Vec3Def(point.x, point.y, point.z));
                }
            }
        }
        normalizeHitboxDefinitionForEditor(target);
    }

    /**
     * Removes every geometry key before writing the view's params. Without this, a key the view
     * leaves out, such as "points" when the definition has none, would keep its old value.
     * "hitboxId", "animationBehavior" and "timeTicks" are not in the list and are left as they
     * are.
     */
    private void copyHitboxGeometryToAction(MobProfileDocument.HitboxDefinition source, MobProfileDocument.MobAction action) {
        if (source == null || action == null) {
            return;
        }
        for (String key : List.of(
                "shapeType", "damage", "radius", "width", "height", "depth", "thickness",
                "rotationYaw", "rotationPitch", "offsetX", "offsetY", "offsetZ",
                "steps", "arcStartH", "arcStartV", "arcEndH", "arcEndV",
                "effectId", "effectAmplifier", "effectDurationTicks", "effectShowParticles",
                "effectAmbient", "points")) {
            action.params.remove(key);
        }
        MobProfileDocument.MobAction view = hitboxActionView(source);
        for (Map.Entry<String, Object> entry : view.params.entrySet()) {
            action.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes the clamped index back into activeHitbox, so later code sees a valid position. With
     * an empty list the index becomes 0 and the result is null.
     */
    private MobProfileDocument.HitboxDefinition selectedHitboxDefinition() {
        ensureHitboxList();
        activeHitbox = clamp(activeHitbox, 0, Math.max(0, profile.hitboxes.size() - 1));
        return profile.hitboxes.isEmpty() ? null : profile.hitboxes.get(activeHitbox);
    }

    /**
     * Returns 0 both for a null id and for no match, so a miss cannot be told apart from a match
     * at the first index.
     */
    private int hitboxIndex(String id) {
        if (id == null || profile.hitboxes == null) {
            return 0;
        }
        for (int i = 0; i < profile.hitboxes.size(); i++) {
            MobProfileDocument.HitboxDefinition hitbox = profile.hitboxes.get(i);
            if (hitbox != null && id.equals(hitbox.id)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * For example, with index and activeHitbox both 2, name "Slam" and shape "sphere", the label
     * is "> Slam / " followed by hitboxShapeLabel("sphere"). A blank name shows as "Hitbox".
     */
    private String hitboxListLabel(int index, MobProfileDocument.HitboxDefinition hitbox) {
        String name = hitbox == null ? "" : hitbox.name;
        String shape = hitbox == null ? "box" : hitbox.shape;
        return (index == activeHitbox ? "> " : "") + (name == null || name.isBlank() ? "Hitbox" : name)
                + " / " + hitboxShapeLabel(shape);
    }

    /**
     * oldId is read before the id is reassigned, because replaceHitboxReferences needs it to find
     * the actions to rewrite. A blank value falls back to the old id, or to "hitbox" when there is
     * none.
     */
    private void renameHitboxDefinition(MobProfileDocument.HitboxDefinition hitbox, String value) {
        if (hitbox == null) {
            return;
        }
        String oldId = hitbox.id;
        String clean = cleanEditorId(value, oldId == null || oldId.isBlank() ? "hitbox" : oldId);
        hitbox.id = uniqueHitboxId(clean, hitbox);
        replaceHitboxReferences(oldId, hitbox.id);
    }

    /**
     * The hitbox itself is ignored, so renaming to its own id keeps that id. For example, base
     * "slam", with "slam" and "slam_2" held by other hitboxes, gives "slam_3".
     */
    private String uniqueHitboxId(String base, MobProfileDocument.HitboxDefinition self) {
        String clean = cleanEditorId(base, "hitbox");
        String candidate = clean;
        int suffix = 2;
        while (hitboxIdExists(candidate, self)) {
            candidate = cleanEditorId(clean + "_" + suffix, "hitbox_" + suffix);
            suffix++;
        }
        return candidate;
    }

    private boolean hitboxIdExists(String id, MobProfileDocument.HitboxDefinition self) {
        if (id == null || profile.hitboxes == null) {
            return false;
        }
        for (MobProfileDocument.HitboxDefinition hitbox : profile.hitboxes) {
            if (hitbox != null && hitbox != self && id.equals(hitbox.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trims, lower-cases, then replaces every character outside a-z, 0-9, '_', '.', ':' and '-'
     * with '_'. For example, "  Big Slam! " becomes "big_slam_". A blank result gives the
     * fallback.
     */
    private String cleanEditorId(String value, String fallback) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.:-]", "_");
        return clean.isBlank() ? fallback : clean;
    }

    /**
     * When the action's hitboxId does not resolve, it is bound to the first hitbox, or to
     * ensureDefaultHitboxForPattern's result when there are none. "animationBehavior" is set only
     * when both animation keys are blank. "timeTicks" is always overwritten with
     * scheduledHitboxTick.
     */
    private void ensureHitboxReference(MobProfileDocument.MobAction action, MobProfileDocument.MobPattern pattern) {
        if (action == null) {
            return;
        }
        ensureHitboxList();
        MobProfileDocument.HitboxDefinition hitbox = hitboxForAction(action);
        if (hitbox == null) {
            hitbox = profile.hitboxes.isEmpty() ? ensureDefaultHitboxForPattern(pattern) : profile.hitboxes.get(0);
            action.put("hitboxId", hitbox.id);
        }
        if (actionString(action, "animationBehavior", "").isBlank() && actionString(action, "animation", "").isBlank()) {
            action.put("animationBehavior", "attack");
        }
        action.put("timeTicks", scheduledHitboxTick(pattern, action));
    }

    /**
     * A missing "hitboxId" is looked up as the empty string.
     */
    private MobProfileDocument.HitboxDefinition hitboxForAction(MobProfileDocument.MobAction action) {
        if (action == null || action.params == null) {
            return null;
        }
        return profile.findHitbox(actionString(action, "hitboxId", ""));
    }

    /**
     * Does nothing when either id is blank. Only "drm:hitbox_attack" actions are rewritten, and
     * every matching one across all patterns and events changes.
     */
    private void replaceHitboxReferences(String oldId, String newId) {
        if (oldId == null || oldId.isBlank() || newId == null || newId.isBlank() || profile.patterns == null) {
            return;
        }
        for (MobProfileDocument.MobPattern pattern : profile.patterns) {
            if (pattern == null || pattern.events == null) {
                continue;
            }
            for (MobProfileDocument.MobEvent event : pattern.events) {
                if (event == null || event.actions == null) {
                    continue;
                }
                for (MobProfileDocument.MobAction action : event.actions) {
                    if (action == null || !"drm:hitbox_attack".equals(action.type)) {
                        continue;
                    }
                    if (oldId.equals(actionString(action, "hitboxId", ""))) {
                        action.put("hitboxId", newId);
                    }
                }
            }
        }
    }

    /**
     * Counts matching "drm:hitbox_attack" actions across all patterns, so several actions in one
     * pattern each count once.
     */
    private int hitboxReferenceCount(String id) {
        if (id == null || profile.patterns == null) {
            return 0;
        }
        int count = 0;
        for (MobProfileDocument.MobPattern pattern : profile.patterns) {
            if (pattern == null || pattern.events == null) {
                continue;
            }
            for (MobProfileDocument.MobEvent event : pattern.events) {
                if (event == null || event.actions == null) {
                    continue;
                }
                for (MobProfileDocument.MobAction action : event.actions) {
                    if (action != null && "drm:hitbox_attack".equals(action.type)
                            && id.equals(actionString(action, "hitboxId", ""))) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * The selected pattern is returned even when it does not use the hitbox. Only when no pattern
     * is selected does the first pattern using the hitbox win.
     */
    private MobProfileDocument.MobPattern previewPatternForHitbox(MobProfileDocument.HitboxDefinition hitbox) {
        MobProfileDocument.MobPattern selected = selectedPattern();
        if (selected != null) {
            return selected;
        }
        if (hitbox == null || profile.patterns == null) {
            // Here selected is null, so null is returned.
            return selected;
        }
        for (MobProfileDocument.MobPattern pattern : profile.patterns) {
            if (patternUsesHitbox(pattern, hitbox)) {
                return pattern;
            }
        }
        return selected;
    }

    /**
     * Searches the selected pattern first, then every pattern in order. When nothing matches it
     * returns a new action that belongs to no pattern, with "timeTicks" 15.
     */
    private MobProfileDocument.MobAction previewActionForHitbox(MobProfileDocument.HitboxDefinition hitbox) {
        MobProfileDocument.MobAction selected = hitboxActionForPattern(selectedPattern(), hitbox);
        if (selected != null) {
            return selected;
        }
        if (hitbox != null && profile.patterns != null) {
            for (MobProfileDocument.MobPattern pattern : profile.patterns) {
                MobProfileDocument.MobAction action = hitboxActionForPattern(pattern, hitbox);
                if (action != null) {
                    return action;
                }
            }
        }
        MobProfileDocument.MobAction action = MobProfileDocument.MobAction.simple("drm:hitbox_attack");
        action.put("hitboxId", hitbox == null ? "" : hitbox.id);
        action.put("animationBehavior", "attack");
        action.put("timeTicks", 15);
        return action;
    }

    private boolean patternUsesHitbox(MobProfileDocument.MobPattern pattern, MobProfileDocument.HitboxDefinition hitbox) {
        return hitboxActionForPattern(pattern, hitbox) != null;
    }

    /**
     * Returns the first matching action in event order. hitbox.id must be non-null, because it is
     * dereferenced for each attack action.
     */
    private MobProfileDocument.MobAction hitboxActionForPattern(
            MobProfileDocument.MobPattern pattern,
            MobProfileDocument.HitboxDefinition hitbox) {
        if (pattern == null || hitbox == null || pattern.events == null) {
            return null;
        }
        for (MobProfileDocument.MobEvent event : pattern.events) {
            if (event == null || event.actions == null) {
                continue;
            }
            for (MobProfileDocument.MobAction action : event.actions) {
                if (action == null || !"drm:hitbox_attack".equals(action.type)) {
                    continue;
                }
                if (hitbox.id.equals(actionString(action, "hitboxId", ""))) {
                    return action;
                }
            }
        }
        return null;
    }

    /**
     * Builds an action that belongs to no pattern. Several keys differ from the field names: shape
     * becomes "shapeType", attackDamage becomes "damage", yaw and pitch become "rotationYaw" and
     * "rotationPitch", and sweepSteps becomes "steps". The effect and debuff fields are not
     * written. "points" is present only when the definition has at least one point.
     */
    private MobProfileDocument.MobAction hitboxActionView(MobProfileDocument.HitboxDefinition hitbox) {
        MobProfileDocument.MobAction action = MobProfileDocument.MobAction.simple("drm:hitbox_attack");
        if (hitbox == null) {
            return action;
        }
        action.put("shapeType", hitbox.shape);
        action.put("damage", hitbox.attackDamage);
        action.put("radius", hitbox.radius);
        action.put("width", hitbox.width);
        action.put("height", hitbox.height);
        action.put("depth", hitbox.depth);
        action.put("thickness", hitbox.thickness);
        action.put("rotationYaw", hitbox.yaw);
        action.put("rotationPitch", hitbox.pitch);
        action.put("offsetX", hitbox.offsetX);
        action.put("offsetY", hitbox.offsetY);
        action.put("offsetZ", hitbox.offsetZ);
        action.put("steps", hitbox.sweepSteps);
        action.put("arcStartH", hitbox.arcStartH);
        action.put("arcStartV", hitbox.arcStartV);
        action.put("arcEndH", hitbox.arcEndH);
        action.put("arcEndV", hitbox.arcEndV);
        action.put("effectId", hitbox.effectId);
        action.put("effectAmplifier", hitbox.effectAmplifier);
        action.put("effectDurationTicks", hitbox.effectDurationTicks);
        action.put("effectShowParticles", hitbox.effectShowParticles);
        action.put("effectAmbient", hitbox.effectAmbient);
        if (hitbox.points != null && !hitbox.points.isEmpty()) {
            List<Map<String, Object>> points = new ArrayList<>();
            for (MobProfileDocument.Vec3Def point : hitbox.points) {
                if (point == null) {
                    continue;
                }
                // The check comes after null points are skipped, so up to 12 real points become
                // x/y/z maps.
                if (points.size() >= 12) {
                    break;
                }
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("x", point.x);
                map.put("y", point.y);
                map.put("z", point.z);
                points.add(map);
            }
            action.put("points", points);
        }
        return action;
    }

    /**
     * Keys that are missing or cannot be parsed keep the definition's current value. The effect
     * keys that hitboxActionView writes are not read back here.
     */
    private void copyHitboxActionViewToDefinition(MobProfileDocument.MobAction action, MobProfileDocument.HitboxDefinition hitbox) {
        if (action == null || hitbox == null) {
            return;
        }
        hitbox.shape = hitboxShape(action);
        hitbox.attackDamage = actionDouble(action, "damage", hitbox.attackDamage);
        hitbox.radius = actionDouble(action, "radius", hitbox.radius);
        hitbox.width = actionDouble(action, "width", hitbox.width);
        hitbox.height = actionDouble(action, "height", hitbox.height);
        hitbox.depth = actionDouble(action, "depth", hitbox.depth);
        hitbox.thickness = actionDouble(action, "thickness", hitbox.thickness);
        hitbox.yaw = actionDouble(action, "rotationYaw", hitbox.yaw);
        hitbox.pitch = actionDouble(action, "rotationPitch", hitbox.pitch);
        hitbox.offsetX = actionDouble(action, "offsetX", hitbox.offsetX);
        hitbox.offsetY = actionDouble(action, "offsetY", hitbox.offsetY);
        hitbox.offsetZ = actionDouble(action, "offsetZ", hitbox.offsetZ);
        // The value is cut to an int before clamp with bounds 2 and 12: "steps" 3.9 becomes 3, and
        // 20 becomes 12.
        hitbox.sweepSteps = clamp((int) actionDouble(action, "steps", hitbox.sweepSteps), 2, 12);
        hitbox.arcStartH = actionDouble(action, "arcStartH", hitbox.arcStartH);
        hitbox.arcStartV = actionDouble(action, "arcStartV", hitbox.arcStartV);
        hitbox.arcEndH = actionDouble(action, "arcEndH", hitbox.arcEndH);
        hitbox.arcEndV = actionDouble(action, "arcEndV", hitbox.arcEndV);
        List<Map<String, Object>> points = hitboxPointList(action, false);
        // The old points are dropped and the list is rebuilt entirely from hitboxPointList.
        // Missing coordinates become 0.0.
        hitbox.points = new ArrayList<>();
        for (Map<String, Object> point : points) {
            hitbox.points.add(new MobProfileDocument.Vec3Def(
                    mapDouble(point, "x", 0.0D),
                    mapDouble(point, "y", 0.0D),
                    mapDouble(point, "z", 0.0D)));
        }
        normalizeHitboxDefinitionForEditor(hitbox);
    }

    /**
     * Returns 0 for both "rules" and unknown names.
     */
    private static int sectionIndexOf(String section) {
        for (int i = 0; i < SECTIONS.length; i++) {
            if (SECTIONS[i].equals(section)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * "overview" gives 1. "rules" has index 0 and is not "overview", so like any unknown name it
     * returns activeSection unchanged.
     */
    private int sectionIndex(String section) {
        int index = sectionIndexOf(section);
        return index > 0 || "overview".equals(section) ? index : activeSection;
    }

    /**
     * Unlike cleanEditorId, this does not trim. For example, "Charge", with "charge" and
     * "charge_2" already taken, gives "charge_3".
     */
    private String uniquePatternId(String base) {
        String clean = base == null || base.isBlank() ? "pattern" : base.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_.:-]", "_");
        Set<String> existing = new LinkedHashSet<>();
        if (profile.patterns != null) {
            for (MobProfileDocument.MobPattern pattern : profile.patterns) {
                if (pattern != null && pattern.id != null) {
                    existing.add(pattern.id);
                }
            }
        }
        if (!existing.contains(clean)) {
            return clean;
        }
        // Tries suffixes 2 through 999. If all are taken, "_copy" is returned without checking it.
        for (int i = 2; i < 1000; i++) {
            String candidate = clean + "_" + i;
            if (!existing.contains(candidate)) {
                return candidate;
            }
        }
        return clean + "_copy";
    }

    /**
     * Returns -1 on a miss, unlike hitboxIndex, which returns 0.
     */
    private int patternIndex(String id) {
        if (id == null || profile.patterns == null) {
            return -1;
        }
        for (int i = 0; i < profile.patterns.size(); i++) {
            MobProfileDocument.MobPattern pattern = profile.patterns.get(i);
            if (pattern != null && id.equals(pattern.id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Labels count from one: index 0 with no name gives "1. Pattern 1".
     */
    private String patternListLabel(int index, MobProfileDocument.MobPattern pattern) {
        String name = pattern == null ? "" : pattern.name;
        if (name == null || name.isBlank()) {
            name = "Pattern " + (index + 1);
        }
        return (index + 1) + ". " + name;
    }

    /**
     * Number values are used as they are, and anything else is parsed from its text. For example,
     * "2.5" gives 2.5, while "abc" gives the fallback.
     */
    private double actionDouble(MobProfileDocument.MobAction action, String key, double fallback) {
        if (action == null || action.params == null || key == null) {
            return fallback;
        }
        Object value = action.params.get(key);
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        if (value == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Never returns null: a null fallback becomes "". Non-string values are turned into text, so
     * the Integer 3 gives "3".
     */
    private String actionString(MobProfileDocument.MobAction action, String key, String fallback) {
        if (action == null || action.params == null || key == null) {
            return fallback == null ? "" : fallback;
        }
        Object value = action.params.get(key);
        return value == null ? (fallback == null ? "" : fallback) : String.valueOf(value);
    }

    /**
     * Recognises true/yes/on and false/no/off in any case, plus "1" and "0", after trimming. For
     * example, " Yes " gives true, while "2" gives the fallback.
     */
    private boolean actionBoolean(MobProfileDocument.MobAction action, String key, boolean fallback) {
        if (action == null || action.params == null || key == null) {
            return fallback;
        }
        Object value = action.params.get(key);
        if (value instanceof Boolean bool) {
            return bool;
        }
        if (value == null) {
            return fallback;
        }
        String text = String.valueOf(value).trim();
        if ("true".equalsIgnoreCase(text) || "1".equals(text) || "yes".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text) || "no".equalsIgnoreCase(text) || "off".equalsIgnoreCase(text)) {
            return false;
        }
        return fallback;
    }

    /**
     * A missing "shapeType" reads as "box".
     */
    private String hitboxShape(MobProfileDocument.MobAction action) {
        return cleanHitboxShape(actionString(action, "shapeType", "box"));
    }

    /**
     * For example, " Sphere " gives "sphere", while "cone" gives "box".
     */
    private String cleanHitboxShape(String shape) {
        String clean = shape == null ? "" : shape.trim().toLowerCase(Locale.ROOT);
        return HITBOX_SHAPE_OPTIONS.contains(clean) ? clean : "box";
    }

    /**
     * Matches only the exact lower-case names, so the shape should be cleaned first: " Sweep"
     * returns false.
     */
    private boolean isPointHitboxShape(String shape) {
        return "sweep".equals(shape) || "polygon".equals(shape);
    }
}
