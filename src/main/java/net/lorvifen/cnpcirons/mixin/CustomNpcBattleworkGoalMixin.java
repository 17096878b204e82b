/*
 * Targets EntityNPCInterface and extends class_1308, so the injected code can use inherited
 * members such as field_6201 and method_5805.
 */
package net.lorvifen.cnpcirons.mixin;

import net.lorvifen.cnpcirons.NpcSpellCaster;
import net.lorvifen.cnpcirons.battleworks.BattleworkCombatGoal;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1937;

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
public abstract class CustomNpcBattleworkGoalMixin extends class_1308 {
    /**
     * Exists only so the class compiles against the class_1308 constructor.
     */
    protected CustomNpcBattleworkGoalMixin(class_1299<? extends class_1308> type, class_1937 level) {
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
        // The goal is added only when method_37908() is non-null, its field_9236 is false, and
        // method_5805 is true. Each qualifying updateTasks return builds a new
        // BattleworkCombatGoal instance.
        if (method_37908() != null && !method_37908().field_9236 && method_5805()) {
            // Priority 0 puts the combat goal ahead of the NPC's own goals.
            field_6201.method_6277(0, new BattleworkCombatGoal(this));
        }
    }
}
