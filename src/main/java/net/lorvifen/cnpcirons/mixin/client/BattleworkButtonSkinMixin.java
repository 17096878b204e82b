/*
 * Intercepts the start of extractWidgetRenderState on every AbstractButton. For button classes in
 * the mod's package, it calls the shadowed extractContents directly and cancels, so the rest of
 * the default extraction never runs for them. Buttons of any other class fall through unchanged.
 */
package net.lorvifen.cnpcirons.mixin.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbstractButton.class, priority = 1100)
public abstract class BattleworkButtonSkinMixin {
    @Shadow
    protected abstract void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    /**
     * Buttons from this mod skip the default button surface and only extract
     * their own contents.
     */
    @Inject(method = "extractWidgetRenderState", at = @At("HEAD"), cancellable = true)
    private void battleworks$ownSurface(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // getClass() reports the runtime subclass, so the prefix test matches subclasses declared
        // under the mod's package and never AbstractButton itself.
        if (!getClass().getName().startsWith("net.lorvifen.cnpcirons.")) return;
        extractContents(graphics, mouseX, mouseY, partialTick);
        ci.cancel();
    }
}
