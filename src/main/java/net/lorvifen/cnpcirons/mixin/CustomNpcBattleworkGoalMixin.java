/*
 * Targets EntityNPCInterface and extends Mob, so the injected code can use inherited
 * members such as goalSelector and isAlive.
 */
package net.lorvifen.cnpcirons.mixin;

import net.lorvifen.cnpcirons.NpcSpellCaster;
import net.lorvifen.cnpcirons.battleworks.BattleworkCombatGoal;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the combat movement goal whenever a custom NPC updates its tasks and
 * finishes spell facing after each tick.
 */
@Pseudo
@Mixin(targets = "noppes.npcs.entity.EntityNPCInterface", remap = false)
public abstract class CustomNpcBattleworkGoalMixin extends Mob {
    /**
     * Exists only so the class compiles against the Mob constructor.
     */
    protected CustomNpcBattleworkGoalMixin(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /**
     * RETURN runs the facing step after the NPC's own tick logic has finished.
     */
    @Inject(method = {"tick()V", "method_5773()V"}, at = @At("RETURN"), require = 1, remap = false)
    private void lorvifenBattleworks$finishFacing(CallbackInfo ci) {
        NpcSpellCaster.finishFacingTick(this);
    }

    @Inject(method = "updateTasks()V", at = @At("RETURN"), require = 1, remap = false)
    private void lorvifenBattleworks$installCombatMovement(CallbackInfo ci) {
        // The goal is added only when level() is non-null, its isClientSide() is false, and
        // isAlive is true. Each qualifying updateTasks return builds a new
        // BattleworkCombatGoal instance.
        if (level() != null && !level().isClientSide() && isAlive()) {
            // Priority 0 puts the combat goal ahead of the NPC's own goals.
            goalSelector.addGoal(0, new BattleworkCombatGoal(this));
        }
    }
}
