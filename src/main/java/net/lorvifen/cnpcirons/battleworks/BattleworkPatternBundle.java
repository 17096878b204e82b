/*
 * Packs a pattern into a standalone bundle document. The bundle holds that pattern, every pattern
 * it reaches through combos, and the hitboxes and particle effects those patterns use. The class
 * also merges such bundles into another document. capture walks combo links from the entry pattern
 * and gathers the ids they reference. embedParticleFiles replaces file-based particle references
 * with effects stored inside the bundle. append renames each incoming pattern, hitbox, particle,
 * position and group id that would clash with the destination, and only then adds the bundle's
 * contents.
 */
package net.lorvifen.cnpcirons.battleworks;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BattleworkPatternBundle {
    private BattleworkPatternBundle() {
    }

    /**
     * Every walk over a pattern's timeline goes through this fixed windup, action, recovery order,
     * so all three stages are always covered. List.of rejects null, so each stage must be present.
     */
    public static List<BattleworkDocument.Stage> stages(BattleworkDocument.Pattern pattern) {
        return List.of(pattern.windup, pattern.action, pattern.recovery);
    }

    /**
     * A stage telegraph counts only when linkHitbox is set. An action counts whatever its type, as
     * long as its hitboxId param is non-blank. The LinkedHashSet drops duplicates and keeps
     * first-seen order, so ids come out stage by stage.
     */
    public static Set<String> hitboxes(BattleworkDocument.Pattern pattern) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (BattleworkDocument.Stage stage : stages(pattern)) {
            if (stage.telegraph.linkHitbox && !stage.telegraph.hitboxId.isBlank()) {
                ids.add(stage.telegraph.hitboxId);
            }
            for (BattleworkDocument.TimelineEvent event : stage.events) {
                for (BattleworkDocument.Action action : event.actions) {
                    if (!action.text("hitboxId", "").isBlank()) {
                        ids.add(action.text("hitboxId", ""));
                    }
                }
            }
        }
        return ids;
    }

    public static int users(BattleworkDocument document, String hitboxId) {
        // Counts patterns, not references: a pattern that uses the hitbox in three actions still
        // adds one.
        return (int) document.patterns.stream().filter(pattern -> hitboxes(pattern).contains(hitboxId)).count();
    }

    public static BattleworkDocument capture(BattleworkDocument original, String patternId) {
        // Everything below reads from the result of copy(), and the bundle takes its patterns,
        // hitboxes and effects from that result rather than from original.
        BattleworkDocument source = original.copy();
        if (source.findPattern(patternId) == null) {
            throw new IllegalArgumentException("pattern_missing");
        }
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        ArrayList<String> queue = new ArrayList<>();
        queue.add(patternId);
        // The loop is index-based because queue grows while it is read, which makes this a
        // breadth-first walk over combo links. Ids already in ids are skipped, so cycles end after
        // each pattern is visited once. Example: entry A with combos to B and C, where B has a
        // combo back to A, gives queue A,B,C,A and ids A,B,C.
        for (int index = 0; index < queue.size(); index++) {
            String id = queue.get(index);
            if (!ids.add(id)) continue;
            BattleworkDocument.Pattern pattern = source.findPattern(id);
            if (pattern == null) {
                // A combo that points at a pattern absent from the document aborts the whole
                // capture.
                throw new IllegalArgumentException("pattern_reference_missing");
            }
            for (BattleworkDocument.Combo combo : pattern.combos) {
                if (!combo.patternId.isBlank()) {
                    queue.add(combo.patternId);
                }
            }
        }
        BattleworkDocument bundle = BattleworkDocument.empty();
        bundle.displayName = source.findPattern(patternId).name;
        bundle.authoring = source.authoring == null ? new JsonObject() : source.authoring.deepCopy();
        // entryPattern lets append return the entry's new id later; without this key append falls
        // back to the first pattern.
        bundle.authoring.addProperty("libraryVersion", 1);
        bundle.authoring.addProperty("entryPattern", patternId);
        // Clearing leaves patterns holding exactly the captured set, in visit order with the entry
        // pattern first.
        bundle.patterns.clear();
        for (String id : ids) {
            bundle.patterns.add(source.findPattern(id));
        }
        LinkedHashSet<String> hitboxIds = new LinkedHashSet<>();
        LinkedHashSet<String> effectIds = new LinkedHashSet<>();
        for (BattleworkDocument.Pattern pattern : bundle.patterns) {
            hitboxIds.addAll(BattleworkPatternBundle.hitboxes(pattern));
            for (BattleworkDocument.Stage stage : BattleworkPatternBundle.stages(pattern)) {
                for (BattleworkDocument.TimelineEvent event : stage.events) {
                    for (BattleworkDocument.Action action : event.actions) {
                        // Only particle_shape actions that name an effectId and no particleFile
                        // need a stored effect here. Actions that carry a particleFile are
                        // converted later by embedParticleFiles.
                        if (!"lorvifen_battleworks:particle_shape".equals(action.type) || !action.text("particleFile", "").isBlank() || action.text("effectId", "").isBlank()) continue;
                        effectIds.add(action.text("effectId", ""));
                    }
                }
            }
        }
        for (String id : hitboxIds) {
            BattleworkDocument.Hitbox hitbox = source.findHitbox(id);
            if (hitbox == null) {
                throw new IllegalArgumentException("hitbox_reference_missing");
            }
            bundle.hitboxes.add(hitbox);
        }
        for (String id : effectIds) {
            // The first effect with a matching id is taken, and a missing one aborts the capture.
            BattleworkParticleEffect effect = source.particleEffects.stream().filter(value -> value.id.equals(id)).findFirst().orElseThrow(() -> new IllegalArgumentException("particle_reference_missing"));
            bundle.particleEffects.add(effect);
        }
        // The model and preview fields are carried over as they are, so the bundle validates
        // against the same model as its source.
        bundle.drmNpcModel = source.drmNpcModel;
        bundle.previewNpcModel = source.previewNpcModel;
        bundle.previewTexture = source.previewTexture;
        if (bundle.validate().hasErrors()) {
            throw new IllegalArgumentException("invalid_bundle");
        }
        return bundle;
    }

    /**
     * Replaces each particle_shape action's particleFile reference with an effectId that points at
     * an effect appended to bundle. The bundle is edited in place.
     */
    public static void embedParticleFiles(BattleworkDocument bundle) throws IOException {
        LinkedHashMap<String, String> resolved = new LinkedHashMap<>();
        for (BattleworkDocument.Pattern pattern : bundle.patterns) {
            for (BattleworkDocument.Stage stage : BattleworkPatternBundle.stages(pattern)) {
                for (BattleworkDocument.TimelineEvent event : stage.events) {
                    for (BattleworkDocument.Action action : event.actions) {
                        if (!"lorvifen_battleworks:particle_shape".equals(action.type)) continue;
                        String file = action.text("particleFile", "");
                        if (file.isBlank()) continue;
                        // resolved caches file to id, so several actions naming the same file
                        // share one loaded effect.
                        String id = resolved.get(file);
                        if (id == null) {
                            BattleworkParticleEffect effect = ParticleFiles.load(file).effect;
                            LinkedHashSet<String> used = new LinkedHashSet<>();
                            // The used set is rebuilt for each new file, so effects added earlier
                            // in this call are counted. The first gets library_particle, the next
                            // library_particle_2, and so on.
                            bundle.particleEffects.forEach(value -> used.add(value.id));
                            id = BattleworkPatternBundle.unique("library_particle", used);
                            effect.id = id;
                            bundle.particleEffects.add(effect);
                            resolved.put(file, id);
                        }
                        // Dropping particleFile matters: capture and append only treat an action
                        // as referencing a stored effect through effectId.
                        action.params.remove("particleFile");
                        action.params.put("effectId", id);
                    }
                }
            }
        }
        // The same 128-effect ceiling that append enforces for the merged document.
        if (bundle.particleEffects.size() > 128 || bundle.validate().hasErrors()) {
            throw new IllegalArgumentException("invalid_bundle");
        }
    }

    /**
     * Returns the id the bundle's entry pattern has after merging. destination is only changed in
     * the last three addAll calls, after every check has passed, so a thrown exception leaves it
     * untouched.
     */
    public static String append(BattleworkDocument destination, BattleworkDocument original) {
        BattleworkDocument bundle = original.copy();
        if (bundle.patterns.isEmpty() || bundle.validate().hasErrors()) {
            throw new IllegalArgumentException("invalid_bundle");
        }
        // The bundle is revalidated with the destination's model swapped in, so a bundle that
        // validates only against its own model is refused.
        if (destination.drmNpcModel != null) {
            BattleworkDocument checked = bundle.copy();
            checked.drmNpcModel = destination.drmNpcModel.deepCopy();
            if (checked.validate().hasErrors()) throw new IllegalArgumentException("bundle_model");
        }
        // The limits apply to the combined counts: 256 patterns, 256 hitboxes and 128 particle
        // effects.
        if (destination.patterns.size() + bundle.patterns.size() > 256
                || destination.hitboxes.size() + bundle.hitboxes.size() > 256
                || destination.particleEffects.size() + bundle.particleEffects.size() > 128) {
            throw new IllegalArgumentException("bundle_capacity");
        }
        // The entry comes from the authoring entryPattern key when present, otherwise from the
        // first pattern.
        String entry = bundle.authoring != null && bundle.authoring.has("entryPattern")
                ? bundle.authoring.get("entryPattern").getAsString() : bundle.patterns.get(0).id;
        if (bundle.findPattern(entry) == null) throw new IllegalArgumentException("invalid_bundle_entry");
        // Each map sends every incoming id to itself, or to a name unused by destination and by
        // earlier incoming ids. Example: with slash and slash_2 already in destination, incoming
        // slash maps to slash_3.
        Map<String, String> patterns = remap(destination.patterns.stream().map(value -> value.id).toList(), bundle.patterns.stream().map(value -> value.id).toList());
        Map<String, String> hitboxes = remap(destination.hitboxes.stream().map(value -> value.id).toList(), bundle.hitboxes.stream().map(value -> value.id).toList());
        Map<String, String> particles = remap(destination.particleEffects.stream().map(value -> value.id).toList(), bundle.particleEffects.stream().map(value -> value.id).toList());
        // Renames positionId and groupId values in the bundle's actions and conditions so they
        // don't merge with values the destination already uses.
        namespaceLocalReferences(bundle, destination);
        for (BattleworkDocument.Pattern pattern : bundle.patterns) {
            pattern.id = patterns.get(pattern.id);
            // getOrDefault leaves a combo target that is not a bundle pattern unchanged.
            for (BattleworkDocument.Combo combo : pattern.combos) combo.patternId = patterns.getOrDefault(combo.patternId, combo.patternId);
            for (BattleworkDocument.Stage stage : BattleworkPatternBundle.stages(pattern)) {
                stage.telegraph.hitboxId = hitboxes.getOrDefault(stage.telegraph.hitboxId, stage.telegraph.hitboxId);
                for (BattleworkDocument.TimelineEvent event : stage.events) {
                    for (BattleworkDocument.Action action : event.actions) {
                        String hitbox = action.text("hitboxId", "");
                        // hitboxId is remapped on every action type, matching how hitboxes()
                        // collects it. effectId is remapped only on particle_shape actions.
                        if (hitboxes.containsKey(hitbox)) action.params.put("hitboxId", hitboxes.get(hitbox));
                        if ("lorvifen_battleworks:particle_shape".equals(action.type)) {
                            String effect = action.text("effectId", "");
                            if (particles.containsKey(effect)) action.params.put("effectId", particles.get(effect));
                        }
                    }
                }
            }
        }
        // The definitions are renamed after their references, using the same maps, so both sides
        // end up agreeing.
        bundle.hitboxes.forEach(value -> value.id = hitboxes.get(value.id));
        bundle.particleEffects.forEach(value -> value.id = particles.get(value.id));
        BattleworkDocument candidate = destination.copy();
        candidate.patterns.addAll(bundle.patterns);
        candidate.hitboxes.addAll(bundle.hitboxes);
        candidate.particleEffects.addAll(bundle.particleEffects);
        // Measures the fully merged document against the 512 KiB limit, on a copy so that a
        // rejection leaves destination as it was.
        if (candidate.toJson().length() > 512 * 1024) throw new IllegalArgumentException("bundle_capacity");
        destination.patterns.addAll(bundle.patterns);
        destination.hitboxes.addAll(bundle.hitboxes);
        destination.particleEffects.addAll(bundle.particleEffects);
        return patterns.get(entry);
    }

    /**
     * Gives one pattern its own renamed copy of a hitbox and repoints that pattern's telegraph and
     * action references to it. Other patterns keep using the original. document and pattern are
     * modified directly.
     */
    public static void detachHitbox(BattleworkDocument document, BattleworkDocument.Pattern pattern, String id) {
        if (document.hitboxes.size() >= 256) throw new IllegalArgumentException("bundle_capacity");
        // The hitbox comes from document.copy(), and its id is changed before it is added as a
        // second entry.
        BattleworkDocument.Hitbox copy = document.copy().findHitbox(id);
        if (copy == null) throw new IllegalArgumentException("hitbox_reference_missing");
        // Example: detaching guard while guard and guard_2 exist gives guard_3.
        copy.id = unique(id, new LinkedHashSet<>(document.hitboxes.stream().map(value -> value.id).toList()));
        for (BattleworkDocument.Stage stage : BattleworkPatternBundle.stages(pattern)) {
            // The telegraph is repointed whether or not linkHitbox is set.
            if (stage.telegraph.hitboxId.equals(id)) stage.telegraph.hitboxId = copy.id;
            for (BattleworkDocument.TimelineEvent event : stage.events) {
                for (BattleworkDocument.Action action : event.actions) {
                    if (action.text("hitboxId", "").equals(id)) action.params.put("hitboxId", copy.id);
                }
            }
        }
        document.hitboxes.add(copy);
    }

    private static Map<String, String> remap(List<String> existing, List<String> incoming) {
        // used grows with each chosen name, so no two incoming ids get the same result. A
        // duplicate incoming id overwrites its earlier map entry with a suffixed name.
        LinkedHashSet<String> used = new LinkedHashSet<>(existing);
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (String id : incoming) {
            String value = unique(id, used);
            result.put(id, value);
            used.add(value);
        }
        return result;
    }

    private static void namespaceLocalReferences(BattleworkDocument bundle, BattleworkDocument destination) {
        // Each key is handled separately, with its own used and incoming sets. Only values seen in
        // bundle actions get a mapping, so a condition key naming a value that no bundle action
        // sets stays as it is.
        for (String key : List.of("positionId", "groupId")) {
            LinkedHashSet<String> used = new LinkedHashSet<>();
            LinkedHashSet<String> incoming = new LinkedHashSet<>();
            for (BattleworkDocument.Pattern pattern : destination.patterns) for (BattleworkDocument.Stage stage : BattleworkPatternBundle.stages(pattern)) for (BattleworkDocument.TimelineEvent event : stage.events) for (BattleworkDocument.Action action : event.actions) if (!action.text(key, "").isBlank()) used.add(action.text(key, ""));
            for (BattleworkDocument.Pattern pattern : bundle.patterns) for (BattleworkDocument.Stage stage : BattleworkPatternBundle.stages(pattern)) for (BattleworkDocument.TimelineEvent event : stage.events) for (BattleworkDocument.Action action : event.actions) if (!action.text(key, "").isBlank()) incoming.add(action.text(key, ""));
            Map<String, String> names = remap(List.copyOf(used), List.copyOf(incoming));
            for (BattleworkDocument.Pattern pattern : bundle.patterns) {
                for (BattleworkDocument.Condition condition : pattern.conditions) remapCondition(condition, key, names);
                for (BattleworkDocument.Stage stage : BattleworkPatternBundle.stages(pattern)) for (BattleworkDocument.TimelineEvent event : stage.events) {
                    for (BattleworkDocument.Condition condition : event.conditions) remapCondition(condition, key, names);
                    for (BattleworkDocument.Action action : event.actions) {
                        String old = action.text(key, "");
                        if (names.containsKey(old)) action.params.put(key, names.get(old));
                    }
                }
            }
        }
    }

    private static void remapCondition(BattleworkDocument.Condition condition, String kind, Map<String, String> names) {
        // position_exists conditions are rewritten only for positionId, and summon_count and
        // projectile_count conditions only for groupId. Their key field changes only when it has a
        // mapping.
        if (("positionId".equals(kind) && "position_exists".equals(condition.type) || "groupId".equals(kind) && List.of("summon_count", "projectile_count").contains(condition.type)) && names.containsKey(condition.key)) condition.key = names.get(condition.key);
    }

    // Cuts the id to 70 characters and appends _2, _3, ... until it is not in use.
    private static String unique(String id, Set<String> used) {
        // The suffix is added after cutting, so a taken 70-character base becomes 72 characters
        // with _2. The loop ends because used is finite.
        String base = id.length() > 70 ? id.substring(0, 70) : id;
        String result = base;
        int index = 2;
        while (used.contains(result)) result = base + "_" + index++;
        return result;
    }

}
