/*
 * Gives the spell auto-cast loop the spell settings of an NPC. An NPC with an enabled mob profile
 * uses the profile's primary spell, switched off while the profile is; otherwise a legacy config
 * stored as JSON in the NPC's persistent data under KEY_JSON is used. The parsed legacy config is
 * cached per entity until its JSON text changes. The legacy key travels with clones like the other
 * stores' keys, under its own child of the shared clone root.
 */
package net.lorvifen.cnpcirons;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.battleworks.BattleworkStore;
import net.lorvifen.cnpcirons.foundation.LorvifenPersistentData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public final class NpcSpellConfigStore {
    public static final String KEY_JSON = "drm.spell_config.document";
    private static final String CLONE_CHILD = "SpellConfig";
    private static final Gson GSON = new Gson();
    private static final Map<LivingEntity, Cached> CACHE = new WeakHashMap<>();

    private NpcSpellConfigStore() {
    }

    /** Cheap check; it reads only the stored keys. */
    public static boolean isManagedFast(LivingEntity npc) {
        return npc != null && (MobProfileStore.isManagedFast(npc) || !legacyJson(npc).isBlank());
    }

    /** A clamped config the caller may change; a missing or broken config comes back disabled. */
    public static NpcSpellConfig load(LivingEntity npc) {
        if (npc == null) {
            return disabled();
        }
        if (MobProfileStore.isManagedFast(npc)) {
            MobProfileDocument profile = MobProfileStore.loadRuntime(npc);
            NpcSpellConfig config = profile.primarySpellConfig();
            config.enabled = config.enabled && profile.enabled;
            return config;
        }
        String json = legacyJson(npc);
        Cached cached = CACHE.get(npc);
        if (cached == null || !cached.json.equals(json)) {
            cached = new Cached(json, parse(json));
            CACHE.put(npc, cached);
        }
        return cached.config.copy();
    }

    public static void writeCloneSafeNbt(LivingEntity npc, CompoundTag entityTag) {
        if (npc == null || entityTag == null) {
            return;
        }
        NpcReferenceNbt.write(LorvifenPersistentData.get(npc), entityTag,
                BattleworkStore.CLONE_NBT_ROOT, CLONE_CHILD, List.of(), KEY_JSON);
    }

    public static void restoreCloneSafeNbt(LivingEntity npc, CompoundTag entityTag) {
        if (npc == null || entityTag == null) {
            return;
        }
        NpcReferenceNbt.restore(LorvifenPersistentData.get(npc), entityTag,
                BattleworkStore.CLONE_NBT_ROOT, CLONE_CHILD, List.of(), KEY_JSON);
        CACHE.remove(npc);
    }

    private static NpcSpellConfig parse(String json) {
        if (json.isBlank()) {
            return disabled();
        }
        try {
            NpcSpellConfig config = GSON.fromJson(json, NpcSpellConfig.class);
            if (config == null) {
                return disabled();
            }
            config.clamp();
            return config;
        } catch (RuntimeException error) {
            CnpcIronsSpellBridgeMod.log("NPC spell config JSON unreadable: " + error.getMessage());
            return disabled();
        }
    }

    private static NpcSpellConfig disabled() {
        NpcSpellConfig config = new NpcSpellConfig();
        config.enabled = false;
        return config;
    }

    private static String legacyJson(LivingEntity npc) {
        return LorvifenPersistentData.get(npc).getStringOr(KEY_JSON, "");
    }

    private record Cached(String json, NpcSpellConfig config) {
    }
}
