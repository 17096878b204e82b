/*
 * Turns NPCs toward a target for spell casting and battlework motion, and keeps the client in step
 * with the server. On the server, requestFacing applies yaw and pitch at once and records them in
 * FACING, stamped with the current tick. finishFacingTick later consumes that record and reapplies
 * it if it is still valid. While battlework owns the mob's AI, it also sends the facing to clients
 * and remembers the last packet in SENT. Clients store received facing in CLIENT with an expiry
 * tick, and finishFacingTick reapplies it until then. The weak-keyed maps drop entries once an
 * entity is no longer referenced elsewhere.
 */
package net.lorvifen.cnpcirons;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.lorvifen.cnpcirons.battleworks.BattleworkRuntimeController;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class NpcSpellCaster {
    /**
     * On the server, tick is the tick the record was made on; in CLIENT it is the last tick the
     * record may be applied. battlework lets the record survive navigation.
     */
    private record Facing(int tick, float yaw, float pitch, boolean battlework) {}
    private static final Map<LivingEntity, Facing> FACING = new WeakHashMap<>();
    private static final Map<LivingEntity, Facing> SENT = new WeakHashMap<>();
    private static final Map<LivingEntity, Facing> CLIENT = new WeakHashMap<>();

    private NpcSpellCaster() {
    }

    public static boolean isInRange(LivingEntity npc, LivingEntity target, double rawRange) {
        // The range is clamped to 1..128 before squaring, so rawRange 200 compares squared
        // distance against 16384, which avoids a square root.
        double range = Math.max(1.0D, Math.min(128.0D, rawRange));
        return npc != null
                && target != null
                && npc.distanceToSqr(target.getX(), target.getY(), target.getZ()) <= range * range;
    }

    public static void faceTarget(LivingEntity npc, LivingEntity target) {
        requestFacing(npc, target, false);
    }

    public static void faceBattleworkTarget(LivingEntity npc, LivingEntity target) {
        requestFacing(npc, target, true);
    }

    private static void requestFacing(LivingEntity npc, LivingEntity target, boolean battlework) {
        if (npc == null || target == null || npc == target) {
            return;
        }
        boolean navigating = navigating(npc);
        // While pathing, ordinary facing only drives the look control, so navigation keeps
        // steering the body; battlework facing goes on regardless.
        if (navigating && !battlework) {
            lookAtTarget(npc, target);
            return;
        }

        double dx = target.getX() - npc.getX();
        double dz = target.getZ() - npc.getZ();
        double dy = target.getEyeY() - npc.getEyeY();
        float basis = battlework ? npc.yBodyRot : npc.getYRot();
        float yaw = NpcFacing.yaw(dx, dz, basis);
        // A target whose eyes are higher gives a negative pitch: dy 1 over a horizontal distance
        // of 1 gives -45 degrees.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        // The body is turned only when not navigating.
        applyFacing(npc, yaw, pitch, !navigating);
        if (!npc.level().isClientSide()) {
            FACING.put(npc, new Facing(npc.tickCount, yaw, pitch, battlework));
        }
        lookAtTarget(npc, target);
    }

    /**
     * Sets the entity yaw to the aimed yaw while motion runs, so the motion is computed along the
     * aim. Afterwards it faces the target again so the final rotation still points at it.
     */
    public static <T> T withBattleworkAim(LivingEntity npc, LivingEntity target, Supplier<T> motion) {
        if (target == null || npc == target) {
            return motion.get();
        }
        boolean moving = navigating(npc);
        float saved = npc.getYRot();
        faceBattleworkTarget(npc, target);
        // FACING is only written on the server, so on the client no yaw override happens here.
        Facing facing = FACING.get(npc);
        if (facing != null) {
            npc.setYRot(facing.yaw);
        }
        try {
            return motion.get();
        } finally {
            // The saved yaw comes back only if pathing was active both before and after, so
            // navigation keeps its own heading.
            if (moving && navigating(npc)) {
                npc.setYRot(saved);
            }
            faceBattleworkTarget(npc, target);
        }
    }

    /**
     * Records the current rotation as non-battlework, so finishFacingTick holds it this tick
     * unless the mob is navigating.
     */
    public static void preserveFacingThisTick(LivingEntity npc) {
        if (npc != null && !npc.level().isClientSide()) {
            FACING.put(npc, new Facing(npc.tickCount, npc.getYRot(), npc.getXRot(), false));
        }
    }

    public static void lookAtTarget(LivingEntity npc, LivingEntity target) {
        if (npc instanceof Mob mob && target != null && npc != target) {
            mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        }
    }

    private static boolean navigating(LivingEntity npc) {
        return npc instanceof Mob mob && !mob.getNavigation().isDone();
    }

    /**
     * Must run after the facing requests of the same tick. A record from any other tick fails the
     * tick check and is discarded.
     */
    public static void finishFacingTick(Mob npc) {
        if (npc.level().isClientSide()) {
            Facing facing = CLIENT.get(npc);
            // Reapplies until tickCount passes the stored expiry, which is the receive tick plus
            // 10, so the override lapses if packets stop.
            if (facing != null && npc.isAlive() && npc.tickCount <= facing.tick) {
                applyFacing(npc, facing.yaw, facing.pitch, false);
            } else {
                CLIENT.remove(npc);
            }
            return;
        }

        // Removing the record means each request affects only one finishFacingTick call.
        Facing facing = FACING.remove(npc);
        boolean active = facing != null
                && facing.tick == npc.tickCount
                && npc.isAlive()
                && !npc.isRemoved()
                && !MobHitReactionController.isStaggered(npc)
                && (facing.battlework || !navigating(npc));
        if (active) {
            applyFacing(npc, facing.yaw, facing.pitch, !navigating(npc));
        }

        // Sync to clients only happens while battlework owns the mob's native AI.
        boolean authoritative = active && BattleworkRuntimeController.ownsNativeAi(npc);
        Facing sent = SENT.get(npc);
        if (authoritative) {
            // Resend every 5 ticks or when yaw/pitch moved by at least 5 degrees.
            if (sent == null
                    || npc.tickCount - sent.tick >= 5
                    || Math.abs(NpcFacing.nearest(facing.yaw, sent.yaw) - sent.yaw) >= 5.0F
                    || Math.abs(facing.pitch - sent.pitch) >= 5.0F) {
                CnpcIronsNetwork.sendBattleworkFacing(npc, true, facing.yaw, facing.pitch);
                SENT.put(npc, facing);
            }
        } else if (sent != null) {
            SENT.remove(npc);
            CnpcIronsNetwork.sendBattleworkFacing(npc, false, 0.0F, 0.0F);
        }
    }

    public static void receiveBattleworkFacing(LivingEntity npc,
                                               boolean active,
                                               float yaw,
                                               float pitch) {
        if (npc == null || !npc.level().isClientSide()) {
            return;
        }
        // Non-finite angles are treated like an inactive packet and clear the override.
        if (active && Float.isFinite(yaw) && Float.isFinite(pitch)) {
            CLIENT.put(npc, new Facing(npc.tickCount + 10, yaw, pitch, true));
        } else {
            CLIENT.remove(npc);
        }
    }

    /**
     * The inactive packet goes out only from the server, and only if a facing had been sent.
     */
    public static void clearBattleworkFacing(LivingEntity npc) {
        if (npc == null) {
            return;
        }
        FACING.remove(npc);
        CLIENT.remove(npc);
        if (SENT.remove(npc) != null && !npc.level().isClientSide()) {
            CnpcIronsNetwork.sendBattleworkFacing(npc, false, 0.0F, 0.0F);
        }
    }

    /**
     * NpcFacing.align derives head, body and previous-tick rotations from the current frame. The
     * previous-tick fields are overwritten too, so they match the new angles.
     */
    private static void applyFacing(LivingEntity npc, float yaw, float pitch, boolean body) {
        NpcFacing.Frame frame = NpcFacing.align(yaw, new NpcFacing.Frame(
                npc.getYRot(), npc.yHeadRot, npc.yBodyRot, npc.yHeadRotO, npc.yBodyRotO), body);
        if (body) {
            npc.setYRot(frame.entity());
        }
        npc.setXRot(pitch);
        npc.setYHeadRot(frame.head());
        npc.setYBodyRot(frame.body());
        npc.yHeadRotO = frame.previousHead();
        npc.yBodyRotO = frame.previousBody();
    }

    /**
     * Null strings become empty. fail takes the spell id and level from config, or uses empty and
     * 0 when config is null; success ignores config.
     */
    public static final class CastReport {
        public final boolean success;
        public final String code;
        public final String message;
        public final String spellId;
        public final int level;

        private CastReport(boolean success, String code, String message, String spellId, int level) {
            this.success = success;
            this.code = code == null ? "" : code;
            this.message = message == null ? "" : message;
            this.spellId = spellId == null ? "" : spellId;
            this.level = level;
        }

        public static CastReport success(NpcSpellConfig config, int level, String spellId, String message) {
            return new CastReport(true, "SUCCESS", message, spellId, level);
        }

        public static CastReport fail(NpcSpellConfig config, String code, String message) {
            String spellId = config == null ? "" : config.spellId;
            int level = config == null ? 0 : config.level;
            return new CastReport(false, code, message, spellId, level);
        }
    }
}
