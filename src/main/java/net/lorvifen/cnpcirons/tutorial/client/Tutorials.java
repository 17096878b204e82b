/*
 * Holds client-side tutorial state: a shared lesson catalog plus registries of availability rules
 * and scene factories keyed by id. Registration is synchronized and rejects duplicate ids, while
 * lookups read the maps without locking. open hands the catalog's lessons to a new TutorialScreen.
 */
package net.lorvifen.cnpcirons.tutorial.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.lorvifen.cnpcirons.tutorial.TutorialCatalog;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class Tutorials {
  public static final TutorialCatalog CATALOG = new TutorialCatalog();
  private static final Map<String, Supplier<TutorialScene>> SCENES = new LinkedHashMap<>();
  private static final Map<String, Supplier<String>> AVAILABILITY = new LinkedHashMap<>();

  private Tutorials() {}

  /** Registers the rule giving the reason a lesson is disabled; duplicate ids are rejected. */
  public static synchronized void registerAvailability(String lessonId, Supplier<String> reason) {
    // putIfAbsent keeps the first rule, so a duplicate throws without replacing it; a null id or
    // rule throws NullPointerException before insertion.
    if (AVAILABILITY.putIfAbsent(Objects.requireNonNull(lessonId), Objects.requireNonNull(reason)) != null) {
      throw new IllegalArgumentException("Duplicate tutorial availability: " + lessonId);
    }
  }

  /** Empty means available. */
  public static String disabledReason(String lessonId) {
    Supplier<String> rule = AVAILABILITY.get(lessonId);
    // An id with no rule is available; a rule that returns null throws rather than reading as
    // available.
    return rule == null ? "" : Objects.requireNonNull(rule.get());
  }

  /** Registers a scene factory; duplicate ids are rejected. */
  public static synchronized void registerScene(String id, Supplier<TutorialScene> factory) {
    if (SCENES.putIfAbsent(Objects.requireNonNull(id), Objects.requireNonNull(factory)) != null) {
      throw new IllegalArgumentException("Duplicate tutorial renderer: " + id);
    }
  }

  /**
   * Each call builds a fresh scene from the factory, so callers own it and must close it; unknown
   * ids throw.
   */
  static TutorialScene scene(String id) {
    Supplier<TutorialScene> factory = SCENES.get(id);
    if (factory == null) throw new IllegalArgumentException("Unknown tutorial renderer: " + id);
    return factory.get();
  }

  public static void open(Screen parent, String lessonId) {
    // The full lesson list goes with the starting id, so the screen can reach other lessons from
    // there.
    Minecraft.getInstance().gui.setScreen(new TutorialScreen(parent, CATALOG.lessons(), lessonId));
  }
}
