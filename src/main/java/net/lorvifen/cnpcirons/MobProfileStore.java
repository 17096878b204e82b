/*
 * Binds an NPC to a mob profile JSON through string keys in its persistent data, the same way
 * BattleworkStore binds Battleworks, and resolves that binding into a runtime MobProfileDocument
 * cached per entity. Only the file reference, the profile id and the enabled flag live on the NPC;
 * the document itself is a file in the shared combat JSON store. An inline document left under
 * KEY_JSON is turned into a file the first time it is loaded or cloned. A cached profile is
 * reused while the binding keys and the store revision are unchanged. save, bindFile, clear and
 * restoreCloneSafeNbt rewrite or drop the keys and the cache entry.
 */
package net.lorvifen.cnpcirons;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.battleworks.BattleworkStore;
import net.lorvifen.cnpcirons.foundation.LorvifenPersistentData;
import net.lorvifen.cnpcirons.foundation.ServerJsonStorage;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public final class MobProfileStore {
    public static final String KEY_ENABLED = "drm.mob_profile.enabled";
    public static final String KEY_ID = "drm.mob_profile.id";
    public static final String KEY_FILE = "drm.mob_profile.file";
    /** An inline document; it is removed once ensureReference has written it to a file. */
    public static final String KEY_JSON = "drm.mob_profile.document";
    public static final String KEY_SCHEMA = "drm.mob_profile.schema";
    /** Child of the shared clone root in the entity tag. */
    private static final String CLONE_CHILD = "MobProfile";
    private static final List<String> KEYS = List.of(KEY_ENABLED, KEY_ID, KEY_FILE, KEY_SCHEMA);
    private static final Map<LivingEntity, Cached> CACHE = new WeakHashMap<>();

    private MobProfileStore() {
    }

    /** An editable copy of the runtime profile. */
    public static MobProfileDocument load(LivingEntity npc) {
        return loadRuntime(npc).copy();
    }

    /**
     * Runtime view shared by combat code. An NPC without a binding gets a fresh disabled empty
     * profile; a bound NPC gets its cached profile until the binding or the store changes.
     */
    public static MobProfileDocument loadRuntime(LivingEntity npc) {
        if (npc == null || !bound(npc)) {
            return MobProfileDocument.empty();
        }
        NpcCombatDocuments files = NpcCombatData.files();
        long revision = files.revision();
        Cached old = CACHE.get(npc);
        if (old != null && old.binding.matches(files, read(npc, KEY_FILE), read(npc, KEY_ID), read(npc, KEY_ENABLED))) {
            return old.profile;
        }
        try {
            ensureReference(npc);
            NpcCombatDocuments.Document source = files.load(read(npc, KEY_FILE));
            MobProfileDocument profile = MobProfileDocument.fromJson(source.json);
            // The enabled key overrides the file's flag; a blank key keeps it.
            String enabled = read(npc, KEY_ENABLED);
            if (!enabled.isBlank()) {
                profile.enabled = Boolean.parseBoolean(enabled);
            }
            String id = read(npc, KEY_ID);
            if (!id.isBlank()) {
                profile.profileId = id;
            }
            profile.clamp();
            CACHE.put(npc, new Cached(binding(npc, files, revision), source, profile));
            // A different file object means the profile changed under a running pattern.
            if (old != null && old.source != source) {
                MobProfileRuntimeController.interrupt(npc);
            }
            return profile;
        } catch (IOException | RuntimeException error) {
            // The failure is cached under the current binding, so the file is not read again
            // every tick; the NPC runs no profile meanwhile.
            MobProfileDocument disabled = MobProfileDocument.empty();
            CACHE.put(npc, new Cached(binding(npc, files, revision), null, disabled));
            CnpcIronsSpellBridgeMod.log("Mob profile JSON unavailable for NPC " + npc.getUUID()
                    + " file=" + read(npc, KEY_FILE) + " id=" + read(npc, KEY_ID)
                    + ": " + error.getMessage());
            return disabled;
        }
    }

    /**
     * Writes the profile into {@code path}, or into the NPC's bound file when the path is blank
     * and the profile id is the bound one; otherwise a new file named after the profile id is
     * made. The NPC is then bound to the written file.
     */
    public static void save(LivingEntity npc, MobProfileDocument profile, String path) {
        if (npc == null || profile == null) {
            return;
        }
        profile.clamp();
        try {
            NpcCombatDocuments files = NpcCombatData.files();
            boolean noPath = path == null || path.isBlank();
            String ref = noPath ? read(npc, KEY_FILE) : files.reference(path);
            if (noPath && !profile.profileId.equals(read(npc, KEY_ID))) {
                ref = "";
            }
            String json = profile.toJson();
            ref = ref.isBlank() ? files.migrate(fileName(profile.profileId), json) : files.save(ref, json);
            bind(npc, profile, ref);
            ServerJsonStorage.clearCache();
        } catch (IOException error) {
            throw new IllegalStateException("Mob profile JSON was not saved: " + error.getMessage(), error);
        }
    }

    /** Binds the NPC to an existing file; an unreadable file throws before any key is written. */
    public static void bindFile(LivingEntity npc, MobProfileDocument profile, String path) {
        if (npc == null || profile == null) {
            return;
        }
        try {
            NpcCombatDocuments files = NpcCombatData.files();
            String ref = files.reference(path);
            files.invalidate(ref);
            files.load(ref);
            bind(npc, profile, ref);
        } catch (IOException error) {
            throw new IllegalArgumentException("Mob profile JSON could not be loaded: " + error.getMessage(), error);
        }
    }

    public static void clear(LivingEntity npc) {
        if (npc == null) {
            return;
        }
        CompoundTag data = LorvifenPersistentData.get(npc);
        for (String key : KEYS) {
            data.remove(key);
        }
        data.remove(KEY_JSON);
        CACHE.remove(npc);
    }

    /** Cheap check; it never reads the JSON file. */
    public static boolean isManagedFast(LivingEntity npc) {
        return bound(npc) && Boolean.parseBoolean(read(npc, KEY_ENABLED));
    }

    /** Turns an inline document into a file first, so clones share the file reference. */
    public static void writeCloneSafeNbt(LivingEntity npc, CompoundTag entityTag) {
        if (npc == null || entityTag == null) {
            return;
        }
        if (bound(npc)) {
            try {
                ensureReference(npc);
            } catch (IOException error) {
                throw new IllegalStateException("Cannot migrate NPC mob profile JSON", error);
            }
        }
        NpcReferenceNbt.write(LorvifenPersistentData.get(npc), entityTag,
                BattleworkStore.CLONE_NBT_ROOT, CLONE_CHILD, KEYS, KEY_JSON);
    }

    public static void restoreCloneSafeNbt(LivingEntity npc, CompoundTag entityTag) {
        if (npc == null || entityTag == null) {
            return;
        }
        NpcReferenceNbt.restore(LorvifenPersistentData.get(npc), entityTag,
                BattleworkStore.CLONE_NBT_ROOT, CLONE_CHILD, KEYS, KEY_JSON);
        CACHE.remove(npc);
    }

    private static void bind(LivingEntity npc, MobProfileDocument profile, String ref) {
        CompoundTag data = LorvifenPersistentData.get(npc);
        data.putString(KEY_FILE, ref);
        data.putString(KEY_ID, profile.profileId);
        data.putString(KEY_ENABLED, Boolean.toString(profile.enabled));
        data.putString(KEY_SCHEMA, MobProfileDocument.SCHEMA);
        data.remove(KEY_JSON);
        CACHE.remove(npc);
        loadRuntime(npc);
    }

    private static void ensureReference(LivingEntity npc) throws IOException {
        if (!read(npc, KEY_FILE).isBlank()) {
            return;
        }
        String json = read(npc, KEY_JSON);
        // Without inline JSON the id is needed as it is, to find the file that holds it.
        String ref = NpcCombatData.files().migrate(json.isBlank() ? read(npc, KEY_ID) : fileName(read(npc, KEY_ID)), json);
        CompoundTag data = LorvifenPersistentData.get(npc);
        data.putString(KEY_FILE, ref);
        data.remove(KEY_JSON);
    }

    /** A profile without an id is the NPC's inline profile and is filed under that name. */
    private static String fileName(String profileId) {
        return profileId == null || profileId.isBlank() ? "inline_mob_profile" : profileId;
    }

    /** Bound when there is a file reference, an inline document, or the schema marker with an id. */
    private static boolean bound(LivingEntity npc) {
        return npc != null && (!read(npc, KEY_FILE).isBlank()
                || LorvifenPersistentData.get(npc).getString(KEY_JSON).isPresent()
                || MobProfileDocument.SCHEMA.equals(read(npc, KEY_SCHEMA)) && !read(npc, KEY_ID).isBlank());
    }

    private static NpcCombatDocuments.Binding binding(LivingEntity npc, NpcCombatDocuments files, long revision) {
        return new NpcCombatDocuments.Binding(files, revision, read(npc, KEY_FILE), read(npc, KEY_ID), read(npc, KEY_ENABLED));
    }

    private static String read(LivingEntity npc, String key) {
        return npc == null ? "" : LorvifenPersistentData.get(npc).getStringOr(key, "");
    }

    private record Cached(NpcCombatDocuments.Binding binding, NpcCombatDocuments.Document source,
            MobProfileDocument profile) {
    }
}
