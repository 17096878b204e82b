/*
 * Holds battle music data with no game dependencies. Config sanitizes an NPC's music settings and
 * produces a Track, and Binding pairs a recipient with a track. change reports when a recipient's
 * binding differs. Playlist merges tracks reported by several owners into the single one that
 * should play, dropping owners that stop reporting.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.UUID;

/** Pure runtime data for battle music. */
public final class BattleworkBgm {
    private BattleworkBgm() {}

    public static final class Config {
        public boolean enabled;
        public String soundId = "";
        public double volume = 0.7;
        public double pitch = 1.0;
        /**
         * Transient, so it is not saved; track() rebuilds it whenever the settings change.
         */
        private transient Track cachedTrack;

        public void clamp() {
            soundId = soundId == null ? "" : soundId.trim();
            // An id over 160 characters, or not shaped as a lowercase namespace:path, is cleared,
            // which disables the track.
            if (soundId.length() > 160 || !soundId.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) soundId = "";
            volume = Double.isFinite(volume) ? Math.max(0.0, Math.min(1.0, volume)) : 0.7;
            pitch = Double.isFinite(pitch) ? Math.max(0.5, Math.min(2.0, pitch)) : 1.0;
        }

        /** Null when disabled or without a sound; otherwise a track cached for the current settings. */
        public Track track() {
            if (!enabled || soundId.isBlank()) return null;
            // The comparison uses the same float cast as Track, so the same instance is returned
            // while the settings are unchanged.
            if (cachedTrack == null || !soundId.equals(cachedTrack.soundId())
                    || Float.compare((float) volume, cachedTrack.volume()) != 0
                    || Float.compare((float) pitch, cachedTrack.pitch()) != 0) {
                cachedTrack = new Track(soundId, (float) volume, (float) pitch);
            }
            return cachedTrack;
        }
    }

    public record Track(String soundId, float volume, float pitch) {
        /**
         * Pitch defaults to 1.
         */
        public Track(String soundId, float volume) {
            this(soundId, volume, 1.0F);
        }
    }
    public record Binding(UUID recipient, Track track) {}

    public record Change(Binding previous, Binding current) {}

    /** Null when the binding did not change. */
    public static Change change(Binding previous, Binding current) {
        // Equal bindings, including two nulls, give null; record equality compares recipient and
        // track by value.
        return Objects.equals(previous, current) ? null : new Change(previous, current);
    }

    /** Tracks per owner that expire 240 ticks after their last update; the last entry is active. */
    public static final class Playlist {
        private record Entry(Track track, long expires) {}
        /**
         * Insertion-ordered: putting an owner that is already present keeps its position. The
         * active track therefore belongs to the owner added most recently among those still
         * present, not the one updated last.
         */
        private final LinkedHashMap<UUID, Entry> entries = new LinkedHashMap<>();

        public void update(UUID owner, Track track, long now) {
            // A null track removes the owner at once; otherwise the entry lives 240 ticks, so an
            // update at tick 100 expires at 340.
            if (track == null) entries.remove(owner);
            else entries.put(owner, new Entry(track, now + 240L));
        }
        public Track active(long now) {
            // Expired entries are pruned only here, and an entry is gone at exactly its expiry
            // tick.
            entries.values().removeIf(entry -> now >= entry.expires);
            Track result = null;
            // Keeps the last remaining entry in insertion order; the result is null when none
            // remain.
            for (Entry entry : entries.values()) result = entry.track;
            return result;
        }
        public void clear() {
            entries.clear();
        }
    }
}
