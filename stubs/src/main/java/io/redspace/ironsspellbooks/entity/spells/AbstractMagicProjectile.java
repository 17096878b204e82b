/*
 * Stand-in for Iron's Spells' AbstractMagicProjectile: a spell projectile that flies straight at
 * its speed (no gravity, no drag; it steers toward its homing target, if any), hurts the first
 * entity it hits by its damage and is gone on any hit or after 15 seconds. handleHitDetection
 * looks along the motion and hands a hit to onHit.
 */
package io.redspace.ironsspellbooks.entity.spells;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractMagicProjectile extends Projectile {
    protected static final int EXPIRE_TIME = 15 * 20;

    protected int age;
    protected float damage;
    private Entity homingTarget;
    private boolean cursorHoming;

    protected AbstractMagicProjectile(EntityType<? extends AbstractMagicProjectile> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public abstract float getSpeed();

    public void setDamage(float damage) { this.damage = damage; }

    /** Launches the projectile along rotation (a direction) at its speed. */
    public void shoot(Vec3 rotation) {
        setDeltaMovement(rotation.normalize().scale(getSpeed()));
    }

    public void stopEntityHoming() { homingTarget = null; }
    public void setCursorHoming(boolean cursorHoming) { this.cursorHoming = cursorHoming; }

    @Override
    public void tick() {
        if (age > EXPIRE_TIME) {
            discard();
            return;
        }
        handleHitDetection();
        if (!isRemoved()) super.tick();
        age++;
    }

    protected void handleHitDetection() {
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) onHit(hit);
    }

    /** The move of a tick: straight on, turned toward the homing target or the owner's aim. */
    @Override
    protected void move() {
        Vec3 aim = null;
        if (homingTarget != null && homingTarget.isAlive()) aim = homingTarget.getBoundingBoxCenter();
        else if (cursorHoming && getOwner() instanceof LivingEntity owner) aim = owner.getEyePosition().add(owner.getLookAngle().scale(32.0));
        Vec3 motion = getDeltaMovement();
        if (aim != null && motion.length() > 1.0E-7) {
            motion = motion.normalize().lerp(aim.subtract(position()).normalize(), 0.2).normalize().scale(motion.length());
            setDeltaMovement(motion);
        }
        setPos(position().add(motion));
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (!level().isClientSide()) discard();
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        if (level() instanceof ServerLevel server) {
            hit.getEntity().hurtServer(server, damageSources().source(DamageTypes.MOB_PROJECTILE, this, getOwner()), damage);
        }
    }
}
