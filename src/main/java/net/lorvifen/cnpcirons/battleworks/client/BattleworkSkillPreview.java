/*
 * Builds the editor preview of skill actions in a battlework pattern. For each skill cue active at
 * the preview tick, it resolves a skill id and its visual. draw places cached entities as stage
 * actors, and renderParticles drives per-shot particle trails and draws remaining-tick icons. draw
 * must run before renderParticles each frame, because it resets the error state and refills the
 * states map that the icon row reads. Entities are cached in effects under shot keys for draw and
 * under "trail:" keys for particles, each pass prunes only its own kind, and a level change wipes
 * every cache.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkMotion;
import net.lorvifen.cnpcirons.battleworks.BattleworkParticleEffect;
import net.lorvifen.cnpcirons.battleworks.BattleworkSkillActions;
import net.lorvifen.cnpcirons.client.CombatPreviewStage;
import net.lorvifen.cnpcirons.client.MobCombatSceneCamera;
import net.lorvifen.cnpcirons.client.NativeChargePreview;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.fabricmc.loader.api.FabricLoader;

import org.joml.Matrix4f;

final class BattleworkSkillPreview {
	/**
	 * Pairs a cached entity with the skill id it was built for, so a key reused by a different
	 * skill gets a new entity.
	 */
	private record Entry(String id, Entity entity) {}
	private final Map<String, Entry> effects = new HashMap<>();
	private final Map<String, ParticleScenePreview> trails = new HashMap<>();
	/**
	 * Inference results per skill id, empty ones included, so a failed inference is not retried
	 * until clear.
	 */
	private final Map<String, Optional<BattleworkSkillVisuals.Visual>> inferred = new HashMap<>();
	private final Set<String> errorSkills = new LinkedHashSet<>();
	/**
	 * Translation key to the skill ids that failed with it; insertion order sets the order of
	 * errorDetail.
	 */
	private final Map<String, Set<String>> failures = new LinkedHashMap<>();
	private Object level;
	private String error = "";
	/**
	 * Log lines already written, so a failure repeating every frame is logged once.
	 */
	private final Set<String> reported = new HashSet<>();
	private int visibleCount;
	/**
	 * Skill id to ticks left for stateful visuals, filled by draw and shown as icons by
	 * renderParticles.
	 */
	private final Map<String, Integer> states = new LinkedHashMap<>();
	int stateCount() { return states.size(); }
	/**
	 * Target position handed to the motion simulation when computing actor and target frames.
	 */
	private BattleworkMotion.Point initialTarget = new BattleworkMotion.Point(0, 0, -2.3D);
	private Entity caster;
	/**
	 * Clears the charge mark on the previous caster before switching, so an old entity does not
	 * keep showing a charge.
	 */
	void caster(Entity value) {
		if (caster != value) NativeChargePreview.mark(caster, -1);
		caster = value;
	}
	void initialTarget(BattleworkMotion.Point value) { initialTarget = value; }
	static EntityType<?> type(String id) { return EntityType.byString(id).orElse(null); }
	/**
	 * A registered visual is enough when it needs no entity or its entity type resolves. Otherwise
	 * the skill id itself must name an entity type from which a visual can be inferred in the
	 * current level. Any runtime or linkage failure counts as unavailable.
	 */
	static boolean available(String id) {
		try {
			if (!BattleworkSkillActions.available(id)) return false;
			var visual = BattleworkSkillVisuals.registered(id);
			if (visual != null) return visual.entity().isEmpty() ||
				type(visual.entity()) != null;
			var type = type(id);
			var level = Minecraft.getInstance().level;
			if (type == null || level == null) return false;
			var entity = type.create(level, EntitySpawnReason.COMMAND);
			return entity != null && BattleworkNativeSkillVisual.infer(id,
				entity) != null;
		} catch (RuntimeException | LinkageError availabilityFailure) {
			return false;
		}
	}
	/**
	 * Registered visuals win over inferred ones; null means the skill has no previewable visual.
	 */
	private BattleworkSkillVisuals.Visual visual(String id) {
		var registered = BattleworkSkillVisuals.registered(id);
		if (registered != null) return registered;
		return inferred.computeIfAbsent(id, key -> {
			try {
				var type = type(key);
				var entity = type == null ? null :
					type.create(Minecraft.getInstance().level, EntitySpawnReason.COMMAND);
				return Optional.ofNullable(entity == null ? null :
					BattleworkNativeSkillVisual.infer(key, entity));
			} catch (RuntimeException | LinkageError inferenceFailure) {
				return Optional.empty();
			}
		}).orElse(null);
	}
	/**
	 * Prefers the first candidate id available for this action, falls back to the first candidate,
	 * and gives an empty id when there are none.
	 */
	private String selected(BattleworkDocument.Action action) {
		var ids = BattleworkSkillActions.skillIds(action, 1);
		return ids.stream().filter(id -> BattleworkSkillActions.available(action,
			id)).findFirst().orElse(ids.isEmpty() ? "" : ids.get(0));
	}
	/**
	 * Sets the shared diagnostics message and files the skill under the given key; draw resets
	 * these fields each frame.
	 */
	private void failure(String key, String id) {
		error = "lorvifen_battleworks.preview.skill_diagnostics";
		errorSkills.add(id);
		failures.computeIfAbsent(key, ignored -> new LinkedHashSet<>()).add(id);
	}
	private void failure(String id, Throwable failure) {
		failure("lorvifen_battleworks.preview.skill_render_failed", id);
		// Unwraps one level of cause, so a reflective call reports the exception thrown inside the
		// target rather than its wrapper.
		var cause = failure.getCause() == null ? failure : failure.getCause();
		var detail = id + ": " + cause.getClass().getSimpleName() + ": " + cause.getMessage();
		if (reported.add(detail)) CnpcIronsSpellBridgeMod.log("[SKILL-PREVIEW] " + detail);
	}
	/**
	 * Drops every cache and diagnostic and forgets the level, so the next world check treats the
	 * current level as new.
	 */
	void clear() {
		NativeChargePreview.mark(caster, -1);
		states.clear(); effects.clear(); trails.values().forEach(ParticleScenePreview::clear); trails.clear();
		inferred.clear();
		errorSkills.clear(); failures.clear(); reported.clear(); level = null; error = "";
		visibleCount = 0;
	}
	String error() { return error; }
	/**
	 * Renders each failure key as a translated message with the comma-joined skill ids as its
	 * argument, such as "a:x, a:y", and joins the messages with spaces.
	 */
	String errorDetail() {
		return failures.entrySet().stream().map(entry -> I18n.get(entry.getKey(),
			String.join(", ", entry.getValue()))).collect(Collectors.joining(" "));
	}
	private String unavailableKey(String id) {
		// An id whose namespace before the colon is not a loaded mod gets the missing-mod key; ids
		// without a namespace or from loaded mods get the generic unavailable key.
		var separator = id.indexOf(':');
		return separator > 0 && !FabricLoader.getInstance().isModLoaded(id.substring(0, separator)) ?
			"lorvifen_battleworks.preview.skill_mod_missing" :
			"lorvifen_battleworks.preview.skill_unavailable";
	}
	int visibleCount() { return visibleCount; }
	/**
	 * Cached entities belong to the level they were created in, so switching levels clears
	 * everything.
	 */
	private void world() {
		var current = Minecraft.getInstance().level;
		if (level != current) {
			clear();
			level = current;
		}
	}
	private Entity entity(String key, String id, BattleworkSkillVisuals.Visual visual,
			BattleworkDocument.Action action) throws ReflectiveOperationException {
		var entry = effects.get(key);
		// Reuses the cached entity only while the key still maps to the same skill; prepare runs
		// once, at creation.
		if (entry == null || !entry.id().equals(id)) {
			var type = type(visual.entity());
			// Fang visuals use the dedicated preview fang entity instead of the visual's entity
			// type.
			var entity = visual.state() == BattleworkSkillVisuals.State.FANG ?
				new BattleworkPreviewFangs(Minecraft.getInstance().level) :
				type == null ? null : type.create(Minecraft.getInstance().level, EntitySpawnReason.COMMAND);
			if (entity == null) throw new IllegalStateException("Native effect entity unavailable: " + visual.entity());
			BattleworkNativeSkillVisual.prepare(entity, visual, action, key);
			entry = new Entry(id, entity);
			effects.put(key, entry);
		}
		return entry.entity();
	}
	private record Frame(double x, double y, double z, double dx, double dy, double dz, float yaw) {}
	/**
	 * Computes where one shot of a cue sits at a given age and which way it travels, relative to
	 * the current actor unless the caster moves in the scene.
	 */
	private Frame frame(BattleworkDocument.Pattern pattern, BattleworkPreviewTimeline.Cue cue,
			BattleworkSkillVisuals.Visual visual, double age, int shot, int shots,
			boolean movingCaster, double tick) {
		// Actor and target are normally frozen at the cue start. Cone, volt strike and the devour
		// jaw follow them over the cue's age, and thunderstorm re-aims in 40-tick steps, so age 95
		// samples start + 80.
		var launch = BattleworkSimulationMotion.frame(pattern, cue.start(), initialTarget);
		if (visual.state() == BattleworkSkillVisuals.State.CONE ||
				visual.state() == BattleworkSkillVisuals.State.VOLT_STRIKE ||
				visual.entity().equals("irons_spellbooks:devour_jaw"))
			launch = BattleworkSimulationMotion.frame(pattern, cue.start() + age, initialTarget);
		else if (visual.state() == BattleworkSkillVisuals.State.THUNDERSTORM)
			launch = BattleworkSimulationMotion.frame(pattern, cue.start() + Math.floor(age / 40.0D) * 40.0D, initialTarget);
		var actor = launch.actor(); var target = launch.target();
		if ("self".equals(cue.action().text("castMode", "target"))) target = actor;
		// With a fixed caster, positions are shifted so the actor's current position becomes the
		// origin.
		var origin = movingCaster ? new BattleworkMotion.Point(0, 0, 0) :
			BattleworkSimulationMotion.frame(pattern, tick, initialTarget).actor();
		double dx = target.x() - actor.x(), dz = target.z() - actor.z();
		// Distance has a small floor, so later divisions by it stay finite when actor and target
		// coincide.
		double distance = Math.max(0.001D, Math.hypot(dx, dz));
		String mode = cue.action().text("castMode", "target");
		double spread = cue.action().decimal("spreadMinDegrees", cue.action().decimal("spreadDegrees", 0));
		double offset = cue.action().decimal("yawOffsetMinDegrees", cue.action().decimal("yawOffsetDegrees", 0));
		// Radial mode spaces shots evenly around a full turn. Otherwise shots fan around the aim
		// direction plus the yaw offset: with 3 shots and a 30 degree spread they get -15, 0 and
		// +15 degrees, and a single shot gets no spread.
		double yaw = "radial".equals(mode) ? 2 * Math.PI * shot / shots :
			Math.atan2(-dx, dz) + Math.toRadians(offset + (shots <= 1 ? 0 :
				-spread / 2 + spread * shot / (shots - 1)));
		// Direction is rebuilt from the chosen yaw while keeping the horizontal distance to the
		// target.
		dx = -Math.sin(yaw) * distance; dz = Math.cos(yaw) * distance; double dy = target.y() - actor.y();
		double pitch = cue.action().decimal("pitchOffsetMinDegrees",
			cue.action().decimal("pitchOffsetDegrees", 0));
		// Pitch is clamped to plus or minus 89 degrees, so the tangent stays bounded.
		dy += Math.tan(Math.toRadians(Math.max(-89, Math.min(89, pitch)))) * distance;
		if ("down".equals(mode)) { dx = 0; dz = 0; dy = -Math.max(1, distance); }
		// A projectile starts 0.4 blocks out (or the whole distance if shorter) and covers the
		// rest at the pace of 24 ticks of age: distance 2.8 at age 12 gives 0.4 + 2.4 * 12 / 24 =
		// 1.6.
		double flight = Math.min(distance, 0.4) + Math.max(0, distance - 0.4) * age / 24.0;
		// Default placement is the actor raised 1.2 blocks. Target and caster placements override
		// it, and projectiles move from it along the direction.
		double x = actor.x(), y = actor.y() + 1.2D, z = actor.z();
		if (visual.placement() == BattleworkSkillVisuals.Placement.TARGET) {
			x = target.x(); y = target.y(); z = target.z();
		} else if (visual.placement() == BattleworkSkillVisuals.Placement.CASTER) {
			y = actor.y();
		} else if (visual.placement() == BattleworkSkillVisuals.Placement.PROJECTILE) {
			x += dx / distance * flight; y += dy / distance * flight; z += dz / distance * flight;
		}
		if (visual.state() == BattleworkSkillVisuals.State.MAGNETRON) {
			// Magnetron visuals sit 2 blocks to the side, perpendicular to the horizontal
			// direction.
			x += dz / distance * 2; z -= dx / distance * 2;
		}
		return new Frame(x - origin.x(), y - origin.y(), z - origin.z(), dx, dy, dz,
			(float) Math.toDegrees(Math.atan2(-dx, -dz)) + 180);
	}
	private static int shots(BattleworkDocument.Action action) {
		// Shot count prefers countMin over count and is clamped to 1 to 64.
		return Math.max(1, Math.min(64, action.integer("countMin",
			action.integer("count", 1))));
	}
	/**
	 * Returns true when no skill failed this frame. The cap of 256 visible actors spans all cues,
	 * shots and fangs.
	 */
	boolean draw(BattleworkDocument.Pattern pattern, double tick,
			List<CombatPreviewStage.Actor> draws, boolean movingCaster) {
		world(); error = ""; errorSkills.clear(); failures.clear(); visibleCount = 0; states.clear();
		NativeChargePreview.mark(caster, -1);
		var retained = new HashSet<String>();
		for (var cue : BattleworkPreviewTimeline.active(pattern, tick,
				"lorvifen_battleworks:skill", 600)) {
			var id = selected(cue.action()); var visual = visual(id);
			// Without a visual a cue is treated as lasting 24 ticks, so unsupported skills are
			// reported only during that window.
			var ttl = visual == null ? 24 : BattleworkNativeSkillVisual.lifetime(visual, cue.action());
			if (cue.age() >= ttl) continue;
			if (!BattleworkSkillActions.available(cue.action(), id)) { failure(unavailableKey(id), id); continue; }
			if (visual == null) { failure("lorvifen_battleworks.preview.skill_unsupported", id); continue; }
			if (visual.state() == BattleworkSkillVisuals.State.CHARGE)
				NativeChargePreview.mark(caster, cue.age());
			// These states also show a remaining-tick icon; ceil keeps a fractional remainder
			// above zero.
			if (visual.state() == BattleworkSkillVisuals.State.CHARGE ||
					visual.state() == BattleworkSkillVisuals.State.HEARTSTOP ||
					visual.state() == BattleworkSkillVisuals.State.TELEKINESIS ||
					visual.state() == BattleworkSkillVisuals.State.VOLT_STRIKE)
				states.put(id, (int) Math.ceil(BattleworkNativeSkillVisual.lifetime(visual,
					cue.action()) - cue.age()));
			// Visuals with no entity produce particles only, through renderParticles.
			if (visual.entity().isEmpty()) continue;
			int shots = shots(cue.action());
			for (int shot = 0; shot < shots && visibleCount < 256; shot++) {
				var fangs = visual.state() == BattleworkSkillVisuals.State.FANG ?
					fangCount(id, cue.action()) : 1;
				for (int fang = 0; fang < fangs && visibleCount < 256; fang++) {
				var key = cue.key() + ":" + shot + ":" + fang;
				try {
					var entity = entity(key, id, visual, cue.action());
					// The key is retained before the fang timing checks, so a fang hidden for now
					// keeps its cached entity for later ticks.
					retained.add(key);
					var f = frame(pattern, cue, visual, cue.age(), shot, shots, movingCaster, tick);
					double age = cue.age();
					if (visual.state() == BattleworkSkillVisuals.State.FANG) {
						if ("irons_spellbooks:fang_ward".equals(id)) {
							// Ring n holds 5 + n*n fangs; find this fang's ring and slot within it
							int ring = 0, offset = fang;
							// Fang 7 skips ring 0's 5 fangs and lands at slot 2 of ring 1, which
							// holds 6.
							while (offset >= 5 + ring * ring) { offset -= 5 + ring * ring; ring++; }
							int count = 5 + ring * ring;
							// Each outer ring starts one tick later and is visible only strictly
							// between ages 0 and 22.
							age -= ring;
							if (age <= 0 || age >= 22) continue;
							double yaw = 2 * Math.PI * offset / count;
							// Rings are 1.5 blocks apart, the innermost at 1.5 blocks.
							double radius = 1.5D * (ring + 1);
							f = new Frame(f.x() + Math.sin(yaw) * radius, f.y(),
								f.z() + Math.cos(yaw) * radius, f.dx(), f.dy(), f.dz(), f.yaw());
						} else {
							// Other fang skills lay a line of fangs. Integer division delays each
							// group of three by one tick, so fangs 3 to 5 appear a tick after
							// fangs 0 to 2.
							age -= fang / 3;
							if (age <= 0 || age >= 22) continue;
							// A caster-placed visual gives the caster's feet at the delayed age;
							// fang n stands 1.5 + n blocks out along the horizontal direction.
							var origin = frame(pattern, cue, new BattleworkSkillVisuals.Visual("",
								BattleworkSkillVisuals.Placement.CASTER, 22,
								BattleworkSkillVisuals.State.NONE), age, shot, shots,
								movingCaster, tick);
							double length = Math.max(0.001D, Math.hypot(f.dx(), f.dz()));
							double offset = 1.5D + fang;
							f = new Frame(origin.x() + f.dx() / length * offset, origin.y(),
								origin.z() + f.dz() / length * offset, f.dx(), f.dy(),
								f.dz(), f.yaw());
						}
					}
					entity.setPos(f.x(), f.y(), f.z());
					// Velocity is the per-tick step of a 24-tick flight, or zero for stationary
					// visuals.
					entity.setDeltaMovement(new Vec3(
						visual.stationary() ? 0 : f.dx() / 24,
						visual.stationary() ? 0 : f.dy() / 24,
						visual.stationary() ? 0 : f.dz() / 24));
					BattleworkNativeSkillVisual.sample(entity, visual, cue.action(), age,
						f.dx(), f.dy(), f.dz());
					draws.add(new CombatPreviewStage.Actor(entity, f.x(), f.y(), f.z(), f.yaw(), false));
					visibleCount++;
				} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
					failure(id, failure);
				}
				}
			}
		}
		// Only non-trail entities are pruned here; trail entities are pruned by renderParticles.
		effects.keySet().removeIf(effect -> !effect.startsWith("trail:") && !retained.contains(effect));
		return error.isBlank();
	}
	private static int fangCount(String id, BattleworkDocument.Action action) {
		// Level prefers levelPhase1 over level and is clamped to 1 to 32. Fang ward uses 2 rings
		// plus one per three levels: level 4 gives 3 rings of 5, 6 and 9 fangs, 20 in all.
		int level = Math.max(1, Math.min(32, action.integer("levelPhase1",
			action.integer("level", 1))));
		// Other fang skills get 7 + level fangs.
		if (!"irons_spellbooks:fang_ward".equals(id)) return 7 + level;
		int total = 0, rings = 2 + (level - 1) / 3;
		for (int ring = 0; ring < rings; ring++) total += 5 + ring * ring;
		return Math.min(256, total);
	}
	void renderParticles(GuiGraphicsExtractor g, BattleworkEditorLayout.Rect bounds, BattleworkDocument.Pattern pattern,
			double tick, float yaw, float pitch, double zoom, boolean movingCaster) {
		// Uses the scene camera built from the bounds instead of an explicit projection.
		renderParticles(g, bounds, pattern, tick, yaw, pitch, zoom, movingCaster, null);
	}
	void renderParticles(GuiGraphicsExtractor g, BattleworkEditorLayout.Rect bounds, BattleworkDocument.Pattern pattern,
			double tick, float yaw, float pitch, double zoom, boolean movingCaster,
			Matrix4f projection) {
		// At most 256 shots across all cues get a trail per frame.
		var retained = new HashSet<String>(); int budget = 256;
		for (var cue : BattleworkPreviewTimeline.active(pattern, tick,
				"lorvifen_battleworks:skill", 664)) {
			var id = selected(cue.action()); var visual = visual(id);
			if (visual == null || !BattleworkSkillActions.available(cue.action(), id)) continue;
			int duration = BattleworkNativeSkillVisual.lifetime(visual, cue.action());
			if (cue.age() >= duration + 64) continue;
				int shots = shots(cue.action());
				for (int shot = 0; shot < shots && budget-- > 0; shot++) {
					var key = cue.key() + ":" + shot + ":" + id;
					try {
						var effect = visual.entity().isEmpty() ? null :
							entity("trail:" + key, id, visual, cue.action());
						Method emitter = null;
						// The emitter method depends on state: cone uses spawnParticles, AOE uses
						// ambientParticles, and the rest use trailParticles. An entity lacking it
						// skips the shot, which is then not retained and so gets pruned.
						if (effect != null) try {
							emitter = effect.getClass().getMethod(visual.state() ==
								BattleworkSkillVisuals.State.CONE ? "spawnParticles" :
								visual.state() == BattleworkSkillVisuals.State.AOE ?
									"ambientParticles" : "trailParticles");
						} catch (NoSuchMethodException absent) { continue; }
						var fallbackEmitter = emitter;
						int shotIndex = shot;
						var trailEffect = new BattleworkParticleEffect();
						// The trail effect is named after the skill id with its colon replaced.
						trailEffect.id = "native_" + id.replace(':', '_');
						trailEffect.durationTicks = duration;
						var camera = new PoseStack();
						MobCombatSceneCamera.apply(camera, bounds.x(), bounds.y(), bounds.width(), bounds.height(),
							yaw, pitch, zoom, 0, 0);
						// An explicit projection replaces the scene camera. With a fixed caster
						// the matrix is shifted by the actor's current position, which is why the
						// callback asks frame for unshifted positions.
						var matrix = projection == null ? new Matrix4f(camera.last().pose()) :
							new Matrix4f(projection);
						if (!movingCaster) {
							var anchor = BattleworkSimulationMotion.frame(pattern, tick,
								initialTarget).actor();
							matrix.translate((float) -anchor.x(), (float) -anchor.y(), (float) -anchor.z());
						}
						var trail = trails.computeIfAbsent(key, ignored -> new ParticleScenePreview());
						retained.add(key);
						trail.render(g, bounds, trailEffect, cue.age(), yaw + 180, -pitch, zoom,
							false, matrix, (at, ox, oy, oz) -> {
							if (at >= duration) return;
							var f = frame(pattern, cue, visual, at, shotIndex, shots, true, tick);
							try {
								// Entity visuals are positioned and sampled, then their own
								// emitter runs. Entityless visuals get the timed burst each tick
								// plus a burst at age 0, which repeats every tick for Mowzie ice
								// breath, with seeds derived from the key and tick.
								if (effect != null) {
									effect.setPos(ox + f.x(), oy + f.y(), oz + f.z());
									effect.setDeltaMovement(new Vec3(
										f.dx() / 24, f.dy() / 24, f.dz() / 24));
									BattleworkNativeSkillVisual.sample(effect, visual, cue.action(),
										at, f.dx(), f.dy(), f.dz());
									fallbackEmitter.invoke(effect);
								} else {
									BattleworkSkillParticleBurst.emitTimed(visual.state(), cue.action(), at,
										ox + f.x(), oy + f.y(), oz + f.z(), f.dx(), f.dy(), f.dz(), key.hashCode());
									if (at == 0 || visual.state() == BattleworkSkillVisuals.State.MOWZIE_ICE_BREATH)
										BattleworkSkillParticleBurst.emit(visual.state(), ox + f.x(), oy + f.y(),
											oz + f.z(), f.dx(), f.dy(), f.dz(), key.hashCode() + at * 31L);
								}
							} catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
						});
						// A trail error counts as a render failure for the skill.
						if (!trail.error().isBlank()) failure("lorvifen_battleworks.preview.skill_render_failed", id);
					} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
						failure(id, failure); }
				}
			}
		// Trails unused this frame are cleared before removal, and their "trail:" entities go too,
		// matched after the six-character prefix.
		trails.entrySet().removeIf(entry -> {
			if (retained.contains(entry.getKey())) return false;
			entry.getValue().clear(); return true;
		});
		effects.keySet().removeIf(effect -> effect.startsWith("trail:") && !retained.contains(effect.substring(6)));
		// Icons sit in 80-pixel slots starting 6 pixels in, stopping at the first slot that would
		// cross the right edge. Each shows the spell icon from the id's namespace and path,
		// followed by the remaining ticks.
		int sx = bounds.x() + 6;
		for (var state : states.entrySet()) {
			if (sx + 80 > bounds.right()) break;
			var parts = state.getKey().split(":", 2);
			var icon = Identifier.fromNamespaceAndPath(parts[0],
				"textures/gui/spell_icons/" + parts[1] + ".png");
			try {
				// blit is looked up reflectively so the preview tolerates signature changes
				GuiGraphicsExtractor.class.getMethod("blit", RenderPipeline.class, Identifier.class, int.class,
					int.class, float.class, float.class, int.class, int.class, int.class, int.class).invoke(g,
					RenderPipelines.GUI_TEXTURED, icon, sx, bounds.bottom() - 22, 0F, 0F, 16, 16, 16, 16);
				BattleworkEditorUi.text(g, Minecraft.getInstance().font,
					state.getValue() + "t", sx + 18, bounds.bottom() - 20, 52, 16,
					BattleworkEditorUi.primary(), false);
			} catch (ReflectiveOperationException failure) { failure(state.getKey(), failure); }
			sx += 80;
		}
	}
}
