/*
 * Pushes a profile's appearance onto a supported NPC in two steps. First, legacy GeckoLib fields
 * are migrated into the NPC model settings when the NPC has none. Second, a texture source is
 * picked by textureMode. The texture step runs whether or not migration happened, and a blank
 * source leaves the current texture untouched.
 */
package net.lorvifen.cnpcirons;

import com.google.gson.JsonObject;

import java.util.Locale;

import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelApi;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelSettings;
import net.lorvifen.cnpcirons.platform.BattleworkNpcAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/**
 * Applies a profile's appearance (legacy model migration and texture) to a supported NPC.
 */
public final class MobProfileAppearanceApplier {
    private MobProfileAppearanceApplier() {
    }

    public static void apply(LivingEntity entity, MobProfileDocument profile) {
        if (!BattleworkNpcAccess.supports(entity) || profile == null || profile.appearance == null) {
            return;
        }
        MobProfileDocument.Appearance appearance = profile.appearance;
        migrateLegacyModel(entity, appearance);
        // A null mode means "texture"; unknown modes also take the default branch.
        String mode = appearance.textureMode == null
            ? "texture"
            : appearance.textureMode.trim().toLowerCase(Locale.ROOT);
        String source = switch (mode) {
            // Gives "player:" followed by the trimmed name, or blank when there is no name.
            case "player" -> blank(appearance.texturePlayer) ? "" : "player:" + appearance.texturePlayer.trim();
            // Passed through untrimmed; a null or blank URL is skipped below.
            case "url" -> appearance.textureUrl;
            // textureId is used only if it parses as an Identifier; otherwise the source is blank
            // and no texture is set.
            default -> resourceOr(appearance.textureId, "");
        };
        if (!blank(source)) {
            BattleworkNpcAccess.texture(entity, source);
        }
    }

    /**
     * Moves a legacy GeckoLib appearance section into the NPC model settings, unless the NPC already has settings.
     * Returns {@code true} when it saves full model settings.
     */
    public static boolean migrateLegacyModel(
        LivingEntity entity,
        MobProfileDocument.Appearance appearance
    ) {
        if (entity == null || appearance == null || !appearance.useGeckoLibModel) {
            return false;
        }
        // The legacy JSON is built before the settings check, and is discarded when the NPC
        // already has settings.
        JsonObject legacy = new JsonObject();
        legacy.addProperty("useGeckoLibModel", true);
        legacy.addProperty("geckoModelId", appearance.geckoModelId);
        legacy.addProperty("geckoAnimationFile", appearance.geckoAnimationFile);
        legacy.addProperty("geckoIdleAnimation", appearance.geckoIdleAnimation);
        legacy.addProperty("geckoWalkAnimation", appearance.geckoWalkAnimation);
        legacy.addProperty("geckoAttackAnimation", appearance.geckoAttackAnimation);
        legacy.addProperty("geckoHurtAnimation", appearance.geckoHurtAnimation);
        legacy.addProperty("scale", Double.valueOf(appearance.scale));
        if (NpcModelApi.hasSettings(entity)) {
            return false;
        }
        NpcModelSettings migrated = NpcModelSettings.fromLegacyAppearance(legacy);
        // Saves only if the converted settings actually use GeckoLib, and returns whether the
        // checked save succeeded.
        return migrated.usesGeckoLib()
            && NpcModelApi.saveSettingsChecked(entity, migrated).success();
    }

    /**
     * Returns the trimmed value when it parses as an identifier, otherwise the fallback, reading a
     * null fallback as blank.
     */
    private static String resourceOr(String value, String fallback) {
        String clean = value == null ? "" : value.trim();
        if (!clean.isBlank()) {
            try {
                Identifier.parse(clean);
                return clean;
            } catch (RuntimeException ignored) {
            }
        }
        return fallback == null ? "" : fallback;
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }
}
