/*
 * Binds an NPC to an externally stored combat JSON through string keys in its persistent data, and
 * resolves that binding into a runtime BattleworkDocument cached per entity. loadRuntime is the
 * central path: unbound NPCs fall back to the legacy mob profile, while bound ones are reloaded
 * only when the cached binding no longer matches the file store and the current keys. save,
 * bindFile, clear and restoreCloneSafeNbt rewrite or drop the keys and remove the cache entry, so
 * the next loadRuntime resolves again; bind reloads at once. An inline document under KEY_JSON is
 * migrated into a file reference by ensureReference before loading or cloning.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.MobProfileStore;
import net.lorvifen.cnpcirons.NpcCombatData;
import net.lorvifen.cnpcirons.NpcCombatDocuments;
import net.lorvifen.cnpcirons.NpcReferenceNbt;
import net.lorvifen.cnpcirons.foundation.LorvifenPersistentData;
import net.lorvifen.cnpcirons.foundation.ServerJsonStorage;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/** Runtime Battleworks plus a server-side cache of the externally stored combat JSON. */
public final class BattleworkStore
{
    public static final String KEY_ENABLED = "drm.battleworks.enabled";
    public static final String KEY_ID = "drm.battleworks.id";
    public static final String KEY_FILE = "drm.battleworks.file";
    /**
     * Holds an inline document rather than a file reference; it is removed once migrateRef has
     * turned it into a file.
     */
    public static final String KEY_JSON = "drm.battleworks.document";
    public static final String KEY_SCHEMA = "drm.battleworks.schema";
    public static final String CLONE_NBT_ROOT = "LorvifenBattleworks";
    /**
     * Binding keys that are cleared and copied to clones together; KEY_JSON is kept out and passed
     * to NpcReferenceNbt separately.
     */
    private static final List<String> KEYS = List.of(KEY_ENABLED, KEY_ID, KEY_FILE, KEY_SCHEMA);
    /**
     * Keys are held weakly, so entries disappear with their entity; each value keeps the binding
     * snapshot it was resolved under.
     */
    private static final Map<LivingEntity, Cached> CACHE = new WeakHashMap<>();

    private BattleworkStore()
    {
    }

    public static BattleworkDocument load(LivingEntity npc)
    {
        // Returns a copy so callers can edit it without changing the cached document that combat
        // code shares.
        return loadRuntime(npc).copy();
    }

    public static MobProfileDocument legacyRuntime(LivingEntity npc)
    {
        // Called for its side effect of filling the cache for a bound NPC before the stored legacy
        // profile is read.
        BattleworkDocument document = loadRuntime(npc);
        Cached cached = CACHE.get(npc);
        return cached != null ? cached.legacy : document.toLegacyProfile();
    }

    public static void clearCache()
    {
        CACHE.clear();
    }

    public static String reference(LivingEntity npc)
    {
        return read(npc, KEY_FILE);
    }

    /** Restores hit-region model changes for NPCs with an explicit Battleworks binding. */
    public static void initialize(LivingEntity npc)
    {
        // Only NPCs bound to a Battleworks JSON get their hit-region model change restored; others
        // are left alone.
        if (hasExplicit(npc))
        {
            BattleworkHitRegions.restoreModelChange(npc, loadRuntime(npc));
        }
    }

    /** Runtime view used during combat; the resolved document is cached per NPC. */
    public static BattleworkDocument loadRuntime(LivingEntity npc)
    {
        if (npc == null)
        {
            // A null NPC gets an empty document and nothing is cached.
            return BattleworkDocument.empty();
        }

        if (!hasExplicit(npc))
        {
            // Unbound NPCs are converted from the legacy mob profile on every call; nothing is
            // cached for them.
            return BattleworkDocument.fromLegacy(MobProfileStore.loadRuntime(npc));
        }

        NpcCombatDocuments files = NpcCombatData.files();
        // The revision is read before any loading, so the cached binding records the store state
        // this resolution was based on.
        long revision = files.revision();
        Cached old = CACHE.get(npc);
        // matches receives the current file store and the three binding keys; when it accepts, the
        // cached document is returned without reading the file.
        if (old != null && old.binding.matches(files, reference(npc),
                                               read(npc, KEY_ID), read(npc, KEY_ENABLED)))
        {
            return old.document;
        }

        try
        {
            // Migrates any inline document first, so requestedRef below is a file reference.
            ensureReference(npc);
            String requestedRef = reference(npc);
            NpcCombatDocuments.Document source;
            try
            {
                source = files.load(requestedRef);
            }
            catch (IOException loadError)
            {
                // When the bound file cannot be loaded, the id is used to find a moved file; if
                // that also fails, the recovery error is attached as suppressed and the original
                // load error reaches the outer catch.
                String recoveredRef;
                try
                {
                    recoveredRef = files.recoverMovedReference(
                            requestedRef, read(npc, KEY_ID));
                }
                catch (IOException recoveryError)
                {
                    loadError.addSuppressed(recoveryError);
                    throw loadError;
                }
                source = files.load(recoveredRef);
                // Persists the recovered reference and the file's id so later loads go straight to
                // the new location and the binding built below matches them.
                LorvifenPersistentData.get(npc).putString(KEY_FILE, recoveredRef);
                LorvifenPersistentData.get(npc).putString(KEY_ID, source.id());
                CnpcIronsSpellBridgeMod.log(
                        "Recovered moved Battleworks JSON for NPC "
                                + npc.getUUID() + " from=" + requestedRef
                                + " to=" + recoveredRef);
            }
            // Copies the shared source so the per-NPC overrides below never change it.
            BattleworkDocument document = source.battlework.copy();
            // The enabled key is a string: blank keeps the file's value, "true" enables, and any
            // other text such as "yes" parses to false.
            document.enabled = bool(read(npc, KEY_ENABLED), document.enabled);
            String id = read(npc, KEY_ID);
            // A non-blank stored id overrides the id from the file.
            if (!id.isBlank())
            {
                document.id = id;
            }
            MobProfileDocument legacy = document.toLegacyProfile();
            CACHE.put(npc, new Cached(binding(npc, files, revision), source, document, legacy));
            // Compares by identity: when the resolved source object differs from the one
            // previously cached, the running combat for this NPC is interrupted.
            if (old != null && old.source != source)
            {
                BattleworkRuntimeController.interrupt(npc);
            }
            return document;
        }
        catch (IOException | RuntimeException error)
        {
            // A failure caches a disabled empty document under the current binding, so calls do
            // not retry the file until the binding or revision check stops matching.
            BattleworkDocument disabled = BattleworkDocument.empty();
            disabled.enabled = false;
            CACHE.put(npc, new Cached(binding(npc, files, revision), null, disabled, disabled.toLegacyProfile()));
            CnpcIronsSpellBridgeMod.log("Battleworks JSON unavailable for NPC " + npc.getUUID()
                    + " file=" + reference(npc) + " id=" + read(npc, KEY_ID)
                    + ": " + error.getMessage());
            return disabled;
        }
    }

    public static void save(LivingEntity npc, BattleworkDocument document)
    {
        // An empty path means the file the NPC is already bound to.
        save(npc, document, "");
    }

    /**
     * Saves the document into {@code path}, or into the NPC's currently bound
     * Battleworks JSON when {@code path} is empty. When no path is given and the
     * document id differs from the bound id, a new file is created instead.
     */
    public static void save(LivingEntity npc, BattleworkDocument document, String path)
    {
        if (npc == null || document == null)
        {
            return;
        }

        // Clamps before serializing, so the JSON written and the document bound to the NPC hold
        // the same clamped values.
        document.clamp();
        try
        {
            String ref = path == null || path.isBlank()
                    ? reference(npc) : NpcCombatData.files().reference(path);
            // With no path, a changed id forces a new file: bound id "boss_a" with document id
            // "boss_b" blanks ref, so migrate below creates a file for "boss_b" and leaves the old
            // one untouched.
            if ((path == null || path.isBlank())
                    && !document.id.equals(read(npc, KEY_ID)))
            {
                ref = "";
            }
            // Protected default files are refused; the IOException becomes the
            // IllegalStateException below.
            if (!ref.isBlank() && ServerJsonStorage.isProtectedDefault("battlework", ref))
            {
                throw new IOException("Default combat JSON is read-only; use Save As");
            }
            String json = document.toJson();
            if (ref.isBlank())
            {
                ref = NpcCombatData.files().migrate(document.id, json);
            }
            else
            {
                ref = NpcCombatData.files().save(ref, json);
            }
            // bind rewrites the keys and reloads the runtime view; the shared JSON storage cache
            // is cleared afterwards.
            bind(npc, document, ref);
            ServerJsonStorage.clearCache();
        }
        catch (IOException error)
        {
            // Wraps the checked error as unchecked, keeping the original as the cause.
            throw new IllegalStateException("Combat JSON was not saved: " + error.getMessage(), error);
        }
    }

    public static void bindFile(LivingEntity npc, BattleworkDocument document, String path)
    {
        try
        {
            NpcCombatDocuments files = NpcCombatData.files();
            String ref = files.reference(path);
            files.invalidate(ref);
            // Loading before bind means an unreadable file throws before any binding key is
            // written.
            files.load(ref);
            bind(npc, document, ref);
        }
        catch (IOException error)
        {
            throw new IllegalArgumentException(
                    "Combat JSON could not be loaded: " + error.getMessage(), error);
        }
    }

    private static void bind(LivingEntity npc, BattleworkDocument document, String ref)
    {
        // Only the reference, id and enabled flag are stored on the NPC; the document body lives
        // in the file, any inline copy is removed, and the legacy profile and cache entry are
        // dropped before reloading.
        BattleworkHitRegions.reset(npc);
        CompoundTag data = LorvifenPersistentData.get(npc);
        data.putString(KEY_FILE, ref);
        data.putString(KEY_ID, document.id);
        data.putString(KEY_ENABLED, Boolean.toString(document.enabled));
        data.putString(KEY_SCHEMA, "lorvifen.battleworks.v1");
        data.remove(KEY_JSON);
        MobProfileStore.clear(npc);
        CACHE.remove(npc);
        loadRuntime(npc);
    }

    private static void ensureReference(LivingEntity npc) throws IOException
    {
        // Returns without change when a file reference already exists; otherwise the inline JSON
        // is migrated under the stored id and removed.
        if (!reference(npc).isBlank())
        {
            return;
        }
        String ref = NpcCombatData.files().migrate(
                read(npc, KEY_ID), read(npc, KEY_JSON));
        LorvifenPersistentData.get(npc).putString(KEY_FILE, ref);
        LorvifenPersistentData.get(npc).remove(KEY_JSON);
        MobProfileStore.clear(npc);
    }

    public static void clear(LivingEntity npc)
    {
        if (npc == null)
        {
            return;
        }
        // Removes every binding key and the inline JSON, then drops the cached entry and the
        // legacy profile.
        BattleworkHitRegions.reset(npc);
        for (String key : KEYS)
        {
            LorvifenPersistentData.get(npc).remove(key);
        }
        LorvifenPersistentData.get(npc).remove(KEY_JSON);
        CACHE.remove(npc);
        MobProfileStore.clear(npc);
    }

    public static boolean hasExplicit(LivingEntity npc)
    {
        // Bound when there is a file reference, an inline document, or the v1 schema marker
        // together with a non-blank id; && binds tighter than ||, so the schema check alone is not
        // enough.
        return npc != null && (!reference(npc).isBlank()
                || LorvifenPersistentData.get(npc).getString(KEY_JSON).isPresent()
                || "lorvifen.battleworks.v1".equals(read(npc, KEY_SCHEMA)) && !read(npc, KEY_ID).isBlank());
    }

    /** Cheap check; it never reads the JSON file. */
    public static boolean isManagedFast(LivingEntity npc)
    {
        // Reads only the stored keys; a blank enabled key counts as disabled here, unlike
        // loadRuntime, where blank keeps the file's value.
        return hasExplicit(npc) && bool(read(npc, KEY_ENABLED), false);
    }

    /**
     * Migrates an inline document to a file reference before the binding keys
     * are copied into the entity tag, so clones share the file reference.
     */
    public static void writeCloneSafeNbt(LivingEntity npc, CompoundTag entityTag)
    {
        if (npc == null || entityTag == null)
        {
            return;
        }
        // Migrating first means the entity tag carries a file reference, which clones then share.
        if (hasExplicit(npc))
        {
            try
            {
                ensureReference(npc);
            }
            catch (IOException error)
            {
                throw new IllegalStateException("Cannot migrate NPC combat JSON", error);
            }
        }
        NpcReferenceNbt.write(
                LorvifenPersistentData.get(npc), entityTag, CLONE_NBT_ROOT, "Document",
                KEYS, KEY_JSON);
    }

    public static void restoreCloneSafeNbt(LivingEntity npc, CompoundTag entityTag)
    {
        if (npc == null || entityTag == null)
        {
            return;
        }
        NpcReferenceNbt.restore(
                LorvifenPersistentData.get(npc), entityTag, CLONE_NBT_ROOT, "Document",
                KEYS, KEY_JSON);
        // The restored keys may point elsewhere, so the cached entry is dropped and the next
        // loadRuntime resolves again.
        CACHE.remove(npc);
    }

    private static NpcCombatDocuments.Binding binding(
            LivingEntity npc, NpcCombatDocuments files, long revision)
    {
        return new NpcCombatDocuments.Binding(
                files, revision, reference(npc), read(npc, KEY_ID), read(npc, KEY_ENABLED));
    }

    private static String read(LivingEntity npc, String key)
    {
        return npc == null ? "" : LorvifenPersistentData.get(npc).getStringOr(key, "");
    }

    private static boolean bool(String value, boolean fallback)
    {
        return value.isBlank() ? fallback : Boolean.parseBoolean(value);
    }

    private record Cached(
            NpcCombatDocuments.Binding binding, NpcCombatDocuments.Document source,
            BattleworkDocument document, MobProfileDocument legacy)
    {
    }
}
