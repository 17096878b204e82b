/*
 * Sends Iron's Spellbooks magic projectiles back along a server player's look direction.
 * tryDeflectIncoming handles a projectile about to hit the player: a parry must be active and the
 * player must face the incoming motion. tryDeflectTarget handles a projectile the player targets:
 * canDeflect must pass and it must be within 5.5 blocks. Both entry points filter through allowed
 * and then call reflect. reflect takes ownership of the projectile, clears its homing, moves and
 * relaunches it, records the parry and a self-hit grace window in the bridge, pushes the new
 * motion to clients and plays a shield sound.
 */
package net.lorvifen.cnpcirons.compat.irons.deflect;

import java.util.Locale;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.IronSpellAccess;
import net.lorvifen.cnpcirons.IronSpellProjectileDeflectBridge;
import net.lorvifen.cnpcirons.MagicParryState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

public final class SpellProjectileDeflector {
    /**
     * Checked against squared distance, so the limit is 5.5 × 5.5 = 30.25.
     */
    private static final double DIRECT_RANGE = 5.5D;
    /**
     * Tick count passed to rememberSelfHitGrace together with the player's UUID and the current
     * game time.
     */
    private static final int SELF_HIT_GRACE_TICKS = 8;
    private static final Identifier PARRY_SOUND_ID = Identifier.fromNamespaceAndPath("minecraft", "item.shield.block");

    private SpellProjectileDeflector() {
    }

    public static boolean tryDeflectIncoming(ServerPlayer player, Entity directEntity) {
        // Non-projectiles and any level that is not a ServerLevel are rejected before any state is
        // read.
        if (player == null || !(directEntity instanceof Projectile projectile) || !(player.level() instanceof ServerLevel level)) {
            return false;
        }

        long gameTime = level.getGameTime();
        if (!IronSpellProjectileDeflectBridge.isParryActive(player, gameTime) || !allowed(player, projectile)) {
            return false;
        }

        Vec3 look = normalize(player.getLookAngle());
        Vec3 motion = projectile.getDeltaMovement();
        if (!MagicParryState.facesIncoming(look.x, look.y, look.z, motion.x, motion.y, motion.z)) {
            return false;
        }

        // The projectile leaves along the player's look, not along a mirror of its incoming path.
        return reflect(projectile, player, level, player.getEyePosition(1.0F), look);
    }

    public static boolean tryDeflectTarget(ServerPlayer player, Entity targetEntity) {
        if (player == null || !(targetEntity instanceof Projectile projectile) || !(player.level() instanceof ServerLevel level)) {
            return false;
        }

        if (!IronSpellProjectileDeflectBridge.canDeflect(player, level.getGameTime()) || !allowed(player, projectile)) {
            return false;
        }

        if (player.distanceToSqr(projectile) > DIRECT_RANGE * DIRECT_RANGE) {
            return false;
        }

        Vec3 look = normalize(player.getLookAngle());
        // normalize returns the zero vector for a degenerate look, and reflecting along it would
        // give zero velocity.
        if (length(look) < 1.0E-7D) {
            return false;
        }

        return reflect(projectile, player, level, player.getEyePosition(1.0F), look);
    }

    // Matched by class name so Iron's Spellbooks is not needed at compile time.
    private static boolean isMagic(Entity entity) {
        // Walks up the superclass chain, so any subclass of the named base class counts as magic.
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals("io.redspace.ironsspellbooks.entity.spells.AbstractMagicProjectile")) {
                return true;
            }
        }
        return false;
    }

    private static boolean allowed(ServerPlayer player, Projectile projectile) {
        // Rejecting projectiles the player already owns also stops a second deflection, because
        // reflect makes the player the owner.
        if (!isMagic(projectile) || projectile.isRemoved() || projectile.getOwner() == player || projectile.level() != player.level()) {
            return false;
        }

        // The registry namespace is checked first. Types outside it fall back to the lowercase
        // class-name test.
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(projectile.getType());
        if (id != null && "irons_spellbooks".equals(id.getNamespace())) {
            return true;
        }

        String name = projectile.getClass().getName().toLowerCase(Locale.ROOT);
        return name.startsWith("io.redspace.ironsspellbooks.")
                || name.contains("firebolt")
                || name.contains("fireball");
    }

    private static boolean reflect(Projectile projectile, ServerPlayer player, ServerLevel level, Vec3 eye, Vec3 reflectedLook) {
        try {
            double speed = length(projectile.getDeltaMovement());
            // Slow projectiles take their speed from getSpeed instead. For example, a motion
            // length of 0.3 with getSpeed 1.5 gives 1.5, and the clamp below then keeps it in
            // 0.75–4.0, so 6.0 becomes 4.0.
            if (speed < 0.75D) {
                speed = Math.max(0.75D, ((Number) IronSpellAccess.call(projectile, "getSpeed")).doubleValue());
            }
            speed = Math.max(0.75D, Math.min(4.00D, speed));

            double spawnOffset = 1.20D;

            // Spawns 1.2 blocks in front of the eye. For an eye at (0, 65.6, 0) looking along (1,
            // 0, 0), the spawn is (1.2, 65.6, 0).
            Vec3 spawn = new Vec3(
                    x(eye) + x(reflectedLook) * spawnOffset,
                    y(eye) + y(reflectedLook) * spawnOffset,
                    z(eye) + z(reflectedLook) * spawnOffset
            );

            // The owner and position are set before shoot, and the explicit velocity below
            // overwrites whatever shoot set, so the clamped speed is the one used.
            projectile.setOwner(player);
            IronSpellAccess.call(projectile, "stopEntityHoming");
            IronSpellAccess.call(projectile, "setCursorHoming", false);
            projectile.setPos(x(spawn), y(spawn), z(spawn));
            IronSpellAccess.call(projectile, "shoot", reflectedLook);

            Vec3 velocity = new Vec3(
                    x(reflectedLook) * speed,
                    y(reflectedLook) * speed,
                    z(reflectedLook) * speed
            );

            projectile.setDeltaMovement(velocity);
            // The sync flag and the explicit motion packet below both carry the new velocity to
            // clients.
            projectile.syncVelocity = true;

            long gameTime = level.getGameTime();
            // The parry and the grace window are recorded only after the motion is set, so an
            // exception in an earlier step skips them.
            IronSpellProjectileDeflectBridge.completeParry(player, gameTime);
            IronSpellProjectileDeflectBridge.rememberSelfHitGrace(projectile, player.getUUID(), gameTime, SELF_HIT_GRACE_TICKS);

            level.getChunkSource().sendToTrackingPlayers(projectile, new ClientboundSetEntityMotionPacket(projectile));

            // If the sound lookup yields null, the sound is skipped and the reflection still
            // succeeds.
            SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getValue(PARRY_SOUND_ID);
            if (sound != null) {
                level.playSound(null, x(spawn), y(spawn), z(spawn), sound, SoundSource.PLAYERS, 0.95F, 1.18F);
            }

            return true;
        } catch (RuntimeException error) {
            CnpcIronsSpellBridgeMod.log("Iron's Spellbooks reflection failed: " + error);
            return IronSpellProjectileDeflectBridge.wasDeflectedThisTick(projectile);
        }
    }

    private static double x(Vec3 value) {
        return value.x;
    }

    private static double y(Vec3 value) {
        return value.y;
    }

    private static double z(Vec3 value) {
        return value.z;
    }

    private static double length(Vec3 value) {
        return Math.sqrt(x(value) * x(value) + y(value) * y(value) + z(value) * z(value));
    }

    /**
     * Lengths below 1e-7 give the zero vector instead of dividing by a near-zero value.
     */
    private static Vec3 normalize(Vec3 value) {
        double length = length(value);
        return length < 1.0E-7D ? new Vec3(0.0D, 0.0D, 0.0D) : new Vec3(x(value) / length, y(value) / length, z(value) / length);
    }
}
