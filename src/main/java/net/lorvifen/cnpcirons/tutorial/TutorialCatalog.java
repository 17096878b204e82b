/*
 * Gathers tutorial lessons from named providers and merges them into one ordered list, which is
 * cached until another provider is registered. register adds a supplier and clears the cache.
 * lessons() calls every supplier in registration order, keys the results by lesson id and rejects
 * repeated ids. readResource turns a classpath JSON document into immutable lessons that a
 * provider's supplier can return. register and lessons() synchronize on the catalog, so the map
 * and the cache are guarded by one lock.
 */
package net.lorvifen.cnpcirons.tutorial;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Provider-local catalog: every registered provider contributes its own lessons,
 * and lesson IDs must be unique across all providers.
 */
public final class TutorialCatalog {
    /**
     * Insertion order of this map fixes the order of lessons in the merged list.
     */
    private final Map<String, Supplier<List<TutorialLesson>>> providers = new LinkedHashMap<>();
    /**
     * Null means the merged list must be rebuilt on the next lessons() call.
     */
    private List<TutorialLesson> cached;

    public synchronized void register(String id, Supplier<List<TutorialLesson>> lessons) {
        // A null id passes this check and then fails at requireNonNull, so the map is left
        // unchanged.
        if (providers.containsKey(id)) throw new IllegalArgumentException("Duplicate tutorial provider: " + id);
        providers.put(Objects.requireNonNull(id), Objects.requireNonNull(lessons));
        cached = null;
    }

    public synchronized List<TutorialLesson> lessons() {
        // Suppliers run only when no cached list exists, so a supplier whose output changes is not
        // re-read until the next register.
        if (cached != null) return cached;
        var all = new LinkedHashMap<String, TutorialLesson>();
        for (var provider : providers.values()) for (var lesson : provider.get()) {
            // putIfAbsent returns the earlier lesson when an id is taken: two providers that both
            // yield "a:b" throw here, cached stays null, and every supplier is called again on the
            // next attempt.
            if (all.putIfAbsent(lesson.id(), lesson) != null)
                throw new IllegalArgumentException("Duplicate tutorial lesson: " + lesson.id());
        }
        return cached = List.copyOf(all.values());
    }

    /**
     * Looks up the resource through owner's class, so a name without a leading slash resolves
     * relative to owner's package.
     */
    public static List<TutorialLesson> readResource(Class<?> owner, String resource) {
        try (InputStream input = owner.getResourceAsStream(resource)) {
            if (input == null) throw new IllegalArgumentException("Missing tutorial resource: " + resource);
            // The whole stream is decoded as UTF-8 before parsing, and a root that is not a JSON
            // object makes Gson throw.
            var root = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            var lessons = new ArrayList<TutorialLesson>();
            for (var lessonElement : root.getAsJsonArray("lessons")) {
                var lesson = lessonElement.getAsJsonObject();
                var steps = new ArrayList<TutorialLesson.Step>();
                for (var stepElement : lesson.getAsJsonArray("steps")) {
                    var step = stepElement.getAsJsonObject();
                    var coverage = new ArrayList<String>();
                    for (var item : step.getAsJsonArray("coverage")) coverage.add(item.getAsString());
                    steps.add(new TutorialLesson.Step(
                        step.get("title").getAsString(), step.get("body").getAsString(), step.get("instruction").getAsString(),
                        step.get("duration").getAsInt(), step.get("renderer").getAsString(), step.get("scene").toString(), coverage
                    ));
                }
                // The record constructors validate each lesson, so one bad id, step count or
                // duration aborts the whole read.
                lessons.add(new TutorialLesson(lesson.get("id").getAsString(), lesson.get("chapter").getAsString(),
                    lesson.get("title").getAsString(), steps));
            }
            return List.copyOf(lessons);
        } catch (IOException error) {
            // Only I/O failures are wrapped here; JSON and validation errors propagate unchanged.
            throw new IllegalStateException("Cannot read " + resource, error);
        }
    }
}
