/*
 * Turns a mouse drag into a new preview camera angle. The drag is divided by the UI scale, which
 * falls back to 1 when non-finite or not positive. Yaw then wraps into -180..180 and pitch is
 * clamped to ±80. Example: yaw 170, dragX 40, scale 2 gives 170 + 20 × 0.65 = 183, which wraps to
 * -177.
 */
package net.lorvifen.cnpcirons.battleworks.client;

final class BattleworkHitboxPreviewInteraction {
    private static final float YAW_SENSITIVITY = 0.65F;
    private static final float PITCH_SENSITIVITY = 0.45F;

    private BattleworkHitboxPreviewInteraction() {}

    static View rotate(float yaw, float pitch, double dragX, double dragY, double uiScale) {
        double scale = Double.isFinite(uiScale) && uiScale > 0.0 ? uiScale : 1.0;
        float nextYaw = normalize(yaw + (float) (dragX / scale) * YAW_SENSITIVITY);
        float nextPitch = clamp(pitch + (float) (dragY / scale) * PITCH_SENSITIVITY, -80.0F, 80.0F);
        return new View(nextYaw, nextPitch);
    }

    private static float normalize(float angle) {
        // Java's % keeps the sign, so -370 gives -10 and at most one correction step is needed.
        float value = angle % 360.0F;
        if (value < -180.0F) value += 360.0F;
        else if (value > 180.0F) value -= 360.0F;
        return value;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    record View(float yaw, float pitch) {}
}
