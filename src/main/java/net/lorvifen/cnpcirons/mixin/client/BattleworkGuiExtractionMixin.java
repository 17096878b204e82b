/*
 * Adds extra state to GuiGraphicsExtractor and exposes it through DrmGuiExtraction: the render
 * state, the deferred tooltip, a current tint color and a stack of clip rectangles. The color
 * argument of every blit and tiled blit is multiplied by the tint before the original method runs.
 * enableScissor pushes a rectangle clipped to its parent, and disableScissor pops one, so the two
 * calls must stay paired.
 */
package net.lorvifen.cnpcirons.mixin.client;

import java.util.ArrayDeque;
import java.util.Deque;

import net.lorvifen.cnpcirons.foundation.client.compat.DrmGuiExtraction;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmGuiTint;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiGraphicsExtractor.class)
abstract class BattleworkGuiExtractionMixin implements DrmGuiExtraction {
    @Shadow @Final private GuiRenderState guiRenderState;
    @Shadow private Runnable deferredTooltip;
    @Unique private final Deque<ScreenRectangle> battleworks$scissors = new ArrayDeque<>();
    /**
     * Starts at -1, with all bits set, and changes only through battleworks$tint(int); both blit
     * hooks read it on every call.
     */
    @Unique private int battleworks$tint = -1;

    @Override public GuiRenderState battleworks$guiState() { return guiRenderState; }
    /**
     * peekLast on an empty ArrayDeque returns null, so callers get null when no scissor is active.
     */
    @Override public ScreenRectangle battleworks$scissor() { return battleworks$scissors.peekLast(); }
    @Override public int battleworks$tint() { return battleworks$tint; }
    @Override public void battleworks$tint(int color) { battleworks$tint = color; }
    @Override public Runnable battleworks$tooltip() { return deferredTooltip; }
    @Override public void battleworks$tooltip(Runnable tooltip) { deferredTooltip = tooltip; }

    /**
     * ordinal counts only int parameters: four ints come before the trailing one in this
     * signature, so ordinal 4 selects that last int, the color.
     */
    @ModifyVariable(
            method = "innerBlit(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;Lcom/mojang/renderpearl/api/textures/GpuTextureView;Lcom/mojang/renderpearl/api/textures/GpuSampler;IIIIFFFFI)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 4)
    private int battleworks$tintBlit(int color) {
        // Multiplies the blit color by the currently active tint.
        return DrmGuiTint.multiply(color, battleworks$tint);
    }

    /**
     * ordinal 6 selects the seventh int parameter of innerTiledBlit.
     */
    @ModifyVariable(method = "innerTiledBlit", at = @At("HEAD"), argsOnly = true, ordinal = 6)
    private int battleworks$tintTiles(int color) {
        return DrmGuiTint.multiply(color, battleworks$tint);
    }

    @Inject(method = "enableScissor", at = @At("TAIL"))
    private void battleworks$pushScissor(int x0, int y0, int x1, int y1, CallbackInfo ci) {
        GuiGraphicsExtractor graphics = (GuiGraphicsExtractor) (Object) this;
        // Reversed corners clamp to zero size; for example, x0 = 50 and x1 = 30 gives width 0. The
        // rectangle is then mapped through the current pose, so the stack holds bounds already
        // transformed.
        ScreenRectangle rectangle = new ScreenRectangle(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0))
                .transformMaxBounds(graphics.pose());
        ScreenRectangle parent = battleworks$scissors.peekLast();
        // With an empty stack the whole GUI area acts as the parent.
        if (parent == null) parent = new ScreenRectangle(0, 0, graphics.guiWidth(), graphics.guiHeight());
        ScreenRectangle clipped = rectangle.intersection(parent);
        // A rectangle that does not overlap its parent is pushed as empty rather than null, so
        // nested pushes still find a parent and every push stays matched by one pop.
        battleworks$scissors.addLast(clipped == null ? ScreenRectangle.empty() : clipped);
    }

    @Inject(method = "disableScissor", at = @At("TAIL"))
    private void battleworks$popScissor(CallbackInfo ci) { battleworks$scissors.removeLast(); }
}
