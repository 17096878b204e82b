/*
 * Picks the authored model and the animation clip for each mob on the client. `find` returns a
 * model at once: a bundled one, a cached one, or the bundled "builtin" placeholder while it asks
 * the server for the real one at a limited rate. `receive` and `install` turn server JSON into a
 * `Model`, and `Model.motion` then chooses the clip and time for each frame. Both maps and the
 * request timer are tied to the current client level, and `useCurrentLevel` clears them all when
 * that level changes.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.cnpcirons.battleworks.BattleworkNetwork;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkBundledModels;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMob;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMobPreset;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkModelGeometry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/** Resolves authored models from references on mob entities. */
public final class BattleworkMobModelClient {
  /**
   * Cap on cached models. When an install pushes the count past this, the least recently used
   * entry is evicted and its texture released.
   */
  private static final int MAX_MODELS = 48;
  /**
   * The third argument (true) puts this map in access order. `get` moves an entry to the end, so
   * the first key is always the least recently used.
   */
  private static final Map<String, Model> LOADED =
      new LinkedHashMap<>(16, 0.75F, true);
  /**
   * Earliest wall-clock millisecond at which each model key may be requested again.
   */
  private static final Map<String, Long> REQUESTS = new LinkedHashMap<>();
  private static Object level;
  /**
   * Earliest wall-clock millisecond for any request at all, which spaces requests 250 ms apart
   * across every key.
   */
  private static long nextRequest;

  private BattleworkMobModelClient() {
  }

  /** Loaded geometry, texture and the clip names resolved for each slot. */
  public record Model(
      BattleworkModelGeometry geometry,
      Identifier texture,
      boolean dynamic,
      String idle,
      String walk,
      String attack,
      String spawn,
      String hurt,
      String death
  ) {
    /** Prioritizes death, directed hits, explicit actions and locomotion. */
    Motion motion(BattleworkMob mob, float partial) {
      // 0.0004 is a horizontal speed of 0.02 blocks per tick, squared. Anything slower than that
      // plays the idle clip.
      String locomotion = mob.getDeltaMovement().horizontalDistanceSqr() > 0.0004D ?
          walk : idle;
      // Death outranks everything else and holds its last frame. For example, deathTime 5 with
      // partial 0.5 gives (5 - 1 + 0.5) / 20 = 0.225 s.
      if (!death.isEmpty() && mob.isDeadOrDying()) {
        return new Motion(death,
            Math.max(0F, mob.deathTime - 1 + partial) / 20F, "hold_last");
      }
      long now = mob.level().getGameTime();
      // The priority order is: hit-region motion, then the hurt clip, then the authored motion,
      // then spawn, then locomotion. The first one that yields a `Motion` wins.
      Motion region = requestedMotion(mob.hitRegionMotion(), now, partial);
      if (region != null) return region;
      long hurtTime = mob.hurtTime();
      Motion hit = eventMotion(hurt, hurtTime, now, partial);
      if (hit != null) return hit;
      Motion authored = requestedMotion(mob.motion(), now, partial);
      if (authored != null) return authored;
      long spawnTime = mob.spawnTime();
      // The spawn clip plays only when the spawn is newer than the last hurt, so a hit cuts the
      // arrival animation short.
      if (spawnTime > hurtTime) {
        Motion arrival = eventMotion(spawn, spawnTime, now, partial);
        if (arrival != null) return arrival;
      }
      float seconds = (mob.tickCount + partial) / 20F;
      if (mob.usesExecutionerGait()) {
        float phase = mob.executionerWalkPhase(partial);
        // A negative phase means the gait is not stepping, so the mob idles. Otherwise the phase,
        // a fraction of a cycle, is scaled to seconds of the walk clip.
        if (phase >= 0F) {
          return new Motion(walk, phase * (float) geometry.clipLength(walk),
              "loop");
        }
        return new Motion(idle, seconds, "loop");
      }
      return new Motion(locomotion, seconds, "loop");
    }

    /**
     * Decodes "start\nend\nspeed\nplayback\nclip" using game ticks. For example,
     * "100\n140\n1.5\nonce\nattack" at tick 110 with partial 0.5 plays the attack slot's clip at
     * (110 - 100 + 0.5) / 20 * 1.5 = 0.7875 s.
     */
    private Motion requestedMotion(String encoded, long now, float partial) {
      if (encoded.isEmpty()) return null;
      // The limit of 5 keeps any further newlines inside the clip field rather than producing
      // extra parts.
      String[] parts = encoded.split("\n", 5);
      if (parts.length != 5) return null;
      try {
        long ends = Long.parseLong(parts[1]);
        if (now >= ends) return null;
        String raw = parts[4];
        // The names "attack", "idle" and "walk" map to this model's resolved slot clips. Any other
        // name is used as a clip name directly.
        String clip = "attack".equals(raw) ? attack : "idle".equals(raw) ? idle :
            "walk".equals(raw) ? walk : raw;
        if (!geometry.hasClip(clip)) return null;
        long start = Long.parseLong(parts[0]);
        float elapsed = (now - start + partial) / 20F *
            Float.parseFloat(parts[2]);
        return new Motion(clip, elapsed, parts[3]);
      } catch (NumberFormatException ignored) {
        return null;
      }
    }

    private Motion eventMotion(String clip, long start, long now,
        float partial) {
      // A negative start time means the event never happened. The clip plays once and stops being
      // chosen once elapsed time reaches its length.
      if (clip.isEmpty() || start < 0L) return null;
      float elapsed = Math.max(0F, now - start + partial) / 20F;
      return elapsed < geometry.clipLength(clip) ? new Motion(clip, elapsed,
          "once") : null;
    }
  }
  record Motion(String clip, float seconds, String playback) {
  }

  /** Returns the cached model for a mob, requesting missing ones from the server. */
  public static Model find(BattleworkMob mob) {
    useCurrentLevel();
    String reference = mob.model();
    if (BattleworkBundledModels.owns(reference)) return bundled(reference);
    String key = mob.modelKey();
    Model cached = LOADED.get(key);
    if (cached != null) return cached;
    // If a mob has a negative id and its key equals its reference, it gets the placeholder without
    // any server request.
    if (key.equals(reference) && mob.getId() < 0) return bundled("builtin");
    long now = System.nanoTime() / 1_000_000L;
    // Two throttles apply: the global 250 ms spacing and a 3 s retry per key. The placeholder is
    // returned until `install` caches the real model.
    if (now >= nextRequest && now >= REQUESTS.getOrDefault(key,
        Long.MIN_VALUE)) {
      nextRequest = now + 250L;
      REQUESTS.put(key, now + 3_000L);
      // Pruning runs only once the map exceeds 256 entries, and it drops only keys whose retry
      // time has already passed.
      if (REQUESTS.size() > 256) REQUESTS.entrySet().removeIf(e ->
          e.getValue() <= now);
      BattleworkNetwork.requestTools(mob.getId(), "native_mob_render", "{}");
    }
    return bundled("builtin");
  }

  /**
   * Bundled models are cached under their reference. A read failure is treated as fatal because
   * the placeholder itself comes through here.
   */
  private static Model bundled(String reference) {
    Model cached = LOADED.get(reference);
    if (cached != null) return cached;
    try {
      return install(BattleworkBundledModels.read(reference));
    } catch (IOException exception) {
      throw new IllegalStateException(
          "Bundled BattleWorks model is unavailable", exception);
    }
  }

  public static void receive(String json) throws IOException {
    useCurrentLevel();
    install(JsonParser.parseString(json).getAsJsonObject());
  }

  /**
   * The entry is cached under "key", falling back to "ref" when key is blank. This also clears any
   * pending request for that key, so a later `find` hits the cache.
   */
  private static Model install(JsonObject data) throws IOException {
    String ref = BattleworkMobPreset.field(data, "ref");
    String key = BattleworkMobPreset.field(data, "key");
    if (key.isBlank()) key = ref;
    BattleworkModelGeometry geometry = BattleworkModelGeometry.read(data);
    String textureId = BattleworkMobPreset.field(data, "texture");
    Identifier texture = Identifier.tryParse(textureId);
    String png = BattleworkMobPreset.field(data, "png");
    boolean dynamic = !png.isBlank();
    // Inline PNG data gets a fresh random texture id each time, so a replaced model never shares a
    // texture with its predecessor. `release` later frees only these dynamic textures.
    if (dynamic) {
      texture = Identifier.fromNamespaceAndPath("lorvifen_battleworks",
          "native_mob/" + UUID.randomUUID());
      NativeImage image = NativeImage.read(new ByteArrayInputStream(
          Base64.getDecoder().decode(png)));
      Minecraft.getInstance().getTextureManager().register(texture,
          new DynamicTexture(() -> "BattleWorks model", image));
    } else if (texture == null || textureId.isBlank()) {
      // If the texture id is missing or unparseable, vanilla stone is used.
      texture = Identifier.withDefaultNamespace("textures/block/stone.png");
    }
    Model model = new Model(geometry, texture, dynamic,
        clip(data, geometry, "idle", "idle"),
        clip(data, geometry, "walk", "walk", "walking"),
        clip(data, geometry, "attack", "attack", "attack1"),
        clip(data, geometry, "spawn"),
        clip(data, geometry, "hurt"),
        clip(data, geometry, "death"));
    // `put` returns the model it replaced, if any, and its dynamic texture is released right away.
    release(LOADED.put(key, model));
    REQUESTS.remove(key);
    if (LOADED.size() > MAX_MODELS) release(LOADED.remove(
        LOADED.keySet().iterator().next()));
    return model;
  }

  /**
   * The slot's named clip is used when the geometry has it. Otherwise the first listed fallback
   * the geometry has is used, or "" when none match. The empty string disables the spawn, hurt and
   * death checks in `motion`.
   */
  private static String clip(JsonObject data, BattleworkModelGeometry geometry,
      String slot, String... names) {
    String preferred = BattleworkMobPreset.field(data, slot);
    if (geometry.hasClip(preferred)) return preferred;
    for (String name : names) if (geometry.hasClip(name)) return name;
    return "";
  }

  private static void useCurrentLevel() {
    Object now = Minecraft.getInstance().level;
    // This is an identity comparison. Any new level object, including null, drops every cached
    // model and pending request.
    if (now == level) return;
    LOADED.values().forEach(BattleworkMobModelClient::release);
    LOADED.clear();
    REQUESTS.clear();
    nextRequest = 0L;
    level = now;
  }

  private static void release(Model model) {
    if (model != null && model.dynamic()) Minecraft.getInstance()
        .getTextureManager().release(model.texture());
  }
}
