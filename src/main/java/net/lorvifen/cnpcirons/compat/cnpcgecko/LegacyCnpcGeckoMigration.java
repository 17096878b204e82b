/*
 * Converts legacy cnpcgeckoaddon string keys from an entity's NBT into NpcModelSettings when the
 * load hook calls it. migrateIfNeeded builds geckolib settings from the tag and maps the two old
 * default asset paths to replacement defaults. It then copies the animation clip names and saves
 * the settings. Last, migrateTexture moves the skin data through CustomNpcAccess and calls
 * updateClient.
 */
package net.lorvifen.cnpcirons.compat.cnpcgecko;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.compat.CustomNpcAccess;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelApi;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelSettings;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/** Upgrades old cnpcgeckoaddon NPC data when that addon is not loaded. */
public final class LegacyCnpcGeckoMigration {
    /**
     * These are the tag types the string and compound lookups below accept; 8 and 10 are the
     * standard NBT string and compound tag ids.
     */
    private static final int TAG_STRING = 8, TAG_COMPOUND = 10;

    private static final String OLD_DEFAULT_MODEL =
        "cnpcgeckoaddon:geo/geo_npc.geo.json";
    private static final String OLD_DEFAULT_ANIMATION =
        "cnpcgeckoaddon:animations/geo_npc.animation.json";
    private static final String DEFAULT_TEXTURE =
        "customnpcs:textures/entity/humanmale/steve.png";

    private LegacyCnpcGeckoMigration() {}

    /**
     * Reads the old cnpcgeckoaddon keys directly so migration works even if
     * cnpcgeckoaddon is missing.
     */
    public static boolean migrateIfNeeded(LivingEntity entity, CompoundTag tag) {
        // Returns false without writing in any of these cases: the entity, tag or level() is null;
        // isClientSide() is true; cnpcgeckoaddon is loaded; NpcModelApi already has settings;
        // or Model is not a string tag.
        if (entity == null || tag == null || entity.level() == null
            || entity.level().isClientSide()
            || FabricLoader.getInstance().isModLoaded("cnpcgeckoaddon")
            || NpcModelApi.hasSettings(entity)
            || tag.getString("Model").isEmpty()) return false;

        String oldModel = text(tag, "Model", "").trim();
        // A Model key that is present but blank after trimming is not treated as legacy data.
        if (oldModel.isBlank()) return false;

        NpcModelSettings s = NpcModelSettings.defaults();
        s.provider = "geckolib";
        s.model = migrateModelPath(oldModel);
        // A missing or blank AnimFile falls back to the old default animation, which
        // migrateAnimationPath then maps to the new default.
        s.animation = migrateAnimationPath(text(tag, "AnimFile",
            OLD_DEFAULT_ANIMATION));
        s.setClip("idle", text(tag, "IdleAnim", "idle"));
        s.setClip("walk", text(tag, "WalkAnim", "walk"));
        s.setClip("attack", text(tag, "AttackAnim", "attack"));
        s.setClip("hurt", text(tag, "HurtAnim", "hurt"));
        // Death takes its clip from s.clip("hurt"), read after the hurt clip is set, so no
        // separate legacy death key is read.
        s.setClip("death", s.clip("hurt"));
        NpcModelApi.saveSettings(entity, s);
        // Texture migration runs only after the model settings are saved, and it does nothing for
        // entities CustomNpcAccess.isNpc rejects.
        migrateTexture(entity, tag);
        CnpcIronsSpellBridgeMod.log("migrated legacy CNPC Gecko NPC "
            + entity.getUUID() + " to DRM NPC Basic model settings.");
        return true;
    }

    private static void migrateTexture(LivingEntity entity, CompoundTag tag) {
        if (!CustomNpcAccess.isNpc(entity)) return;
        // UsingSkinUrl selects the source: 2 reads SkinUrl, 1 reads a player name, and any other
        // value uses Texture, defaulting to DEFAULT_TEXTURE.
        int mode = tag.getByteOr("UsingSkinUrl", (byte) 0);
        if (mode == 2) {
            CustomNpcAccess.skinUrl(entity, text(tag, "SkinUrl", ""));
        } else if (mode == 1) {
            // SkinUsername is read in either shape: a compound holding a Name string, or a plain
            // string.
            if (tag.getCompound("SkinUsername").isPresent()) {
                CustomNpcAccess.skinPlayer(
                    entity, text(tag.getCompoundOrEmpty("SkinUsername"), "Name", ""));
            } else {
                CustomNpcAccess.skinPlayer(entity, text(tag, "SkinUsername", ""));
            }
        } else {
            CustomNpcAccess.texture(entity, text(tag, "Texture", DEFAULT_TEXTURE));
        }
        CustomNpcAccess.updateClient(entity);
    }

    /** Preserves custom models and replaces only the old addon's fallback asset. */
    private static String migrateModelPath(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        // The comparison is case-insensitive after trimming and converting backslashes to forward
        // slashes. So "CNPCGECKOADDON:geo\geo_npc.geo.json" also maps to the default zombie
        // geometry. Any other value is returned cleaned but otherwise unchanged.
        return OLD_DEFAULT_MODEL.equalsIgnoreCase(clean)
            ? "geometry/default_zombie.geo.json" : clean;
    }

    /** Preserves custom animations and replaces only the old addon's default animation. */
    private static String migrateAnimationPath(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        return OLD_DEFAULT_ANIMATION.equalsIgnoreCase(clean)
            ? "animations/default_zombie.animation.json" : clean;
    }

    private static String text(CompoundTag tag, String key, String fallback) {
        // Returns the fallback (or "" if the fallback is null) when the key is absent, is not a
        // string tag, or is blank after trimming. Otherwise it returns the trimmed value.
        if (tag == null || key == null
            || tag.getString(key).isEmpty()) return fallback == null ? "" : fallback;
        String v = tag.getStringOr(key, "").trim();
        return v.isBlank() ? (fallback == null ? "" : fallback) : v;
    }
}
