/*
 * Plays server-announced battle music on the client as one looping music-channel sound, and can
 * also silence the vanilla music manager. receive feeds each announcement into a shared Playlist
 * keyed by owner. Both receive and the tick handler then call reconcile, which compares the
 * playlist's active track with what is playing and starts, stops or retries the sound. All state
 * is static and shared, and it is wiped when the level changes, the player is missing or dead, or
 * the client logs out. The tick counter advances only while the game is unpaused, so playlist
 * timing and retry delays pause with it.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.Objects;
import java.util.UUID;

import net.lorvifen.cnpcirons.battleworks.BattleworkBgm;
import net.lorvifen.cnpcirons.fabric.FabricCallbacks;
import net.lorvifen.cnpcirons.fabric.FabricEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public final class BattleworkBgmClient {
    private static final BattleworkBgm.Playlist playlist = new BattleworkBgm.Playlist();
    private static SimpleSoundInstance sound;
    private static BattleworkBgm.Track playing;
    /**
     * Held as Object and compared by reference, so any new level instance, a dimension change
     * included, counts as a switch.
     */
    private static Object level;
    private static long tick;
    /**
     * Earliest tick at which reconcile may start or restart the sound.
     */
    private static long retryAt;
    /**
     * Last seen value of the disable setting, so vanilla music is stopped once when the setting
     * changes rather than on every tick.
     */
    private static boolean vanillaMusicSuppressed;

    private BattleworkBgmClient() {
    }

    static void bootstrap() {
        FabricCallbacks.CLIENT_TICK.register( BattleworkBgmClient::onTick );
        FabricCallbacks.CLIENT_LOGOUT.register( BattleworkBgmClient::onLogout );
        FabricCallbacks.SCREEN_RENDER.register( BattleworkMusicSettingsHint::render );
    }

    static void receive( UUID owner, String id, float volume, float pitch ) {
        Minecraft mc = Minecraft.getInstance();
        if ( mc.level == null || mc.player == null ) return;
        // Announcements that arrive after a level switch must not mix with the previous level's
        // playlist, so state is cleared first.
        if ( level != mc.level ) {
            clear();
            level = mc.level;
        }
        BattleworkBgm.Config config = new BattleworkBgm.Config();
        config.enabled = true;
        config.soundId = id;
        config.volume = volume;
        config.pitch = pitch;
        config.clamp();
        playlist.update( owner, config.track(), tick );
        reconcile();
    }

    private static void onTick( FabricEvents.ClientTickEvent.Post event ) {
        refreshVanillaMusic();
        Minecraft mc = Minecraft.getInstance();
        // Covers a world change, a missing player and death. Clearing here stops the music and
        // empties the playlist.
        if ( mc.level != level || mc.player == null || !mc.player.isAlive() ) {
            clear();
            level = mc.level;
            return;
        }
        // Returning before tick++ freezes the counter while the game is paused.
        if ( mc.isPaused() ) return;
        tick++;
        reconcile();
    }

    private static void reconcile() {
        BattleworkBgm.Track desired = playlist.active( tick );
        SoundManager manager = Minecraft.getInstance().getSoundManager();
        // When the desired track changes, the old sound stops and retryAt resets to now, so the
        // new track can start on this same call.
        if ( !Objects.equals( desired, playing ) ) {
            stop();
            playing = desired;
            retryAt = tick;
        }
        if ( desired == null || tick < retryAt ) return;
        // The current sound is still active, so nothing is restarted.
        if ( sound != null && manager.isActive( sound ) ) return;
        stop();
        playing = desired;
        // Every attempt, whether or not it plays, makes the next one wait 100 ticks. A start at
        // tick 40 that ends or fails is retried no earlier than tick 140.
        retryAt = tick + 100L;
        Identifier id = Identifier.tryParse( desired.soundId() );
        // An unparseable id or an unregistered sound event is skipped silently and retried after
        // the delay.
        if ( id == null || manager.getSoundEvent( id ) == null ) return;
        // The flags make the sound loop with no delay, no distance attenuation and a position
        // relative to the listener, so its volume does not depend on where the player stands.
        sound = new SimpleSoundInstance( id, SoundSource.MUSIC, desired.volume(), desired.pitch(),
                RandomSource.create(), true, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true );
        manager.play( sound );
    }

    private static void stop() {
        if ( sound != null ) Minecraft.getInstance().getSoundManager().stop( sound );
        sound = null;
    }

    static void refreshVanillaMusic() {
        boolean disabled = BattleworksClientConfig.disableVanillaMusic();
        // Only the change from enabled to disabled stops the current vanilla track.
        if ( disabled && !vanillaMusicSuppressed ) Minecraft.getInstance().getMusicManager().stopPlaying();
        vanillaMusicSuppressed = disabled;
    }

    public static boolean suppressVanillaMusic() {
        return BattleworksClientConfig.disableVanillaMusic();
    }

    /**
     * Resets playback and the playlist but leaves tick running and level unchanged. Callers set
     * level themselves.
     */
    private static void clear() {
        stop();
        playlist.clear();
        playing = null;
        retryAt = 0L;
    }

    private static void onLogout( FabricEvents.ClientPlayerNetworkEvent.LoggingOut event ) {
        clear();
        level = null;
    }
}
