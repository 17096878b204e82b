/*
 * Builds a tick-by-tick preview of a mob attack pattern: a timeline of markers for every event
 * action, plus the hitbox attacks firing on one tick with their resolved shape, center and whether
 * they touch a target box. evaluate clamps the tick, gets markers from markers, selects firing
 * events with firesAt, resolves each hitbox action through spec and tests overlap with
 * MobHitboxExecutor.intersectsAabb. A hitbox comes either from a named definition in the document,
 * found through the action's hitboxId parameter, or from the action's own parameters. The
 * parameter helpers read loosely typed values and fall back to defaults.
 */
package net.lorvifen.cnpcirons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MobCombatFrameEvaluator {
    private MobCombatFrameEvaluator() {}

    /**
     * The tick is clamped into 0..duration, so tick 50 on a 40-tick pattern is evaluated as tick
     * 40. A null document or pattern gives a frame with no hitboxes, and a null target is replaced
     * by the default target.
     */
    public static Frame evaluate(MobProfileDocument document, MobProfileDocument.MobPattern pattern, int tick, double eyeHeight, Target rawTarget) {
        // Flooring the duration at 1 keeps the clamp range from inverting, so a durationTicks of 0
        // or less becomes 1.
        int duration = Math.max(1, pattern == null ? 1 : pattern.durationTicks);
        int clampedTick = clamp(tick, 0, duration);
        Target target = rawTarget == null ? Target.defaultTarget() : rawTarget.sanitized();
        AABB bounds = target.bounds();
        List<Marker> markers = markers(pattern);
        List<HitboxFrame> hitboxes = new ArrayList<>();
        boolean hasHit = false;
        if (document != null && pattern != null && pattern.events != null) {
            for (int eventIndex = 0; eventIndex < pattern.events.size(); eventIndex++) {
                MobProfileDocument.MobEvent event = pattern.events.get(eventIndex);
                // firesAt uses the clamped tick, so only events firing exactly on it add hitboxes;
                // events that do not fire there still appear in the markers.
                if (event == null || !firesAt(event, clampedTick) || event.actions == null) continue;
                for (int actionIndex = 0; actionIndex < event.actions.size(); actionIndex++) {
                    MobProfileDocument.MobAction action = event.actions.get(actionIndex);
                    // Only hitbox attack actions produce hitbox frames. Other action types show up
                    // only as markers.
                    if (action == null || !"drm:hitbox_attack".equals(clean(action.type))) continue;
                    MobHitboxExecutor.HitboxSpec spec = spec(document, action);
                    if (spec == null) continue;
                    // The center is computed from origin coordinates and the eye height, with
                    // negative eye heights floored at 0, plus the spec offsets. It is therefore
                    // relative to the caster rather than placed in the world.
                    Vec3 center = MobHitboxTransform.center(0.0D, 0.0D, 0.0D, Math.max(0.0D, eyeHeight), 0.0D,
                            spec.offsetX, spec.offsetY, spec.offsetZ);
                    // An invisible target never counts as hit, but the hitbox is still listed so
                    // it can be drawn.
                    boolean hit = target.visible && MobHitboxExecutor.intersectsAabb(bounds, center, 0.0D, spec);
                    // anyHit becomes true as soon as any firing hitbox on this tick overlaps the
                    // target.
                    hasHit |= hit;
                    hitboxes.add(new HitboxFrame(eventIndex, actionIndex, clean(event.id), clean(event.label),
                            paramString(action, "hitboxId", ""), spec, center, hit));
                }
            }
        }
        return new Frame(clampedTick, duration, markers, Collections.unmodifiableList(hitboxes), target, bounds, hasHit);
    }

    /**
     * An explicit hitbox definition takes precedence, and action then supplies only its multiplier
     * and flags. Without a definition the action alone is resolved, which may still find a
     * definition through hitboxId. The method returns null only when no spec can be built, for
     * example when both hitbox and action are null.
     */
    public static PreviewHitbox preview(MobProfileDocument document, MobProfileDocument.HitboxDefinition hitbox,
                                        MobProfileDocument.MobAction action, double eyeHeight, Target rawTarget) {
        MobHitboxExecutor.HitboxSpec spec = hitbox == null ? spec(document, action) : spec(hitbox, action);
        if (spec == null) return null;
        Vec3 center = MobHitboxTransform.center(0.0D, 0.0D, 0.0D, Math.max(0.0D, eyeHeight), 0.0D,
                spec.offsetX, spec.offsetY, spec.offsetZ);
        Target target = rawTarget == null ? Target.defaultTarget() : rawTarget.sanitized();
        boolean hit = target.visible && MobHitboxExecutor.intersectsAabb(target.bounds(), center, 0.0D, spec);
        return new PreviewHitbox(spec, center, hit);
    }

    /**
     * Repeating events are expanded into one marker per action per repeat. For example, timeTicks
     * 10, repeatEveryTicks 5, repeatDurationTicks 12 and duration 40 give start 10 and end 22,
     * producing ticks 10, 15 and 20 with repeatIndex 0, 1 and 2. Ticks past the pattern end are
     * capped at the duration.
     */
    public static List<Marker> markers(MobProfileDocument.MobPattern pattern) {
        if (pattern == null || pattern.events == null || pattern.events.isEmpty()) return List.of();
        int duration = Math.max(1, pattern.durationTicks);
        List<Marker> markers = new ArrayList<>();
        for (int eventIndex = 0; eventIndex < pattern.events.size(); eventIndex++) {
            MobProfileDocument.MobEvent event = pattern.events.get(eventIndex);
            if (event == null) continue;
            int start = clamp(event.timeTicks, 0, duration);
            if (event.repeatEveryTicks > 0 && event.repeatDurationTicks > 0) {
                // The end is clamped between start and duration, so repeats that would run past
                // the pattern are dropped rather than drawn beyond it.
                int end = clamp(event.timeTicks + event.repeatDurationTicks, start, duration);
                int repeat = 0;
                for (int tick = start; tick <= end; tick += Math.max(1, event.repeatEveryTicks)) {
                    addActionMarkers(markers, event, eventIndex, tick, repeat++);
                }
            } else {
                addActionMarkers(markers, event, eventIndex, start, 0);
            }
        }
        return Collections.unmodifiableList(markers);
    }

    /**
     * Reports whether any event holds a hitbox attack action, whatever its timing, and skips null
     * events and actions.
     */
    public static boolean hasHitboxEvent(MobProfileDocument.MobPattern pattern) {
        if (pattern == null || pattern.events == null) return false;
        for (MobProfileDocument.MobEvent event : pattern.events) {
            if (event == null || event.actions == null) continue;
            for (MobProfileDocument.MobAction action : event.actions) {
                if (action != null && "drm:hitbox_attack".equals(clean(action.type))) return true;
            }
        }
        return false;
    }

    /**
     * An event with no actions still gets one EVENT marker with actionIndex -1, so it stays
     * visible on the timeline.
     */
    private static void addActionMarkers(List<Marker> markers, MobProfileDocument.MobEvent event, int eventIndex, int tick, int repeatIndex) {
        if (event.actions == null || event.actions.isEmpty()) {
            markers.add(new Marker(tick, eventIndex, -1, repeatIndex, clean(event.id), clean(event.label),
                    "drm:noop", MarkerKind.EVENT, ""));
            return;
        }
        for (int actionIndex = 0; actionIndex < event.actions.size(); actionIndex++) {
            MobProfileDocument.MobAction action = event.actions.get(actionIndex);
            // A null action slot is shown as a noop marker, which keeps the action indices aligned
            // with the list.
            String type = action == null ? "drm:noop" : clean(action.type);
            markers.add(new Marker(tick, eventIndex, actionIndex, repeatIndex, clean(event.id), clean(event.label),
                    type, kind(type), action == null ? "" : paramString(action, "hitboxId", "")));
        }
    }

    /**
     * The type must match exactly after trimming, and the comparison is case-sensitive. Any
     * unrecognised type is treated as a plain EVENT.
     */
    private static MarkerKind kind(String type) {
        if ("drm:hitbox_attack".equals(type)) return MarkerKind.HITBOX;
        if ("irons_spellbooks:cast_spell".equals(type)) return MarkerKind.SPELL;
        if ("drm:face_target".equals(type) || "drm:hold_position".equals(type)) return MarkerKind.MOVEMENT;
        return MarkerKind.EVENT;
    }

    /**
     * A negative start is floored to 0 but not capped at the pattern duration. With timeTicks 10,
     * repeatEveryTicks 5 and repeatDurationTicks 12, the event fires on 10, 15 and 20 but not on
     * 22, because 12 % 5 != 0.
     */
    private static boolean firesAt(MobProfileDocument.MobEvent event, int tick) {
        int start = Math.max(0, event.timeTicks);
        if (event.repeatEveryTicks > 0 && event.repeatDurationTicks > 0) {
            int end = start + event.repeatDurationTicks;
            return tick >= start && tick <= end && ((tick - start) % event.repeatEveryTicks) == 0;
        }
        return tick == start;
    }

    /**
     * A hitboxId that names a definition in the document wins outright. Otherwise the spec is
     * built from the action's parameters, with defaults such as a box shape, damage 4 and an
     * offset of 1 along Z.
     */
    public static MobHitboxExecutor.HitboxSpec spec(MobProfileDocument document, MobProfileDocument.MobAction action) {
        if (action == null) return null;
        MobProfileDocument.HitboxDefinition attached = document == null ? null : document.findHitbox(paramString(action, "hitboxId", ""));
        if (attached != null) return spec(attached, action);
        MobHitboxExecutor.HitboxSpec spec = new MobHitboxExecutor.HitboxSpec();
        spec.shapeType = cleanShape(paramString(action, "shapeType", "box"));
        spec.damage = paramDouble(action, "damage", 4.0D);
        // The fallbacks here are the field values a new HitboxSpec already holds, so a missing
        // parameter leaves them unchanged.
        spec.radius = paramDouble(action, "radius", spec.radius);
        spec.width = paramDouble(action, "width", spec.width);
        spec.height = paramDouble(action, "height", spec.height);
        spec.depth = paramDouble(action, "depth", spec.depth);
        // The default thickness depends on the radius just parsed, so the radius must be read
        // first. A radius of 2 gives 0.7, while a radius of 0.5 gives the 0.25 floor.
        spec.thickness = paramDouble(action, "thickness", Math.max(0.25D, spec.radius * 0.35D));
        spec.rotationYawDegrees = paramDouble(action, "rotationYaw", 0.0D);
        spec.rotationPitchDegrees = paramDouble(action, "rotationPitch", 0.0D);
        spec.offsetX = paramDouble(action, "offsetX", 0.0D);
        spec.offsetY = paramDouble(action, "offsetY", 0.0D);
        spec.offsetZ = paramDouble(action, "offsetZ", 1.0D);
        spec.timeTicks = paramInt(action, "debugDurationTicks", 12);
        // Sweep steps are clamped to the range 2..12, so a value of 1 becomes 2 and a value of 40
        // becomes 12.
        spec.steps = Math.max(2, Math.min(12, paramInt(action, "steps", 6)));
        spec.arcStartH = paramDouble(action, "arcStartH", 90.0D);
        spec.arcStartV = paramDouble(action, "arcStartV", 20.0D);
        spec.arcEndH = paramDouble(action, "arcEndH", -90.0D);
        spec.arcEndV = paramDouble(action, "arcEndV", -20.0D);
        spec.lockedOnly = paramBoolean(action, "lockedOnly", false);
        spec.points = points(action.params == null ? null : action.params.get("points"));
        // effectId falls back to the "effect" key, then to an empty string.
        spec.effectId = paramString(action, "effectId", paramString(action, "effect", ""));
        spec.effectAmplifier = paramInt(action, "effectAmplifier", 0);
        spec.effectDurationTicks = paramInt(action, "effectDurationTicks", 100);
        spec.effectShowParticles = paramBoolean(action, "effectShowParticles", true);
        spec.effectAmbient = paramBoolean(action, "effectAmbient", false);
        return spec;
    }

    /**
     * Geometry and effects come from the definition. The action contributes only damageMultiplier,
     * debugDurationTicks and lockedOnly, and a null action leaves them at their defaults. Damage
     * is attackDamage times the multiplier floored at 0: for example, 6 × 1.5 = 9, and a negative
     * multiplier gives 0.
     */
    public static MobHitboxExecutor.HitboxSpec spec(MobProfileDocument.HitboxDefinition hitbox, MobProfileDocument.MobAction action) {
        if (hitbox == null) return null;
        MobHitboxExecutor.HitboxSpec spec = new MobHitboxExecutor.HitboxSpec();
        spec.shapeType = cleanShape(hitbox.shape);
        spec.damage = Math.max(0.0D, hitbox.attackDamage * paramDouble(action, "damageMultiplier", 1.0D));
        spec.radius = hitbox.radius;
        spec.width = hitbox.width;
        spec.height = hitbox.height;
        spec.depth = hitbox.depth;
        spec.thickness = hitbox.thickness;
        spec.rotationYawDegrees = hitbox.yaw;
        spec.rotationPitchDegrees = hitbox.pitch;
        spec.offsetX = hitbox.offsetX;
        spec.offsetY = hitbox.offsetY;
        spec.offsetZ = hitbox.offsetZ;
        spec.timeTicks = paramInt(action, "debugDurationTicks", 12);
        spec.steps = Math.max(2, Math.min(12, hitbox.sweepSteps));
        spec.arcStartH = hitbox.arcStartH;
        spec.arcStartV = hitbox.arcStartV;
        spec.arcEndH = hitbox.arcEndH;
        spec.arcEndV = hitbox.arcEndV;
        spec.lockedOnly = paramBoolean(action, "lockedOnly", false);
        spec.points = definitionPoints(hitbox.points);
        spec.effectId = clean(hitbox.effectId);
        spec.effectAmplifier = hitbox.effectAmplifier;
        spec.effectDurationTicks = hitbox.effectDurationTicks;
        spec.effectShowParticles = hitbox.effectShowParticles;
        spec.effectAmbient = hitbox.effectAmbient;
        return spec;
    }

    /**
     * Null points are skipped and at most 12 points are kept. An empty or null list yields an
     * empty result.
     */
    private static List<MobHitboxExecutor.HitPoint> definitionPoints(List<MobProfileDocument.Vec3Def> value) {
        if (value == null || value.isEmpty()) return List.of();
        List<MobHitboxExecutor.HitPoint> points = new ArrayList<>();
        for (MobProfileDocument.Vec3Def point : value) {
            if (point == null || points.size() >= 12) continue;
            points.add(new MobHitboxExecutor.HitPoint(point.x, point.y, point.z));
        }
        return points;
    }

    /**
     * Each entry may be a map with x, y and z keys or a list of at least three values. Missing or
     * unparseable coordinates become 0, other entries are ignored, and the list stops at 12
     * points. A value that is not a list gives no points.
     */
    private static List<MobHitboxExecutor.HitPoint> points(Object value) {
        if (!(value instanceof List<?> source)) return List.of();
        List<MobHitboxExecutor.HitPoint> points = new ArrayList<>();
        for (Object raw : source) {
            if (points.size() >= 12) break;
            if (raw instanceof Map<?, ?> values) {
                points.add(new MobHitboxExecutor.HitPoint(objectDouble(values.get("x"), 0.0D),
                        objectDouble(values.get("y"), 0.0D), objectDouble(values.get("z"), 0.0D)));
            } else if (raw instanceof List<?> values && values.size() >= 3) {
                points.add(new MobHitboxExecutor.HitPoint(objectDouble(values.get(0), 0.0D),
                        objectDouble(values.get(1), 0.0D), objectDouble(values.get(2), 0.0D)));
            }
        }
        return points;
    }

    /**
     * Matching ignores case and surrounding spaces. Any unknown, null or empty shape becomes
     * "box".
     */
    private static String cleanShape(String value) {
        String shape = clean(value).toLowerCase(Locale.ROOT);
        return "capsule".equals(shape) || "sphere".equals(shape) || "cylinder".equals(shape)
                || "sweep".equals(shape) || "polygon".equals(shape) ? shape : "box";
    }

    /**
     * Any non-null value is stringified without trimming, so the number 3 becomes "3".
     */
    private static String paramString(MobProfileDocument.MobAction action, String key, String fallback) {
        Object value = action == null || action.params == null ? null : action.params.get(key);
        return value == null ? fallback : String.valueOf(value);
    }

    private static double paramDouble(MobProfileDocument.MobAction action, String key, double fallback) {
        Object value = action == null || action.params == null ? null : action.params.get(key);
        return objectDouble(value, fallback);
    }

    /**
     * The value is rounded to the nearest integer, so "2.5" gives 3 and 2.4 gives 2.
     */
    private static int paramInt(MobProfileDocument.MobAction action, String key, int fallback) {
        return (int) Math.round(paramDouble(action, key, fallback));
    }

    /**
     * Numbers count as true when their int value is non-zero, so 0.5 truncates to 0 and gives
     * false. Strings are matched against true/false ignoring case, or 1/0. Anything else returns
     * the fallback.
     */
    private static boolean paramBoolean(MobProfileDocument.MobAction action, String key, boolean fallback) {
        Object value = action == null || action.params == null ? null : action.params.get(key);
        if (value instanceof Boolean bool) return bool;
        if (value instanceof Number number) return number.intValue() != 0;
        if (value != null) {
            String text = String.valueOf(value).trim();
            if ("true".equalsIgnoreCase(text) || "1".equals(text)) return true;
            if ("false".equalsIgnoreCase(text) || "0".equals(text)) return false;
        }
        return fallback;
    }

    /**
     * Numbers are used directly. Other values are parsed from their trimmed string, and
     * unparseable text returns the fallback.
     */
    private static double objectDouble(Object value, double fallback) {
        if (value instanceof Number number) return number.doubleValue();
        if (value != null) {
            try {
                return Double.parseDouble(String.valueOf(value).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Assumes min <= max, which every caller here ensures by flooring the duration at 1 or passing
     * start as min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public enum MarkerKind { EVENT, MOVEMENT, HITBOX, SPELL }

    /**
     * actionIndex is -1 for an event without actions. repeatIndex counts repeats from 0.
     */
    public record Marker(int tick, int eventIndex, int actionIndex, int repeatIndex, String eventId,
                         String label, String actionType, MarkerKind kind, String hitboxId) {}

    /**
     * hitboxId is the raw parameter value and is empty for inline hitboxes.
     */
    public record HitboxFrame(int eventIndex, int actionIndex, String eventId, String eventLabel, String hitboxId,
                              MobHitboxExecutor.HitboxSpec spec, Vec3 center, boolean hit) {}

    public record PreviewHitbox(MobHitboxExecutor.HitboxSpec spec, Vec3 center, boolean hit) {}

    public record Frame(int tick, int durationTicks, List<Marker> markers, List<HitboxFrame> hitboxes,
                        Target target, AABB targetBounds, boolean anyHit) {}

    /**
     * x, y and z give the target's feet position. The box is centered on x and z and extends
     * height upward from y.
     */
    public record Target(boolean visible, double x, double y, double z, double width, double height) {
        /**
         * The default target is a visible 0.6 × 1.8 box standing 2 units along +Z from the origin.
         */
        public static Target defaultTarget() {
            return new Target(true, 0.0D, 0.0D, 2.0D, 0.6D, 1.8D);
        }

        /**
         * Non-finite coordinates and sizes fall back to the default target's values. Width and
         * height are floored at 0.05, so the box never collapses.
         */
        public Target sanitized() {
            return new Target(visible, finite(x, 0.0D), finite(y, 0.0D), finite(z, 2.0D),
                    Math.max(0.05D, finite(width, 0.6D)), Math.max(0.05D, finite(height, 1.8D)));
        }

        /**
         * The box is rebuilt from sanitized values, so even an unsanitized target yields valid
         * bounds. The default target gives (-0.3, 0, 1.7) to (0.3, 1.8, 2.3).
         */
        public AABB bounds() {
            Target safe = sanitizedWithoutRecursion();
            double half = safe.width * 0.5D;
            return new AABB(safe.x - half, safe.y, safe.z - half, safe.x + half, safe.y + safe.height, safe.z + half);
        }

        private Target sanitizedWithoutRecursion() {
            return new Target(visible, finite(x, 0.0D), finite(y, 0.0D), finite(z, 2.0D),
                    Math.max(0.05D, finite(width, 0.6D)), Math.max(0.05D, finite(height, 1.8D)));
        }

        private static double finite(double value, double fallback) {
            return Double.isFinite(value) ? value : fallback;
        }
    }
}
