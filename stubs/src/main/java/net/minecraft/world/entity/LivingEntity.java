/*
 * Stand-in for Minecraft's LivingEntity: health, damage (hurtServer, then actuallyHurt), death,
 * knockback and head/body rotation. Fabric API's allow-damage and after-death events fire where
 * the game fires them.
 */
package net.minecraft.world.entity;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private float health;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int hurtDuration = 10;
    public int deathTime;
    protected boolean dead;
    private LivingEntity lastHurtByMob;
    private DamageSource lastDamageSource;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    public float getHealth() { return health; }
    public void setHealth(float value) { this.health = Math.max(0, Math.min(value, getMaxHealth())); }
    public float getMaxHealth() { return 20.0F; }
    public void heal(float amount) { if (health > 0) setHealth(health + amount); }
    public boolean isDeadOrDying() { return health <= 0; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0; }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(LivingEntity mob) { this.lastHurtByMob = mob; }
    public DamageSource getLastDamageSource() { return lastDamageSource; }

    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { this.yHeadRot = rot; }
    public float getYBodyRot() { return yBodyRot; }
    public void setYBodyRot(float rot) { this.yBodyRot = rot; }

    /** Damage on the server: Fabric's allow-damage listeners may refuse it; otherwise it is applied. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerable() || isRemoved() || isDeadOrDying()) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        if (invulnerableTime > 10) return false;
        invulnerableTime = 20;
        hurtTime = hurtDuration;
        lastDamageSource = source;
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            double dx = attacker.getX() - getX();
            double dz = attacker.getZ() - getZ();
            knockback(0.4, dx, dz);
        }
        actuallyHurt(level, source, amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    public boolean hurt(DamageSource source, float amount) {
        return level() instanceof ServerLevel server && hurtServer(server, source, amount);
    }

    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        if (amount <= 0) return;
        setHealth(getHealth() - amount);
    }

    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
    }

    public void knockback(double strength, double x, double z) {
        if (strength <= 0) return;
        syncVelocity = true;
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(x, 0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2 - push.x, onGround() ? Math.min(0.4, motion.y / 2 + strength) : motion.y, motion.z / 2 - push.z);
    }

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying() && !isRemoved() && ++deathTime >= 20) remove(RemovalReason.KILLED);
        aiStep();
    }

    public void aiStep() {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Health", health);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        health = input.getFloatOr("Health", getMaxHealth());
    }
}
