/*
 * Builds the sorted list of sound ids offered to a picker, resolves mod display names, and plays
 * one preview sound at a time. choices and modName are static lookups. play and stop share the
 * preview field, and every play stops the current preview before starting a new one.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.lang.reflect.Method;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.fabricmc.loader.api.FabricLoader;

final class BattleworkSoundCatalog {
    private SimpleSoundInstance preview;

    static List<BattleworkChoicePicker.Choice> choices() {
        // TreeSet sorts the ids and merges duplicates between the registry and the sound manager.
        TreeSet<String> ids = new TreeSet<>();
        BuiltInRegistries.SOUND_EVENT.keySet().forEach(id -> ids.add(id.toString()));
        try {
            Object manager = Minecraft.getInstance().getSoundManager();
            Method method = manager.getClass().getMethod("getAvailableSounds");
            // A result that is not Iterable adds nothing, which leaves only the registry ids.
            if (method.invoke(manager) instanceof Iterable<?> sounds) {
                for (Object id : sounds) ids.add(id.toString());
            }
        } catch (ReflectiveOperationException ignored) {
            // Registry ids alone are listed when the sound manager lacks this method.
        }
        // "minecraft:block.stone.break" becomes a choice labelled "block.stone.break" under
        // "minecraft"; an id without a colon uses the whole id for both parts.
        return ids.stream().map(id -> new BattleworkChoicePicker.Choice(id,
                id.substring(id.indexOf(':') + 1), id.split(":", 2)[0])).toList();
    }

    static String modName(String id) {
        // Falls back to the raw id when no mod container matches it.
        return FabricLoader.getInstance().getModContainer(id)
                .map(container -> container.getMetadata().getName()).orElse(id);
    }

    void play(String id, double volume, double pitch) {
        // Stopping first means an unparsable id still silences the previous preview and leaves
        // preview null.
        stop();
        Identifier location = Identifier.tryParse(id);
        if (location == null) return;
        // Pitch is clamped to 0.1..2.0 and volume to 0..4.0, so a pitch of 3 plays at 2.0 and a
        // volume of -1 plays silent.
        preview = SimpleSoundInstance.forUI(SoundEvent.createVariableRangeEvent(location),
                (float) Math.max(0.1D, Math.min(2.0D, pitch)), (float) Math.max(0.0D, Math.min(4.0D, volume)));
        Minecraft.getInstance().getSoundManager().play(preview);
    }

    void stop() {
        if (preview != null) Minecraft.getInstance().getSoundManager().stop(preview);
        preview = null;
    }
}
