/*
 * Changes how GlyphRenderState draws text when the open screen's class lies in the mod's package
 * and the glyph lands at low pixel density. In that case textureSetup returns a linear,
 * clamp-to-edge sampler in place of its normal result, and buildVertices appends two more copies
 * of styled glyphs after the normal vertices. Both hooks decide through battleworks$smallEditor,
 * which reads the glyph's pose and the window's GUI scale on every call.
 */
package net.lorvifen.cnpcirons.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.textures.FilterMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.state.gui.GlyphRenderState;

import org.joml.Matrix3x2fc;
import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GlyphRenderState.class)
abstract class EditorFontSamplingMixin {
    @Shadow public abstract Matrix3x2fc pose();
    @Shadow public abstract TextRenderable renderable();

    @Inject(method = "textureSetup", at = @At("HEAD"), cancellable = true)
    private void battleworks$sampleEditorFont(CallbackInfoReturnable<TextureSetup> callback) {
        // Returning without setting a value lets the original textureSetup run unchanged.
        if (!battleworks$smallEditor()) return;
        // Small glyphs on this mod's screens are sampled with linear filtering.
        callback.setReturnValue(TextureSetup.singleTextureWithLightmap(renderable().textureView(),
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR)));
    }

    @Inject(method = "buildVertices", at = @At("TAIL"))
    private void battleworks$composeSmallEditorGlyph(VertexConsumer vertices, CallbackInfo callback) {
        if (!(renderable() instanceof TextRenderable.Styled) || !battleworks$smallEditor()) return;
        // Styled glyphs are drawn twice more at full brightness.
        Matrix4f transform = new Matrix4f().mul(pose());
        // Each render call appends a full copy of the glyph to the same consumer, so with the
        // original pass the glyph is laid down three times.
        renderable().render(transform, vertices, 15728880, true);
        renderable().render(transform, vertices, 15728880, true);
    }

    @Unique
    private boolean battleworks$smallEditor() {
        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = minecraft.gui.screen();
        // A null screen, such as when only the in-game HUD is shown, always yields false.
        if (screen == null || !screen.getClass().getName().startsWith("net.lorvifen.cnpcirons.")) return false;

        Matrix3x2fc transform = pose();
        // Each hypot gives the length of one basis column, the scale along that axis. For example,
        // a pose scaled by 0.5 at GUI scale 3 gives density 1.5, below 2.0, so the glyph counts as
        // small; at GUI scale 4 it gives 2.0 and does not.
        double scaleX = Math.hypot(transform.m00(), transform.m01());
        double scaleY = Math.hypot(transform.m10(), transform.m11());
        double density = Math.min(scaleX, scaleY) * minecraft.getWindow().getGuiScale();
        return density < 2.0;
    }
}
