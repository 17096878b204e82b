/*
 * Writes and reads the battlework, mob profile and spell config data in the NPC's own NBT, at the
 * TAIL of the save and load methods. The load order differs from the save order: the mob profile
 * is restored before the battlework store. Legacy model migration runs last, on the same tag.
 */
package net.lorvifen.cnpcirons.mixin;

import net.lorvifen.cnpcirons.MobProfileStore;
import net.lorvifen.cnpcirons.NpcSpellConfigStore;
import net.lorvifen.cnpcirons.battleworks.BattleworkStore;
import net.lorvifen.cnpcirons.compat.cnpcgecko.LegacyCnpcGeckoMigration;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "noppes.npcs.entity.EntityNPCInterface", remap = false)
public abstract class CustomNpcSpellBridgeNbtMixin {
    @Inject(
        method = {"addAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V",
            "method_5652(Lnet/minecraft/class_2487;)V"},
        at = @At("TAIL"), require = 1, remap = false)
    private void cnpcirons$saveCloneSafeNbt(CompoundTag tag, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not declared as
        // LivingEntity. Any target instance that is not a LivingEntity is skipped.
        if ((Object) this instanceof LivingEntity entity) {
            BattleworkStore.writeCloneSafeNbt(entity, tag);
            MobProfileStore.writeCloneSafeNbt(entity, tag);
            NpcSpellConfigStore.writeCloneSafeNbt(entity, tag);
        }
    }

    @Inject(
        method = {"readAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V",
            "method_5749(Lnet/minecraft/class_2487;)V"},
        at = @At("TAIL"), require = 1, remap = false)
    private void cnpcirons$loadCloneSafeNbt(CompoundTag tag, CallbackInfo ci) {
        if ((Object) this instanceof LivingEntity entity) {
            MobProfileStore.restoreCloneSafeNbt(entity, tag);
            BattleworkStore.restoreCloneSafeNbt(entity, tag);
            NpcSpellConfigStore.restoreCloneSafeNbt(entity, tag);
            // Runs after all three restores and returns false without writing when the tag holds
            // no legacy Model string or its other checks fail.
            LegacyCnpcGeckoMigration.migrateIfNeeded(entity, tag);
        }
    }
}
