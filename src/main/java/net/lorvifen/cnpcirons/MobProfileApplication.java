/*
 * Ties a profile to an NPC and applies it. applyToNpc either binds an existing file and reloads
 * the profile from the store, or saves the given profile under the path. It then imports any
 * stored NPC model snapshot before applying the appearance, and sets the base stats.
 * captureDrmNpcModel copies the NPC's model settings into the profile when DrmAccess is available.
 */
package net.lorvifen.cnpcirons;

import net.lorvifen.cnpcirons.battleworks.BattleworkRuntimeController;
import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelApi;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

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
        applyBaseStats(npc, profile.base);
    }

    /**
     * Sets the Stats section's health, walk speed and armor as the mob's base values, where it has
     * them; max health as a Battlework's npcStats sets it.
     */
    private static void applyBaseStats(LivingEntity npc, MobProfileDocument.Base base) {
        if (base == null) {
            return;
        }
        BattleworkRuntimeController.applyMaxHealth(npc, base.health);
        setBaseValue(npc, Attributes.MOVEMENT_SPEED, base.walkSpeed);
        setBaseValue(npc, Attributes.ARMOR, base.armor);
    }

    private static void setBaseValue(LivingEntity npc, Holder<Attribute> attribute, double value) {
        if (npc.getAttribute(attribute) != null) {
            npc.getAttribute(attribute).setBaseValue(value);
        }
    }
}
