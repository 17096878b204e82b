/*
 * Reruns the glyph draw twice at the tail of BakedGlyph's render when the glyph is opaque, lit with
 * exactly 0xF000F0, on a screen whose class lies under net.lorvifen.cnpcirons., and drawn below two
 * device pixels per unit; a per-instance flag around the reruns stops them from recursing.
 */
package net.lorvifen.cnpcirons.mixin.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.gui.screens.Screen;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On this mod's screens, draws opaque full-bright glyphs rendered at a small
 * on-screen scale two more times so thin strokes keep their coverage.
 */
@Mixin(BakedGlyph.class)
abstract class EditorGlyphCoverageMixin {
    @Unique private boolean battleworks$compositing;

    @Shadow public abstract void render(
            boolean italic, float x, float y, Matrix4f pose,
            VertexConsumer buffer, float red, float green, float blue,
            float alpha, int packedLight);

    @Inject(method = "render", at = @At("TAIL"))
    private void battleworks$composeSmallEditorGlyph(
            boolean italic, float x, float y, Matrix4f pose,
            VertexConsumer buffer, float red, float green, float blue,
            float alpha, int packedLight, CallbackInfo callback) {
        // Stacking translucent passes would raise their visible opacity, so those glyphs are left
        // alone.
        if (battleworks$compositing || alpha < 0.99f
                || packedLight != 0xF000F0) return;
        Minecraft client = Minecraft.getInstance();
        Screen screen = client.gui.screen();
        if (screen == null || !((Object) screen).getClass().getName().startsWith(
                "net.lorvifen.cnpcirons.")) return;
        double guiScale = client.getWindow().getGuiScale();
        // Column lengths give each axis's scale even under rotation; at GUI scale 3 a 0.5 scale
        // gives 1.5 and is thickened, while 1.0 at GUI scale 2 reaches 2.0 and returns.
        double scaleX = Math.hypot(pose.m00(), pose.m01());
        double scaleY = Math.hypot(pose.m10(), pose.m11());
        if (Math.min(scaleX, scaleY) * guiScale >= 2.0) return;

        // Guard keeps the extra passes from triggering this injection again.
        battleworks$compositing = true;
        try {
            render(italic, x, y, pose, buffer, red, green, blue,
                    alpha, packedLight);
            render(italic, x, y, pose, buffer, red, green, blue,
                    alpha, packedLight);
        } finally {
            // Reset in finally so an exception in a pass cannot leave the flag set and disable the
            // extra passes for this instance.
            battleworks$compositing = false;
        }
    }
}
