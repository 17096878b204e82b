package net.lorvifen.cnpcirons.battleworks.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkMotion;
import net.lorvifen.cnpcirons.battleworks.BattleworkParticleEffect;
import net.lorvifen.cnpcirons.client.CombatPreviewStage;
import net.lorvifen.cnpcirons.client.MobCombatSceneCamera;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;

final class BattleworkScenePreview {
    final BattleworkSimulationAnimation animation = new BattleworkSimulationAnimation();
    final BattleworkSkillPreview skills = new BattleworkSkillPreview();
    final ParticleScenePreview lessonParticles = new ParticleScenePreview();
    private final BattleworkPreviewActor target = new BattleworkPreviewActor();
    private final BattleworkDocument targetDocument = BattleworkDocument.empty();
    private LivingEntity configuredTarget;
    private BattleworkMotion.Point initialTarget =
            new BattleworkMotion.Point(0, 0, -2.3);
    private final Map<String, ParticleScenePreview> particles = new HashMap<>();
    private String particleError = "";

    String particleError() { return particleError; }
    int particleInstances() { return particles.size(); }

    void clear() {
        animation.reset();
        skills.clear();
        lessonParticles.clear();
        target.clear();
        configuredTarget = null;
        particles.values().forEach(ParticleScenePreview::clear);
        particles.clear();
        particleError = "";
    }

    void document(BattleworkDocument document) {
        // A missing field, wrong JSON type or non-object value throws a RuntimeException and falls
        // back to the default point. The finite check on the sum catches NaN or infinity in any
        // coordinate.
        double x = 0, y = 0, z = -2.3;
        try {
            if (document.authoring != null
                    && document.authoring.has("previewTarget")) {
                JsonObject point = document.authoring
                        .getAsJsonObject("previewTarget");
                x = point.get("x").getAsDouble();
                y = point.get("y").getAsDouble();
                z = point.get("z").getAsDouble();
            }
        } catch (RuntimeException ignored) {
            x = 0; y = 0; z = -2.3;
        }
        if (!Double.isFinite(x + y + z)) {
            x = 0; y = 0; z = -2.3;
        }
        // x and z are clamped to [-32, 32] and y to [0, 32], e.g. (40, -5, 1) becomes (32, 0, 1).
        initialTarget = new BattleworkMotion.Point(Math.max(-32, Math.min(32, x)),
                Math.max(0, Math.min(32, y)), Math.max(-32, Math.min(32, z)));
        // The skill preview gets the same start point, so both previews place the target alike.
        skills.initialTarget(initialTarget);
    }

    BattleworkMotion.Point position(BattleworkDocument.Pattern pattern, double ticks) {
        return BattleworkSimulationMotion.frame(pattern, ticks, initialTarget).actor();
    }

    void addTarget(BattleworkDocument.Pattern pattern, double ticks,
                   List<CombatPreviewStage.Actor> draws, boolean movingCaster) {
        if (pattern == null) return;
        LivingEntity actor = target.resolve(-1, targetDocument);
        // configuredTarget keeps the last non-null actor that resolve returned.
        if (actor != configuredTarget && actor != null) configuredTarget = actor;
        BattleworkSimulationMotion.Frame frame = BattleworkSimulationMotion
                .frame(pattern, ticks, initialTarget);
        BattleworkMotion.Point point = frame.target();
        BattleworkMotion.Point origin = frame.actor();
        // Without a moving caster, the target is drawn relative to the caster's current position.
        // For example, a target at (0, 0, -2.3) with the caster at (0, 0, -1) is drawn at (0, 0,
        // -1.3).
        draws.add(new CombatPreviewStage.Actor(actor,
                point.x() - (movingCaster ? 0 : origin.x()),
                point.y() - (movingCaster ? 0 : origin.y()),
                point.z() - (movingCaster ? 0 : origin.z()), 0, false,
                ticks, 0));
    }

    void renderParticles(GuiGraphicsExtractor g, BattleworkEditorLayout.Rect bounds,
                         BattleworkDocument document,
                         BattleworkDocument.Pattern pattern, double tick,
                         float yaw, float pitch, double zoom, boolean movingCaster) {
        Set<String> alive = new HashSet<>();
        particleError = "";
        // The limit is 1 with no pattern, otherwise totalTicks + 1.
        int stateLimit = pattern == null ? 1 : pattern.totalTicks() + 1;
        for (var cue : BattleworkPreviewTimeline.active(pattern, tick,
                "lorvifen_battleworks:particle_shape", stateLimit)) {
            String id = cue.action().text("effectId", "");
            BattleworkParticleEffect effect = particleEffect(document,
                    cue.action());
            // A missing effect is reported only when the cue names no file or its file already
            // failed to load. A cue whose file has not failed is skipped silently; no preview is
            // made and the cue is not marked alive.
            if (effect == null) {
                String file = cue.action().text("particleFile", "");
                if (file.isBlank() || BattleworkPreviewParticleFiles.failed(file)) {
                    particleError = "lorvifen_battleworks.preview.particle_unavailable";
                }
                continue;
            }
            // Keying by cue and effect id keeps each cue's particle state across frames and
            // separates cues that share an effect.
            String key = cue.key() + ":" + id;
            ParticleScenePreview preview = particles.computeIfAbsent(key,
                    ignored -> new ParticleScenePreview());
            alive.add(key);
            // Each cue gets a fresh camera pose. With a moving caster, particles are anchored
            // where the caster was at the cue's start tick, not where it is now.
            PoseStack pose = new PoseStack();
            MobCombatSceneCamera.apply(pose, bounds.x(), bounds.y(),
                    bounds.width(), bounds.height(), yaw, pitch, zoom, 0, 0);
            if (movingCaster) {
                var origin = position(pattern, cue.start());
                pose.translate(origin.x(), origin.y(), origin.z());
            }
            preview.render(g, bounds, effect, cue.age(), yaw + 180,
                    -pitch, zoom, false, new Matrix4f(pose.last().pose()));
            if (!preview.error().isBlank()) {
                particleError = "lorvifen_battleworks.preview.particle_unavailable";
            }
        }
        // Previews whose keys were not seen in this pass are cleared and removed, so
        // particleInstances counts only live cues.
        Iterator<Map.Entry<String, ParticleScenePreview>> iterator =
                particles.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ParticleScenePreview> entry = iterator.next();
            if (!alive.contains(entry.getKey())) {
                entry.getValue().clear();
                iterator.remove();
            }
        }
        skills.renderParticles(g, bounds, pattern, tick, yaw, pitch, zoom,
                movingCaster);
    }

    /**
     * Precedence is particleFile, then effectId, then inline params. A file that fails to resolve
     * gives null, and an id with no matching document effect gives null. Otherwise a one-tick,
     * single-layer effect is built from the action's params as emission settings and then clamped.
     */
    static BattleworkParticleEffect particleEffect(BattleworkDocument document,
                                                   BattleworkDocument.Action action) {
        String file = action.text("particleFile", "");
        String id = action.text("effectId", "");
        if (!file.isBlank()) {
            try { return BattleworkPreviewParticleFiles.resolve(file); }
            catch (IllegalArgumentException unavailable) { return null; }
        }
        if (!id.isBlank()) {
            return document.particleEffects.stream()
                    .filter(effect -> effect.id.equals(id))
                    .findFirst().orElse(null);
        }
        BattleworkParticleEffect effect = new BattleworkParticleEffect();
        effect.durationTicks = 1;
        BattleworkParticleEffect.Layer layer = new BattleworkParticleEffect.Layer();
        layer.endTick = 0;
        layer.emission.params.clear();
        layer.emission.params.putAll(action.params);
        effect.layers.add(layer);
        effect.clamp();
        return effect;
    }

}
