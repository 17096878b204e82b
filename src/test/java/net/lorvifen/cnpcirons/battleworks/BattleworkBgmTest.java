/*
 * Checks background music settings and ownership. Config.clamp cleans the settings, and track()
 * builds one Track from them. Playlist keeps one entry per owner, stamped with the tick of its
 * last update, and picks the active track by tick. change compares two bindings and gives a Change
 * only when the music must differ.
 */
package net.lorvifen.cnpcirons.battleworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class BattleworkBgmTest {
    @Test
    void configClampsAndGivesOneTrackPerSetting() {
        BattleworkBgm.Config config = new BattleworkBgm.Config();
        config.enabled = true;
        // The id is trimmed but not lowercased. The uppercase letters make it invalid, so clamp
        // empties it and track() has nothing to play.
        config.soundId = " Minecraft:Music.Dragon ";
        // NaN volume falls back to 0.7, and pitch 0.1 is raised to 0.5.
        config.volume = Double.NaN;
        config.pitch = 0.1;
        config.clamp();
        assertEquals("", config.soundId, "ids are lowercase namespace:path");
        assertEquals(0.7, config.volume);
        assertNull(config.track());
        config.soundId = " minecraft:music.dragon ";
        // A volume of 3 is capped at 1.
        config.volume = 3;
        config.clamp();
        assertEquals(new BattleworkBgm.Track("minecraft:music.dragon", 1F, 0.5F), config.track());
        // track() returns the same instance while the settings are unchanged. A new volume shows
        // up without calling clamp again.
        assertSame(config.track(), config.track());
        config.volume = 0.25;
        assertEquals(0.25F, config.track().volume());
        config.enabled = false;
        assertNull(config.track());
    }

    @Test
    void playlistPlaysTheNewestOwnerUntilItsEntryExpires() {
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        BattleworkBgm.Track dragon = new BattleworkBgm.Track("minecraft:music.dragon", 0.6F);
        BattleworkBgm.Track end = new BattleworkBgm.Track("minecraft:music.end", 0.6F);
        BattleworkBgm.Playlist playlist = new BattleworkBgm.Playlist();
        playlist.update(first, dragon, 0);
        playlist.update(second, end, 10);
        // A refreshed owner keeps its place: the one added last stays active.
        playlist.update(first, dragon, 100);
        assertEquals(end, playlist.active(249));
        // The second entry was last updated at 10, so it expires at 10 + 240 = 250. The first
        // entry, updated at 100, expires at 340.
        assertEquals(dragon, playlist.active(250), "the second entry is gone 240 ticks after its update");
        assertNull(playlist.active(340));
        playlist.update(first, dragon, 400);
        playlist.update(first, null, 401);
        assertNull(playlist.active(401), "a stop removes the owner at once");
        BattleworkBgm.Binding binding = new BattleworkBgm.Binding(first, dragon);
        // A track given pitch 1 counts as no change from the same track built with two arguments,
        // so the result is null.
        assertNull(BattleworkBgm.change(binding, new BattleworkBgm.Binding(first, new BattleworkBgm.Track("minecraft:music.dragon", 0.6F, 1F))));
        // A null new binding yields a Change that stops the old one.
        assertEquals(new BattleworkBgm.Change(binding, null), BattleworkBgm.change(binding, null));
    }
}
