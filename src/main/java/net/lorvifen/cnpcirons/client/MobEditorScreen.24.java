/*
 * Editing logic for a mob profile document: it adds, copies and deletes attack patterns and hitbox
 * definitions, and gives each pattern one main action. The main action is a basic attack, a spell
 * cast or a hitbox attack, and the three are mutually exclusive. Patterns and hitboxes are changed
 * in place on profile. Spell defaults come from the draft spell config. The activePattern,
 * activeHitbox and activeHitboxPoint indices track the selection and are moved or clamped after
 * every insert, removal or point reseed. Action helpers share one rule: removeExclusiveActions
 * runs before a new main action is added, so at most one of the three kinds survives.
 */
package net.lorvifen.cnpcirons.client;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.lorvifen.cnpcirons.MobActionDescriptor;
import net.lorvifen.cnpcirons.MobActionRegistry;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.NpcSpellConfig;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;

final class MobEditorScreen extends DrmScreen {
    private final MobProfileDocument profile;
    private final NpcSpellConfig draft;
    /**
     * Requested action tab for the selected pattern, "attack" by default.
     * activePatternActionCategory checks it against the actions the pattern actually holds before
     * it is used.
     */
    private String patternActionCategory = "attack";
    private int activePattern;
    private int activeHitbox;
    /**
     * Cleared whenever a hitbox is created, copied or deleted, so the preview selection never
     * outlives a change to the hitbox list.
     */
    private boolean hitboxPreviewSelected;
    private int activeHitboxPoint;

    /**
     * Appends a blank pattern and selects it. The id and number come from the list size plus one,
     * so a profile with two patterns yields "pattern_3". The range is at least 1.0 even when
     * patternDistance is zero or negative. The profile is also switched on.
     */
    private void addEmptyPattern() {
        ensurePatternList();
        MobProfileDocument.MobPattern pattern = new MobProfileDocument.MobPattern();
        int number = profile.patterns.size() + 1;
        pattern.id = "pattern_" + number;
        pattern.name = tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.default_name", Integer.toString(number));
        pattern.range = Math.max(1.0, profile.base.patternDistance);
        profile.patterns.add(pattern);
        activePattern = profile.patterns.size() - 1;
        profile.enabled = true;
    }

    /**
     * Builds on addEmptyPattern and then reads the new pattern back through selectedPattern. This
     * works because addEmptyPattern has just pointed activePattern at the appended entry.
     */
    private void addBasicAttackPattern() {
        addEmptyPattern();
        MobProfileDocument.MobPattern pattern = selectedPattern();
        if (pattern == null) return;
        pattern.name = tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.basic_name");
        pattern.range = Math.max(1.0, profile.base.patternDistance);
        pattern.durationTicks = 18;
        pattern.cooldownTicks = 20;
        ensureBasicAttackAction(pattern);
    }

    /**
     * Spell pattern timing comes from the draft. With windupTicks 20 the duration is 28 ticks, and
     * a very negative windup still gives at least 1 tick. The cooldown is copied without a lower
     * bound here, but ensureSpellAction floors it at 0 inside the cast action.
     */
    private void addSpellPattern() {
        addEmptyPattern();
        MobProfileDocument.MobPattern pattern = selectedPattern();
        if (pattern == null) return;
        pattern.name = tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.spell_name");
        pattern.range = Math.max(1.0, draft.range);
        pattern.durationTicks = Math.max(1, draft.windupTicks + 8);
        pattern.cooldownTicks = draft.cooldownTicks;
        pattern.tags.add("magic");
        pattern.tags.add("irons_spellbooks");
        ensureSpellAction(pattern);
    }

    /**
     * The copy is taken from the document returned by profile.copy(), at the same index as the
     * selected pattern. The bounds are checked again against that document's list. The copy is
     * inserted right after the original and becomes the selection, and its id goes through
     * uniquePatternId so it cannot collide.
     */
    private void duplicateSelectedPattern() {
        ensurePatternList();
        MobProfileDocument.MobPattern current = selectedPattern();
        if (current == null) return;
        MobProfileDocument copyDocument = profile.copy();
        if (copyDocument.patterns == null || activePattern < 0 || activePattern >= copyDocument.patterns.size()) return;
        MobProfileDocument.MobPattern copy = copyDocument.patterns.get(activePattern);
        copy.id = uniquePatternId(copy.id + "_copy");
        copy.name = copy.name + " " + tr("editor.lorvifen_battleworks.mob_profile_editor.default.copy_suffix");
        profile.patterns.add(activePattern + 1, copy);
        activePattern++;
    }

    /**
     * The index is clamped before removal so a stale selection cannot go out of range. After
     * removal the same index now points at the next pattern, or at the new last one. When the list
     * empties it becomes 0.
     */
    private void deleteSelectedPattern() {
        ensurePatternList();
        if (profile.patterns.isEmpty()) return;
        activePattern = clamp(activePattern, 0, profile.patterns.size() - 1);
        profile.patterns.remove(activePattern);
        activePattern = clamp(activePattern, 0, Math.max(0, profile.patterns.size() - 1));
    }

    /**
     * Other exclusive actions are stripped first. If a basic attack is already present nothing
     * more is added, so calling this again keeps the existing damage and range values. Otherwise a
     * face_target action followed by the attack goes into the pattern's first event.
     */
    private void ensureBasicAttackAction(MobProfileDocument.MobPattern pattern) {
        if (pattern == null) return;
        removeExclusiveActions(pattern, "drm:basic_attack");
        MobProfileDocument.MobAction existing = selectedBasicAttackAction(pattern);
        if (existing != null) {
            return;
        }
        MobProfileDocument.MobEvent event = ensurePrimaryEvent(pattern);
        event.actions.add(MobProfileDocument.MobAction.simple("drm:face_target"));
        MobProfileDocument.MobAction attack = MobProfileDocument.MobAction.simple("drm:basic_attack");
        attack.put("damage", Math.max(1.0, profile.base.attackDamage));
        attack.put("range", Math.max(1.0, pattern.range));
        attack.put("recoveryTicks", 10);
        attack.put("knockback", 0.0);
        event.actions.add(attack);
    }

    /**
     * Mirrors ensureBasicAttackAction for spells. Spell id, level, windup and animation flag come
     * from the draft, and cooldown and range come from the pattern. Adding a cast also sets the
     * profile-wide magic provider.
     */
    private void ensureSpellAction(MobProfileDocument.MobPattern pattern) {
        if (pattern == null) return;
        removeExclusiveActions(pattern, "irons_spellbooks:cast_spell");
        MobProfileDocument.MobAction existing = selectedSpellAction(pattern);
        if (existing != null) {
            return;
        }
        MobProfileDocument.MobEvent event = ensurePrimaryEvent(pattern);
        event.actions.add(MobProfileDocument.MobAction.simple("drm:face_target"));
        MobProfileDocument.MobAction cast = MobProfileDocument.MobAction.simple("irons_spellbooks:cast_spell");
        cast.put("spellId", draft.spellId);
        cast.put("level", draft.level);
        cast.put("windupTicks", draft.windupTicks);
        cast.put("cooldownTicks", Math.max(0, pattern.cooldownTicks));
        cast.put("range", Math.max(1.0, pattern.range));
        cast.put("showCastingAnimation", draft.showCastingAnimation);
        event.actions.add(cast);
        profile.combat.magicProvider = "irons_spellbooks";
    }

    /**
     * Hitbox attacks get their own timed event rather than the primary one. It fires halfway
     * through the pattern: 18 ticks gives tick 9, and 1 tick gives tick 1 because 0 is raised to
     * 1. A new hitbox definition is made for it each time, and that definition also becomes the
     * selected hitbox.
     */
    private void ensureHitboxAction(MobProfileDocument.MobPattern pattern) {
        if (pattern == null) return;
        removeExclusiveActions(pattern, "drm:hitbox_attack");
        MobProfileDocument.MobAction existing = selectedHitboxAction(pattern);
        if (existing != null) {
            return;
        }
        if (pattern.events == null) pattern.events = new ArrayList<>();
        int hitTick = Math.max(1, pattern.durationTicks / 2);
        MobProfileDocument.MobEvent event = new MobProfileDocument.MobEvent();
        event.id = uniquePatternEventId(pattern, "hitbox");
        event.timeTicks = hitTick;
        event.targetPolicy = "reuse_locked";
        event.actions.add(MobProfileDocument.MobAction.simple("drm:face_target"));
        MobProfileDocument.MobAction action = MobProfileDocument.MobAction.simple("drm:hitbox_attack");
        MobProfileDocument.HitboxDefinition hitbox = ensureDefaultHitboxForPattern(pattern);
        // Names the event after the hitbox when it has a non-blank name, otherwise after the event
        // id.
        event.label = hitbox != null && hitbox.name != null && !hitbox.name.isBlank() ? hitbox.name : event.id;
        action.put("hitboxId", hitbox.id);
        action.put("attackSubtype", "hitbox_animation");
        action.put("animationBehavior", "attack");
        action.put("timeTicks", hitTick);
        event.actions.add(action);
        pattern.events.add(event);
    }

    /**
     * Turns the pattern's hitbox attack into an area attack. The referenced hitbox is forced to a
     * sphere with radius at least 1.0 and a forward offset that is not negative. A hitbox with
     * radius 0.3 and offsetZ -2 ends up with radius 1.0 and offsetZ 0.0.
     */
    private void ensureAreaAttackAction(MobProfileDocument.MobPattern pattern) {
        ensureHitboxAction(pattern);
        MobProfileDocument.MobAction action = selectedHitboxAction(pattern);
        if (action == null) return;
        action.put("attackSubtype", "area");
        MobProfileDocument.HitboxDefinition hitbox = hitboxForAction(action);
        if (hitbox != null) {
            hitbox.shape = "sphere";
            hitbox.radius = Math.max(1.0, hitbox.radius);
            hitbox.offsetZ = Math.max(0.0, hitbox.offsetZ);
        }
    }

    private void ensureHitboxAnimationAction(MobProfileDocument.MobPattern pattern) {
        ensureHitboxAction(pattern);
        MobProfileDocument.MobAction action = selectedHitboxAction(pattern);
        if (action == null) return;
        action.put("attackSubtype", "hitbox_animation");
        // The default behavior is written only when both animationBehavior and animation are
        // blank, so an explicit animation chosen earlier survives switching the subtype back.
        if (actionString(action, "animationBehavior", "").isBlank() && actionString(action, "animation", "").isBlank()) {
            action.put("animationBehavior", "attack");
        }
    }

    /**
     * Reduces any stored subtype to one of two values. Surrounding spaces and case are ignored, so
     * " AREA " gives "area". Anything else, including a missing key, gives "hitbox_animation".
     */
    private String hitboxAttackSubtype(MobProfileDocument.MobAction action) {
        String subtype = actionString(action, "attackSubtype", "hitbox_animation").trim().toLowerCase(Locale.ROOT);
        return "area".equals(subtype) ? "area" : "hitbox_animation";
    }

    /**
     * Resolves which tab to show. "movement" and "passive" always pass through. "spell" passes
     * only when spells are available. "attack" passes only when a basic or hitbox action exists.
     * For example, a requested "spell" with spells unavailable and only a basic attack present
     * gives "attack". An unmatched request falls to "spell" only when the spell action is the
     * pattern's sole main action, and to "attack" in every other case.
     */
    private String activePatternActionCategory(MobProfileDocument.MobAction basicAction, MobProfileDocument.MobAction hitboxAction, MobProfileDocument.MobAction spellAction, boolean spellAvailable) {
        String clean = patternActionCategory == null ? "" : patternActionCategory.trim().toLowerCase(Locale.ROOT);
        if ("movement".equals(clean) || "passive".equals(clean)) {
            return clean;
        }
        if ("spell".equals(clean) && spellAvailable) {
            return "spell";
        }
        if ("attack".equals(clean) && (basicAction != null || hitboxAction != null)) {
            return "attack";
        }
        if (spellAction != null && spellAvailable && basicAction == null && hitboxAction == null) {
            return "spell";
        }
        return "attack";
    }

    /**
     * Picking the hitbox type goes through the animation variant, so choosing it from here always
     * resets the subtype to hitbox_animation. Unknown types change nothing.
     */
    private void setExclusiveAction(MobProfileDocument.MobPattern pattern, String type) {
        if ("drm:basic_attack".equals(type)) {
            ensureBasicAttackAction(pattern);
        } else if ("irons_spellbooks:cast_spell".equals(type)) {
            ensureSpellAction(pattern);
        } else if ("drm:hitbox_attack".equals(type)) {
            ensureHitboxAnimationAction(pattern);
        }
    }

    /**
     * Keeps exactly one main action kind when several are present, with priority hitbox, then
     * spell, then basic attack. A pattern with none is left untouched.
     */
    private void normalizeExclusiveActions(MobProfileDocument.MobPattern pattern) {
        if (pattern == null) return;
        String keep = null;
        if (selectedHitboxAction(pattern) != null) {
            keep = "drm:hitbox_attack";
        } else if (selectedSpellAction(pattern) != null) {
            keep = "irons_spellbooks:cast_spell";
        } else if (selectedBasicAttackAction(pattern) != null) {
            keep = "drm:basic_attack";
        }
        if (keep != null) {
            removeExclusiveActions(pattern, keep);
        }
    }

    /**
     * Scans every event and drops actions of the two exclusive types other than keepType.
     * Non-exclusive actions such as face_target are never removed, and null entries in the list
     * are kept.
     */
    private void removeExclusiveActions(MobProfileDocument.MobPattern pattern, String keepType) {
        if (pattern == null || pattern.events == null) return;
        for (MobProfileDocument.MobEvent event : pattern.events) {
            if (event == null || event.actions == null) continue;
            event.actions.removeIf(action -> action != null
                    && !keepType.equals(action.type)
                    && ("drm:basic_attack".equals(action.type) || "irons_spellbooks:cast_spell".equals(action.type) || "drm:hitbox_attack".equals(action.type)));
        }
    }

    private void removeActionType(MobProfileDocument.MobPattern pattern, String type) {
        if (pattern == null || pattern.events == null || type == null) return;
        for (MobProfileDocument.MobEvent event : pattern.events) {
            if (event == null || event.actions == null) continue;
            event.actions.removeIf(action -> action != null && type.equals(action.type));
        }
    }

    /**
     * Removes every action of one type across all patterns. It does nothing when the pattern list
     * or the type is null.
     */
    private void removeActionTypeFromAllPatterns(String type) {
        if (profile.patterns == null || type == null) return;
        for (MobProfileDocument.MobPattern pattern : profile.patterns) {
            removeActionType(pattern, type);
        }
    }

    /**
     * Returns the first event when it exists and is not null. When the list is empty or its first
     * entry is null, a new "main" event at tick 0 is appended to the end of the list.
     */
    private MobProfileDocument.MobEvent ensurePrimaryEvent(MobProfileDocument.MobPattern pattern) {
        if (pattern.events == null) pattern.events = new ArrayList<>();
        if (!pattern.events.isEmpty() && pattern.events.get(0) != null) {
            return pattern.events.get(0);
        }
        MobProfileDocument.MobEvent event = new MobProfileDocument.MobEvent();
        event.id = "main";
        event.label = "Main";
        event.timeTicks = 0;
        event.targetPolicy = "reuse_locked";
        pattern.events.add(event);
        return event;
    }

    /**
     * Adds a default Better Combat slash to the event holding the main action, so the animation
     * plays alongside the attack. Its duration is clamped to 1..1200 ticks: 18 stays 18, 0 becomes
     * 1 and 5000 becomes 1200.
     */
    private void ensureHumanoidAnimationAction(MobProfileDocument.MobPattern pattern) {
        if (pattern == null || selectedHumanoidAnimationAction(pattern) != null) return;
        MobProfileDocument.MobEvent event = primaryActionEvent(pattern);
        MobProfileDocument.MobAction animation = MobProfileDocument.MobAction.simple("bettercombat:play_animation");
        animation.put("animation", "bettercombat:one_handed_slash_horizontal_right");
        animation.put("durationTicks", Math.max(1, Math.min(1200, pattern.durationTicks)));
        animation.put("speedMultiplier", 1.0);
        animation.put("fadeTicks", 2);
        event.actions.add(animation);
    }

    /**
     * Does nothing if the pattern already has a combat mod action.
     */
    private void ensureCombatModAction(MobProfileDocument.MobPattern pattern) {
        if (pattern == null || selectedCombatModAction(pattern) != null) return;
        List<String> options = combatModActionOptions();
        // Picks the first option whose descriptor is registered and reports itself available. If
        // none qualifies it falls back to the first option, or to a fixed fireball id when the
        // option list is empty. Defaults are applied only when a descriptor exists for the chosen
        // type.
        String defaultType = options.stream()
                .filter(type -> {
                    MobActionDescriptor descriptor = MobActionRegistry.descriptor(type);
                    return descriptor != null && descriptor.isAvailable();
                })
                .findFirst()
                .orElse(options.isEmpty() ? "cataclysm:ignis_fireball" : options.get(0));
        MobProfileDocument.MobAction action = MobProfileDocument.MobAction.simple(defaultType);
        MobActionDescriptor descriptor = MobActionRegistry.descriptor(defaultType);
        if (descriptor != null) {
            descriptor.applyDefaults(action);
        }
        primaryActionEvent(pattern).actions.add(action);
    }

    private void removeCombatModActions(MobProfileDocument.MobPattern pattern) {
        for (String type : combatModActionOptions()) {
            removeActionType(pattern, type);
        }
    }

    /**
     * Finds the first event holding any of the three exclusive main actions, so extra actions land
     * in the same event as the attack. It falls back to the primary event when none is found.
     */
    private MobProfileDocument.MobEvent primaryActionEvent(MobProfileDocument.MobPattern pattern) {
        if (pattern != null && pattern.events != null) {
            for (MobProfileDocument.MobEvent event : pattern.events) {
                if (event == null || event.actions == null) continue;
                for (MobProfileDocument.MobAction action : event.actions) {
                    if (action != null && ("drm:basic_attack".equals(action.type)
                            || "drm:hitbox_attack".equals(action.type)
                            || "irons_spellbooks:cast_spell".equals(action.type))) {
                        return event;
                    }
                }
            }
        }
        return ensurePrimaryEvent(pattern);
    }

    /**
     * Tries the cleaned requested id first. On a clash it tries suffixes _2, _3 and so on, each
     * passed through cleanEditorId with a numbered fallback, until no event in the pattern uses
     * the candidate.
     */
    private String uniquePatternEventId(MobProfileDocument.MobPattern pattern, String requested) {
        String base = cleanEditorId(requested, "hitbox");
        String candidate = base;
        int suffix = 2;
        while (patternEventIdExists(pattern, candidate)) {
            candidate = cleanEditorId(base + "_" + suffix, "hitbox_" + suffix);
            suffix++;
        }
        return candidate;
    }

    private boolean patternEventIdExists(MobProfileDocument.MobPattern pattern, String id) {
        if (pattern == null || pattern.events == null || id == null) return false;
        for (MobProfileDocument.MobEvent event : pattern.events) {
            if (event != null && id.equals(event.id)) return true;
        }
        return false;
    }

    private void ensurePatternList() {
        if (profile.patterns == null) profile.patterns = new ArrayList<>();
    }

    /**
     * Guarantees at least one hitbox exists. deleteSelectedHitboxDefinition relies on this when it
     * refuses to remove the last one.
     */
    private void ensureHitboxList() {
        if (profile.hitboxes == null) profile.hitboxes = new ArrayList<>();
        if (profile.hitboxes.isEmpty()) createHitboxDefinition();
    }

    /**
     * Brings every dimension, angle and offset into editor ranges and cuts the point list to 12
     * entries. Sweep and polygon shapes get default points only when their list is empty. Every
     * other shape has its points cleared, because only those two use them.
     */
    private void normalizeHitboxDefinitionForEditor(MobProfileDocument.HitboxDefinition hitbox) {
        if (hitbox == null) return;
        hitbox.shape = cleanHitboxShape(hitbox.shape);
        hitbox.width = clamp(hitbox.width, 0.05, 64.0);
        hitbox.height = clamp(hitbox.height, 0.05, 64.0);
        hitbox.depth = clamp(hitbox.depth, 0.05, 64.0);
        hitbox.radius = clamp(hitbox.radius, 0.05, 32.0);
        hitbox.thickness = clamp(hitbox.thickness, 0.05, 16.0);
        hitbox.yaw = clamp(hitbox.yaw, -360.0, 360.0);
        hitbox.pitch = clamp(hitbox.pitch, -360.0, 360.0);
        hitbox.offsetX = clamp(hitbox.offsetX, -32.0, 32.0);
        hitbox.offsetY = clamp(hitbox.offsetY, -32.0, 32.0);
        hitbox.offsetZ = clamp(hitbox.offsetZ, -32.0, 32.0);
        hitbox.sweepSteps = clamp(hitbox.sweepSteps, 2, 12);
        if (hitbox.points != null) {
            while (hitbox.points.size() > 12) {
                hitbox.points.remove(hitbox.points.size() - 1);
            }
        }
        if ("sweep".equals(hitbox.shape)) {
            seedSweepPoints(hitbox, false);
        } else if ("polygon".equals(hitbox.shape)) {
            seedPolygonPoints(hitbox, false);
        } else if (hitbox.points != null) {
            hitbox.points.clear();
        }
    }

    /**
     * Places one point per sweep step along the arc, interpolating the horizontal and vertical
     * angles from start to end. x is sin(h)*planar and z is cos(h)*planar, so an angle of 0 faces
     * +Z. For example, with 3 steps, arcH from -90 to 90, arcV 0 and radius 2, t is 0, 0.5 and 1,
     * giving points (-2,0,0), (0,0,2) and (2,0,0).
     */
    private void seedSweepPoints(MobProfileDocument.HitboxDefinition hitbox, boolean overwrite) {
        if (hitbox == null) return;
        if (hitbox.points == null) hitbox.points = new ArrayList<>();
        if (!overwrite && !hitbox.points.isEmpty()) return;
        hitbox.points.clear();
        // The step count is written back so the stored value matches the number of generated
        // points.
        int steps = Math.max(2, Math.min(12, hitbox.sweepSteps));
        hitbox.sweepSteps = steps;
        double reach = clamp(hitbox.radius, 0.05, 32.0);
        for (int i = 0; i < steps; i++) {
            double t = steps == 1 ? 0.0 : (double) i / (double) (steps - 1);
            double hRad = Math.toRadians(lerp(hitbox.arcStartH, hitbox.arcEndH, t));
            double vRad = Math.toRadians(lerp(hitbox.arcStartV, hitbox.arcEndV, t));
            double planar = Math.cos(vRad) * reach;
            hitbox.points.add(new MobProfileDocument.Vec3Def(
                    clamp(Math.sin(hRad) * planar, -32.0, 32.0),
                    clamp(Math.sin(vRad) * reach, -32.0, 32.0),
                    clamp(Math.cos(hRad) * planar, -32.0, 32.0)
            ));
        }
        // Keeps the selected point inside the new list after reseeding.
        activeHitboxPoint = clamp(activeHitboxPoint, 0, Math.max(0, hitbox.points.size() - 1));
    }

    /**
     * An existing list is only trimmed to 12 points unless overwrite is set. Seeding produces a
     * flat diamond at the clamped radius in the order +Z, +X, -Z, -X.
     */
    private void seedPolygonPoints(MobProfileDocument.HitboxDefinition hitbox, boolean overwrite) {
        if (hitbox == null) return;
        if (hitbox.points == null) hitbox.points = new ArrayList<>();
        if (!overwrite && !hitbox.points.isEmpty()) {
            while (hitbox.points.size() > 12) {
                hitbox.points.remove(hitbox.points.size() - 1);
            }
            return;
        }
        hitbox.points.clear();
        double radius = clamp(hitbox.radius, 0.05, 32.0);
        hitbox.points.add(new MobProfileDocument.Vec3Def(0.0, 0.0, radius));
        hitbox.points.add(new MobProfileDocument.Vec3Def(radius, 0.0, 0.0));
        hitbox.points.add(new MobProfileDocument.Vec3Def(0.0, 0.0, -radius));
        hitbox.points.add(new MobProfileDocument.Vec3Def(-radius, 0.0, 0.0));
        activeHitboxPoint = clamp(activeHitboxPoint, 0, Math.max(0, hitbox.points.size() - 1));
    }

    /**
     * The number and default name come from the list size, and the id is made unique. The new
     * hitbox takes the profile's attack damage, with a floor of 1.0, and becomes the selection.
     */
    private MobProfileDocument.HitboxDefinition createHitboxDefinition() {
        if (profile.hitboxes == null) profile.hitboxes = new ArrayList<>();
        MobProfileDocument.HitboxDefinition hitbox = new MobProfileDocument.HitboxDefinition();
        int number = profile.hitboxes.size() + 1;
        hitbox.id = uniqueHitboxId("hitbox_" + number, null);
        hitbox.name = tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.default_name", Integer.toString(number));
        hitbox.attackDamage = Math.max(1.0, profile.base.attackDamage);
        profile.hitboxes.add(hitbox);
        activeHitbox = profile.hitboxes.size() - 1;
        hitboxPreviewSelected = false;
        return hitbox;
    }

    /**
     * Names the hitbox after its pattern: pattern "pattern_2" gives a base id of
     * "pattern_2_hitbox", made unique. A pattern with no name falls back to the numbered default
     * name.
     */
    private MobProfileDocument.HitboxDefinition ensureDefaultHitboxForPattern(MobProfileDocument.MobPattern pattern) {
        if (profile.hitboxes == null) profile.hitboxes = new ArrayList<>();
        MobProfileDocument.HitboxDefinition hitbox = new MobProfileDocument.HitboxDefinition();
        String base = pattern == null || pattern.id == null || pattern.id.isBlank() ? "hitbox" : pattern.id + "_hitbox";
        hitbox.id = uniqueHitboxId(base, null);
        hitbox.name = pattern == null || pattern.name == null || pattern.name.isBlank()
                ? tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.default_name", Integer.toString(profile.hitboxes.size() + 1))
                : pattern.name + " " + tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_hitbox");
        hitbox.attackDamage = Math.max(1.0, profile.base.attackDamage);
        profile.hitboxes.add(hitbox);
        activeHitbox = profile.hitboxes.size() - 1;
        hitboxPreviewSelected = false;
        return hitbox;
    }

    /**
     * The copy goes directly after the source and becomes the selection, with a unique "_copy" id
     * and a translated copy suffix on its name.
     */
    private void duplicateSelectedHitboxDefinition() {
        ensureHitboxList();
        MobProfileDocument.HitboxDefinition source = selectedHitboxDefinition();
        if (source == null) return;
        MobProfileDocument.HitboxDefinition copy = copyHitboxDefinition(source);
        copy.id = uniqueHitboxId(source.id + "_copy", null);
        copy.name = source.name + " " + tr("editor.lorvifen_battleworks.mob_profile_editor.default.copy_suffix");
        profile.hitboxes.add(activeHitbox + 1, copy);
        activeHitbox++;
        hitboxPreviewSelected = false;
    }

    /**
     * The last remaining hitbox cannot be deleted; a status message is shown instead.
     */
    private void deleteSelectedHitboxDefinition() {
        ensureHitboxList();
        if (profile.hitboxes.size() <= 1) {
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.delete_last_blocked"));
            return;
        }
        activeHitbox = clamp(activeHitbox, 0, profile.hitboxes.size() - 1);
        MobProfileDocument.HitboxDefinition removed = profile.hitboxes.remove(activeHitbox);
        // Takes the replacement from the index the removed hitbox held, or from the new last
        // entry. With three hitboxes and index 2 removed, the size drops to 2 and index 1 supplies
        // the replacement id. That id and the removed id then go to replaceHitboxReferences.
        String replacement = profile.hitboxes.get(clamp(activeHitbox, 0, profile.hitboxes.size() - 1)).id;
        replaceHitboxReferences(removed == null ? "" : removed.id, replacement);
        activeHitbox = clamp(activeHitbox, 0, profile.hitboxes.size() - 1);
        hitboxPreviewSelected = false;
    }

}
