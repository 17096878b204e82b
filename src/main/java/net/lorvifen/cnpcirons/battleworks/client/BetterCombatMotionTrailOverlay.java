/*
 * Draws a swept arc on the HUD near the screen centre for the configured duration after each
 * attack, fading as the time passes. bootstrap registers the HUD callback once. onAttackStart
 * records the start time and flips which side the arc sweeps on, so consecutive attacks alternate.
 * Each frame onRenderGui turns elapsed time into progress from 0 to 1, and drawArc places coloured
 * squares along the arc.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import net.lorvifen.cnpcirons.fabric.FabricCallbacks;
import net.lorvifen.cnpcirons.fabric.FabricEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class BetterCombatMotionTrailOverlay {

    private BetterCombatMotionTrailOverlay() {
    }

    private static boolean bootstrapped;

    /**
     * Volatile because onAttackStart writes these while the HUD callback reads them each frame.
     */
    private static volatile long attackStartNanos;
    private static volatile boolean mirrored;

    public static synchronized void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        FabricCallbacks.HUD.register(BetterCombatMotionTrailOverlay::onRenderGui);
    }

    public static void onAttackStart() {
        if (!BattleworksClientConfig.trailEnabled()) return;
        attackStartNanos = System.nanoTime();
        mirrored = !mirrored;
    }

    private static void onRenderGui(FabricEvents.RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Skips drawing while any screen is open.
        if (event == null || minecraft == null || minecraft.gui.screen() != null) return;
        if (!BattleworksClientConfig.trailEnabled()) return;
        long elapsedMs = (System.nanoTime() - attackStartNanos) / 1_000_000L;
        int duration = BattleworksClientConfig.trailDurationMs();
        // A start time of 0 means no attack has happened yet; drawing stops once the configured
        // duration has passed.
        if (attackStartNanos <= 0L || elapsedMs < 0 || elapsedMs >= duration) return;

        double progress = (double) elapsedMs / (double) duration;
        int cx = Minecraft.getInstance().getWindow().getGuiScaledWidth() / 2;
        int cy = Minecraft.getInstance().getWindow().getGuiScaledHeight() / 2 + 8;
        drawArc(event.getGuiGraphics(), cx, cy, progress, mirrored);
    }

    private static void drawArc(GuiGraphicsExtractor graphics, int cx, int cy, double progress, boolean mirror) {
        int points = 32;
        int width = BattleworksClientConfig.trailWidth();
        // As progress goes from 0 to 1, the head angle moves from -2.55 to 0.55 radians, with the
        // tail following 1.25 radians behind.
        double head = -2.55D + progress * 3.1D;
        double tail = head - 1.25D;
        for (int i = 0; i < points; i++) {
            double alpha = (double) i / (points - 1);
            double angle = tail + (head - tail) * alpha;
            // The radius bulges from 58 at both ends to 70 mid-arc, and the vertical extent is
            // squashed to 0.55 to give an ellipse.
            double radius = 58.0D + Math.sin(alpha * Math.PI) * 12.0D;
            int x = cx + (int) Math.round(Math.cos(angle) * radius) * (mirror ? -1 : 1);
            int y = cy + (int) Math.round(Math.sin(angle) * radius * 0.55D);
            int color = mix(BattleworksClientConfig.trailSecondaryColor(), BattleworksClientConfig.trailPrimaryColor(), alpha);
            // Alpha is highest at the head and falls as the swing ages. At progress 0.5 the head
            // point gets round(255 × 1 × 0.5) = 128.
            int fade = (int) Math.round(255.0D * alpha * (1.0D - progress));
            color = color & 0x00FFFFFF | Math.max(0, Math.min(255, fade)) << 24;
            // Squares grow from 1 pixel at the tail to the configured trail width at the head.
            int half = Math.max(1, (int) Math.round(width * alpha));
            graphics.fill(x - half, y - half, x + half + 1, y + half + 1, color);
        }
    }

    /**
     * Blends each RGB channel linearly, with amount 0 giving a and 1 giving b, and returns the
     * result fully opaque.
     */
    private static int mix(int a, int b, double amount) {
        int ar = (a >> 16) & 255;
        int ag = (a >> 8) & 255;
        int ab = a & 255;
        int br = (b >> 16) & 255;
        int bg = (b >> 8) & 255;
        int bb = b & 255;
        int r = (int) Math.round(ar + (br - ar) * amount);
        int g = (int) Math.round(ag + (bg - ag) * amount);
        int bl = (int) Math.round(ab + (bb - ab) * amount);
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }
}
