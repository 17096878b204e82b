/*
 * Injects at the head of DataScript.runScript and uses the shadowed npc field to decide whether
 * the script may run. Cancelling there skips the entire run for every EnumScriptType.
 */
package net.lorvifen.cnpcirons.mixin;

import net.lorvifen.cnpcirons.battleworks.BattleworkStore;

import noppes.npcs.api.event.Event;
import noppes.npcs.constants.EnumScriptType;
import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels CustomNPCs scripts for managed NPCs whose combat profile asks to
 * suppress them.
 */
@Pseudo
@Mixin(targets = "noppes.npcs.entity.data.DataScript", remap = false)
public abstract class CustomNpcBattleworkScriptMixin {
    @Shadow
    private EntityNPCInterface npc;

    /**
     * require = 0 means a runScript signature mismatch leaves the script path untouched instead of
     * failing.
     */
    @Inject(method = "runScript", at = @At("HEAD"), cancellable = true, require = 0)
    private void battleworks$suppressOwnedScripts(
        EnumScriptType type, Event event, CallbackInfo ci
    ) {
        // Unmanaged NPCs return before loadRuntime, so the runtime config is read only for managed
        // ones.
        if (npc == null || !BattleworkStore.isManagedFast(npc)) return;
        if (BattleworkStore.loadRuntime(npc).combat.suppressCustomNpcScripts) ci.cancel();
    }
}
