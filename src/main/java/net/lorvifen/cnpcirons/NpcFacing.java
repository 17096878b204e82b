/*
 * Yaw arithmetic for turning an NPC toward a point without visible spins. Minecraft yaw is
 * unbounded, so every angle written here is first moved by whole turns to the equivalent closest
 * to the value it replaces; interpolation between the old and new rotation then takes the short
 * way round. For example, a target yaw of 170 next to a current yaw of -530 becomes -550.
 */
package net.lorvifen.cnpcirons;

public final class NpcFacing {
    private NpcFacing() {
    }

    /**
     * Yaw that looks along (dx, dz), as the equivalent nearest basis. A zero offset has no
     * direction and keeps basis.
     */
    public static float yaw(double dx, double dz, float basis) {
        if (dx == 0.0D && dz == 0.0D) {
            return basis;
        }
        float raw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        return nearest(raw, basis);
    }

    /** The angle equal to angle modulo 360 that lies within 180 degrees of reference. */
    public static float nearest(float angle, float reference) {
        float delta = (angle - reference) % 360.0F;
        if (delta >= 180.0F) {
            delta -= 360.0F;
        } else if (delta < -180.0F) {
            delta += 360.0F;
        }
        return reference + delta;
    }

    /**
     * Turns the head, and with body also the body and entity yaw, to yaw. The previous head and
     * body values are moved by whole turns next to the new ones, so the next frame interpolates
     * over the real change only.
     */
    public static Frame align(float yaw, Frame current, boolean body) {
        float head = nearest(yaw, current.head());
        float bodyYaw = body ? nearest(yaw, current.body()) : current.body();
        float entity = body ? nearest(yaw, current.entity()) : current.entity();
        return new Frame(entity, head, bodyYaw,
                nearest(current.previousHead(), head), nearest(current.previousBody(), bodyYaw));
    }

    /** Entity yaw, head yaw, body yaw and the previous-tick head and body yaw. */
    public record Frame(float entity, float head, float body, float previousHead, float previousBody) {
    }
}
