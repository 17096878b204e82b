/*
 * Ties a profile to an NPC and applies it. applyToNpc either binds an existing file and reloads
 * the profile from the store, or saves the given profile under the path. It then imports any
 * stored NPC model snapshot before applying the appearance. captureDrmNpcModel copies the NPC's
 * model settings into the profile when DrmAccess is available.
 */
package net.lorvifen.cnpcirons;

import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelApi;
import net.minecraft.world.entity.LivingEntity;

public final class MobProfileApplication {
    private MobProfileApplication() {
    }

    public static void captureDrmNpcModel(LivingEntity npc, MobProfileDocument profile) {
        if (npc == null || profile == null) {
            return;
        }
        if (DrmAccess.available()) {
            profile.setDrmNpcModel(NpcModelApi.exportSettingsJson(npc));
        }
    }

    public static void applyToNpc(LivingEntity npc, MobProfileDocument profile) {
        // Saves under an empty path without binding.
        applyToNpc(npc, profile, "", false);
    }

    public static void applyToNpc(
        LivingEntity npc,
        MobProfileDocument profile,
        String path,
        boolean bindExisting
    ) {
        if (npc == null || profile == null) {
            return;
        }
        if (bindExisting) {
            MobProfileStore.bindFile(npc, profile, path);
            // After binding, the stored copy replaces the argument, so later steps use what the
            // store holds rather than the caller's object.
            profile = MobProfileStore.load(npc);
        } else {
            MobProfileStore.save(npc, profile, path);
        }
        if (profile.hasDrmNpcModel()) {
            NpcModelApi.importSettingsJson(npc, profile.drmNpcModelSnapshot());
        }
        MobProfileAppearanceApplier.apply(npc, profile);
    }
}
