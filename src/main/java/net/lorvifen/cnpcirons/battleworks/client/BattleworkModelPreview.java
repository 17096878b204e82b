/*
 * Computes how to centre and scale a posed model for a GUI preview. It renders the current motion
 * through only the rotation part of the view matrix, collects the projected 2D bounds, and turns
 * them into a centre point and a scale.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import org.joml.Matrix4f;

final class BattleworkModelPreview {
    record Frame(float centerX, float centerY, float scale) {}

    private BattleworkModelPreview() {}

    static Frame fit(BattleworkMobModelClient.Model model, BattleworkMobModelClient.Motion motion, Matrix4f view,
            int width, int height) {
        Bounds bounds = new Bounds();
        // Each vertex's X and Y are taken from the upper-left 3×3 of the view. Translation and the
        // projected Z are ignored.
        model.geometry().render(motion.clip(), motion.seconds(), motion.playback(),
                (x, y, z, u, v, nx, ny, nz) -> bounds.include(
                        view.m00() * x + view.m10() * y + view.m20() * z,
                        view.m01() * x + view.m11() * y + view.m21() * z));
        // The minimum stays at +infinity only when no finite vertex was seen.
        if (!Float.isFinite(bounds.minX)) return null;
        // The model is sized to fill 75% of the tighter dimension, with spans floored at 0.01 to
        // avoid dividing by zero. For example, a width of 100 over span 2 gives 37.5, and a height
        // of 100 over span 0.5 gives 150. The smaller value, 37.5, is used, with an upper cap of
        // 78.
        float fitWidth = width * 0.75F / Math.max(0.01F, bounds.maxX - bounds.minX);
        float fitHeight = height * 0.75F / Math.max(0.01F, bounds.maxY - bounds.minY);
        return new Frame(
                (bounds.minX + bounds.maxX) * 0.5F,
                (bounds.minY + bounds.maxY) * 0.5F,
                Math.min(78F, Math.min(fitWidth, fitHeight)));
    }

    private static final class Bounds {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;

        void include(float x, float y) {
            if (!Float.isFinite(x) || !Float.isFinite(y)) return;
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
    }
}
