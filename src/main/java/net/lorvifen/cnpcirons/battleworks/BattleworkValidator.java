/*
 * Checks a Battlework document and gathers every problem as an error or warning tagged with a
 * dotted path, instead of stopping at the first one. validate walks the document in a fixed order:
 * break projectiles, particle effects (collecting their IDs), particle references in pattern and
 * death timelines, hitboxes (collecting their IDs), patterns and their three stages, then combo
 * and phase links checked against the full set of pattern IDs. Hitboxes must be indexed before the
 * pattern loop because stage checks look up hitbox IDs. The DRM model provider is read once and
 * limits every animation provider check. The collected issues are returned wrapped in a
 * BattleworkValidation.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class BattleworkValidator {
    private BattleworkValidator() {
    }

    /**
     * Shared by break projectiles and spawn_projectile actions. The entity ID must be lowercase
     * namespace:path, so "minecraft:arrow" passes while "Arrow" or "arrow" fails. A missing mode
     * counts as legacy. The damage type is checked only in impact mode, and a blank value is
     * allowed.
     */
    private static void validateProjectile(BattleworkDocument.Action action, String actionPath,
                                           List<BattleworkValidation.Issue> issues) {
        String id = action.text("entityId", "");
        if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
            issues.add(error(actionPath + ".params.entityId", "Projectile requires a namespace:path entity ID."));
        String mode = action.text("projectileImpactMode", "legacy");
        if (!Set.of("legacy", "impact", "native").contains(mode))
            issues.add(error(actionPath + ".params.projectileImpactMode", "Unknown projectile collision mode."));
        if ("impact".equals(mode)) {
            String type = action.text("impactDamageType", "");
            if (!type.isBlank() && !type.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
                issues.add(error(actionPath + ".params.impactDamageType", "Damage type requires a namespace:path ID."));
        }
    }

    /**
     * An invalid document never causes a throw; a null document gives a single error at path "$"
     * and nothing else is checked.
     */
    static BattleworkValidation validate(BattleworkDocument document) {
        List<BattleworkValidation.Issue> issues = new ArrayList<>();
        if (document == null) {
            issues.add(error("$", "Battlework document is missing."));
            return new BattleworkValidation(issues);
        }
        // Null when the document has no model object or its provider can't be read; every provider
        // compatibility check is then skipped.
        String modelProvider = drmModelProvider(document);

        for (int i = 0; i < document.combat.hitRegions.size(); i++) {
            BattleworkDocument.HitRegion region = document.combat.hitRegions.get(i);
            if (region.breakProjectile == null) continue;
            String path = "combat.hitRegions[" + i + "].breakProjectile";
            // Both conditions share one error. The projectile's own parameters are checked only
            // when both hold, so a valid projectile with breakDamage 0 produces just this error.
            if (region.breakDamage <= 0.0 || !"lorvifen_battleworks:spawn_projectile".equals(region.breakProjectile.type))
                issues.add(error(path, "A break projectile requires positive break damage and a Spawn Projectile action."));
            else validateProjectile(region.breakProjectile, path, issues);
        }
        // patternIds is filled in the pattern loop and hitboxIds in the hitbox loop, so each set
        // is complete only after its loop ends.
        Set<String> patternIds = new HashSet<>();
        Set<String> hitboxIds = new HashSet<>();
        Set<String> particleIds = new HashSet<>();
        for (int i = 0; i < document.particleEffects.size(); i++) {
            BattleworkParticleEffect effect = document.particleEffects.get(i);
            particleIds.add(effect.id);
            if (effect.layers.isEmpty())
                issues.add(warning("particleEffects[" + i + "]", "Particle effect has no layers."));
            for (int j = 0; j < effect.layers.size(); j++) {
                BattleworkParticleEffect.Layer layer = effect.layers.get(j);
                // A missing particleId reads as empty and fails the pattern, so every layer needs
                // one; a missing shape counts as point and passes.
                if (!layer.emission.text("particleId", "").matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
                    issues.add(error("particleEffects[" + i + "].layers[" + j + "]", "Particle layer requires a namespace:path ID."));
                if (!List.of("point", "line", "ring", "arc", "sector", "pillar")
                        .contains(layer.emission.text("shape", "point")))
                    issues.add(error("particleEffects[" + i + "].layers[" + j + "]", "Unknown particle shape."));
            }
        }
        // Covers all three stages of every pattern, disabled ones included, plus death events.
        // particleIds is already complete here because every effect was gathered above.
        for (BattleworkDocument.Pattern pattern : document.patterns)
            for (BattleworkDocument.Stage stage : Arrays.asList(pattern.windup, pattern.action, pattern.recovery))
                if (stage != null)
                    validateTimelineReferences(stage.events, particleIds, "patterns." + pattern.id, issues);
        validateTimelineReferences(document.death.events, particleIds, "death", issues);
        for (int index = 0; index < document.hitboxes.size(); index++) {
            BattleworkDocument.Hitbox hitbox = document.hitboxes.get(index);
            String path = "hitboxes[" + index + "]";
            // Set.add returns false only for a repeat, so the first occurrence of an ID passes and
            // each later copy is reported.
            if (!hitboxIds.add(hitbox.id)) issues.add(error(path + ".id", "Duplicate hitbox id: " + hitbox.id));
            // Only this exact value is rejected as a shape; any other string passes this check.
            if ("lorvifen_battleworks:hitbox".equals(hitbox.shape))
                issues.add(error(path + ".shape", "Invalid hitbox shape."));
            // Zero or negative damage is only a warning, so the document can still be accepted.
            if (hitbox.damage <= 0.0) issues.add(warning(path + ".damage", "Hitbox has no damage."));
        }

        for (int index = 0; index < document.patterns.size(); index++) {
            BattleworkDocument.Pattern pattern = document.patterns.get(index);
            String path = "patterns[" + index + "]";
            if (!patternIds.add(pattern.id)) issues.add(error(path + ".id", "Duplicate pattern id: " + pattern.id));
            if (!BattleworkDocument.PatternTrigger.TYPES.contains(pattern.trigger.type))
                issues.add(error(path + ".trigger.type", "Unknown pattern trigger: " + pattern.trigger.type));
            if (pattern.trigger.passive() && !pattern.combos.isEmpty())
                issues.add(error(path + ".combos", "Passive patterns cannot start manager combo chains."));
            // Disabled patterns may have zero duration; only enabled ones must run for at least
            // one tick.
            if (pattern.enabled && !Arrays.asList(pattern.windup, pattern.action, pattern.recovery).contains(null)
                    && pattern.totalTicks() <= 0)
                issues.add(error(path, "Enabled pattern has no duration."));
            validateStage(pattern.windup, path + ".windup", hitboxIds, modelProvider, issues);
            validateStage(pattern.action, path + ".action", hitboxIds, modelProvider, issues);
            validateStage(pattern.recovery, path + ".recovery", hitboxIds, modelProvider, issues);
        }

        // Analyze combo references after all patterns have been indexed. A chain may point to a
        // timeline declared later in the document, so path validation cannot be interleaved with
        // construction of the identity set.
        for (int index = 0; index < document.patterns.size(); index++) {
            BattleworkDocument.Pattern pattern = document.patterns.get(index);
            for (int comboIndex = 0; comboIndex < pattern.combos.size(); comboIndex++) {
                BattleworkDocument.Combo combo = pattern.combos.get(comboIndex);
                // A link to an existing passive pattern gets the passive error, and a non-blank ID
                // missing from patternIds gets the unknown error. A blank ID passes both checks.
                // For example, a combo to "slam" with no pattern "slam" reports "Unknown combo
                // pattern: slam".
                BattleworkDocument.Pattern linked = document.findPattern(combo.patternId);
                if (linked != null && linked.trigger.passive())
                    issues.add(error("patterns[" + index + "].combos[" + comboIndex + "]",
                            "Combos cannot bypass a passive trigger."));
                if (!combo.patternId.isBlank() && !patternIds.contains(combo.patternId))
                    issues.add(error("patterns[" + index + "].combos[" + comboIndex + "].patternId",
                            "Unknown combo pattern: " + combo.patternId));
            }
        }
        for (int index = 0; index < document.phases.size(); index++) {
            BattleworkDocument.Phase phase = document.phases.get(index);
            // Phase transitions follow the same two rules as combos: no passive target, and no
            // non-blank ID that names no pattern.
            BattleworkDocument.Pattern transition = document.findPattern(phase.transitionPatternId);
            if (transition != null && transition.trigger.passive())
                issues.add(error("phases[" + index + "].transitionPatternId",
                        "Phase transitions cannot bypass a passive trigger."));
            if (!phase.transitionPatternId.isBlank() && !patternIds.contains(phase.transitionPatternId))
                issues.add(error("phases[" + index + "].transitionPatternId",
                        "Unknown phase transition pattern: " + phase.transitionPatternId));
        }
        // Only a warning, and raised only when the document itself is enabled.
        if (document.enabled && document.patterns.stream().noneMatch(pattern -> pattern.enabled))
            issues.add(warning("patterns", "Enabled Battlework has no enabled patterns."));
        return new BattleworkValidation(issues);
    }

    /**
     * Looks only at particle_shape actions. When a particle file is given it is checked through
     * ParticleFiles.reference, whose IllegalArgumentException message becomes the issue, and
     * effectId is then ignored. Without a file, a non-blank effectId must name an effect gathered
     * in the particle loop.
     */
    private static void validateTimelineReferences(List<BattleworkDocument.TimelineEvent> events,
                                                   Set<String> ids, String path,
                                                   List<BattleworkValidation.Issue> issues) {
        for (BattleworkDocument.TimelineEvent event : events)
            for (BattleworkDocument.Action action : event.actions) {
                String id = action.text("effectId", "");
                String file = action.text("particleFile", "");
                if ("lorvifen_battleworks:particle_shape".equals(action.type) && !file.isBlank()) {
                    try {
                        ParticleFiles.reference(file);
                    } catch (IllegalArgumentException e) {
                        issues.add(error(path, e.getMessage()));
                    }
                }
                if ("lorvifen_battleworks:particle_shape".equals(action.type) && file.isBlank() && !id.isBlank()
                        && !ids.contains(id))
                    issues.add(error(path + ".events." + event.id, "Unknown particle effect: " + id));
            }
    }

    /**
     * A null stage yields one error and skips all later checks for that stage.
     */
    private static void validateStage(BattleworkDocument.Stage stage, String path, Set<String> hitboxIds,
                                      String modelProvider,
                                      List<BattleworkValidation.Issue> issues) {
        if (stage == null) {
            issues.add(error(path, "Stage is missing."));
            return;
        }
        // The telegraph hitbox is checked only when the telegraph is linked and names a hitbox; a
        // blank ID is accepted.
        if (stage.telegraph.linkHitbox && !stage.telegraph.hitboxId.isBlank()
                && !hitboxIds.contains(stage.telegraph.hitboxId))
            issues.add(error(path + ".telegraph.hitboxId", "Unknown warning hitbox: " + stage.telegraph.hitboxId));
        BattleworkDocument.Animation animation = stage.animation;
        boolean hasHitbox = BattleworkAnimationPolicy.hasHitbox(stage);
        // An animation counts as explicitly disabled only when it was chosen on purpose and its
        // provider is "none". A hitbox stage then needs no mapping, but a hitbox stage with no
        // animation set still gets the error.
        boolean explicitlyDisabled = animation != null && animation.explicitSelection
                && "none".equals(animation.provider);
        if (hasHitbox && !explicitlyDisabled && !BattleworkAnimationPolicy.isConfigured(animation))
            issues.add(error(path + ".animation", "A hitbox stage requires an animation mapping."));
        // Runs only when an animation is configured and the model provider is known.
        if (BattleworkAnimationPolicy.isConfigured(animation) && modelProvider != null
                && !BattleworkAnimationPolicy.compatibleWithModel(animation.provider, modelProvider))
            issues.add(error(path + ".animation.provider", "Animation provider " + animation.provider
                    + " cannot drive DRM model provider " + modelProvider + "."));
        for (int eventIndex = 0; eventIndex < stage.events.size(); eventIndex++) {
            BattleworkDocument.TimelineEvent event = stage.events.get(eventIndex);
            String eventPath = path + ".events[" + eventIndex + "]";
            // An event at exactly stage.ticks is allowed; only later ticks are reported.
            if (event.at > stage.ticks)
                issues.add(error(eventPath + ".at", "Event is outside the stage duration."));
            if (event.actions.isEmpty())
                issues.add(warning(eventPath + ".actions", "Timeline event has no actions."));
            for (int actionIndex = 0; actionIndex < event.actions.size(); actionIndex++) {
                BattleworkDocument.Action action = event.actions.get(actionIndex);
                String actionPath = eventPath + ".actions[" + actionIndex + "]";
                // A missing soundId falls back to a valid default, so only an explicitly malformed
                // ID fails.
                if ("lorvifen_battleworks:sound".equals(action.type)
                        && !action.text("soundId", "minecraft:block.note_block.pling")
                        .matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
                    issues.add(error(actionPath + ".params.soundId", "Sound requires a namespace:path ID."));
                if ("lorvifen_battleworks:command".equals(action.type)
                        && action.text("command", "").isBlank())
                    issues.add(warning(actionPath + ".params.command", "Command action is empty."));
                if ("lorvifen_battleworks:title".equals(action.type)
                        && action.text("title", "").isBlank())
                    issues.add(warning(actionPath + ".params.title", "Title text is empty."));
                if ("lorvifen_battleworks:hitbox".equals(action.type)
                        || "lorvifen_battleworks:hitbox_at_position".equals(action.type)) {
                    String hitboxId = action.text("hitboxId", "");
                    // A blank hitboxId is reported through the same "Unknown hitbox" message, with
                    // an empty name.
                    if (hitboxId.isBlank() || !hitboxIds.contains(hitboxId))
                        issues.add(error(actionPath + ".params.hitboxId", "Unknown hitbox: " + hitboxId));
                }
                if ("lorvifen_battleworks:skill".equals(action.type)) {
                    if (action.text("skillId", "").isBlank())
                        issues.add(error(actionPath + ".params.skillId", "Skill action requires a skill id."));
                }
                if ("lorvifen_battleworks:spawn_projectile".equals(action.type))
                    validateProjectile(action, actionPath, issues);
                // A summon needs both a template source and a reference that passes the template
                // reference check.
                if ("lorvifen_battleworks:summon_clone".equals(action.type) && (!BattleworkSummonSource.template(action)
                        || !BattleworkSummonSource.validReference(BattleworkSummonSource.reference(action))))
                    issues.add(error(actionPath + ".params.template",
                            "Summon requires an NPC template reference: provider:id/template_id."));
                // The direct particleId is required only when the action names neither a particle
                // file nor an effect.
                if ("lorvifen_battleworks:particle_shape".equals(action.type)
                        && action.text("particleFile", "").isBlank()
                        && action.text("effectId", "").isBlank()
                        && !action.text("particleId", "").matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
                    issues.add(error(actionPath + ".params.particleId", "Particle action requires a namespace:path ID."));
                // These four position actions all need a saved position ID to act on.
                if (Set.of("lorvifen_battleworks:save_position", "lorvifen_battleworks:clear_position",
                        "lorvifen_battleworks:move_to_position", "lorvifen_battleworks:hitbox_at_position")
                        .contains(action.type)
                        && action.text("positionId", "").isBlank())
                    issues.add(error(actionPath + ".params.positionId", "Position action requires a saved position ID."));
                // Checks the skill's cast motion separately from the stage animation, against the
                // same model provider.
                if ("lorvifen_battleworks:skill".equals(action.type)) {
                    BattleworkDocument.Animation cast = BattleworkCastAnimation.read(action);
                    if (BattleworkAnimationPolicy.isConfigured(cast) && modelProvider != null
                            && !BattleworkAnimationPolicy.compatibleWithModel(cast.provider, modelProvider))
                        issues.add(error(actionPath + ".params.castAnimation",
                                "Cast motion cannot drive this NPC model provider."));
                    // Any value other than exactly 1.0 warns; a missing value counts as 1.0 and
                    // passes.
                    if (action.decimal("damageMultiplier", 1.0) != 1.0)
                        issues.add(warning(actionPath + ".params.damageMultiplier",
                                "Skill damage multipliers are unsupported. Use skill level or provider damage options."));
                    // Fallback options are parsed only for fallback skill IDs, and a parse
                    // failure's message becomes the issue text.
                    if (BattleworkSkillActions.FALLBACK_IDS.contains(action.text("skillId", "")))
                        try {
                            BattleworkSkillActions.fallbackOptions(action.params.get("options"));
                        } catch (IllegalArgumentException error) {
                            issues.add(error(actionPath + ".params.options", error.getMessage()));
                        }
                }
                if ("lorvifen_battleworks:animation".equals(action.type)) {
                    String provider = BattleworkAnimationPolicy.normalizeProvider(
                            action.text("provider", "drm_behavior"));
                    // The animation ID comes from "animation" and falls back to "behavior" when
                    // that key is absent.
                    String animationId = action.text("animation", action.text("behavior", ""));
                    // The else-if chain reports at most one provider-related problem per animation
                    // action.
                    if ("none".equals(provider))
                        issues.add(error(actionPath + ".params.provider",
                                "Animation action requires a supported provider."));
                    else if (BattleworkAnimationPolicy.requiresAnimationId(provider) && animationId.isBlank())
                        issues.add(error(actionPath + ".params.animation", "Animation action requires an animation id."));
                    else if (modelProvider != null && !BattleworkAnimationPolicy.compatibleWithModel(provider, modelProvider))
                        issues.add(error(actionPath + ".params.provider", "Animation action provider " + provider
                                + " cannot drive DRM model provider " + modelProvider + "."));
                }
            }
        }
    }

    /**
     * Returns null when the model or its provider key is absent, and also when reading the
     * provider throws a runtime exception, such as for a value that isn't a string.
     */
    private static String drmModelProvider(BattleworkDocument document) {
        if (document == null || document.drmNpcModel == null) return null;
        try {
            return document.drmNpcModel.has("provider")
                    ? document.drmNpcModel.get("provider").getAsString()
                    : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Both helpers only set the severity; the path and message are passed through unchanged.
     */
    private static BattleworkValidation.Issue error(String path, String message) {
        return new BattleworkValidation.Issue(BattleworkValidation.Severity.ERROR, path, message);
    }

    private static BattleworkValidation.Issue warning(String path, String message) {
        return new BattleworkValidation.Issue(BattleworkValidation.Severity.WARNING, path, message);
    }
}
