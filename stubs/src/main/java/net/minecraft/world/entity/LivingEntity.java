/*
 * Stand-in for Minecraft's LivingEntity: attributes (health comes from MAX_HEALTH), damage
 * (hurtServer, then actuallyHurt: armor, then absorption, then health), death, knockback, status
 * effects that tick down and expire, equipment, item use, arm swings and walking by its movement
 * input. Fabric API's allow-damage and after-death events fire where the game fires them.
 */
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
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
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float absorptionAmount;
    protected ItemStack useItem = ItemStack.EMPTY;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm;
    private int swingDuration = SwingAnimation.DEFAULT.duration();
    /** Movement input: sideways, vertical and forward, set by the mob's move control. */
    public float xxa;
    public float yya;
    public float zza;
    private float speed;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.MAX_ABSORPTION);
    }

    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    public float getHealth() { return health; }
    public void setHealth(float value) { this.health = Math.max(0, Math.min(value, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public float getAbsorptionAmount() { return absorptionAmount; }

    public void setAbsorptionAmount(float amount) {
        AttributeInstance max = getAttribute(Attributes.MAX_ABSORPTION);
        this.absorptionAmount = Math.max(0, Math.min(amount, max == null ? 0 : (float) max.getValue()));
    }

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
        // This stub refuses all damage while invulnerableTime is above 10, whereas Minecraft still
        // applies whatever part of a stronger hit exceeds the last one.
        if (invulnerableTime > 10) return false;
        invulnerableTime = 20;
        if (isUsingItem()) stopUsingItem();
        hurtTime = hurtDuration;
        lastDamageSource = source;
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            double dx = attacker.getX() - getX();
            double dz = attacker.getZ() - getZ();
            knockback(0.4, dx, dz, source, amount, false);
        }
        actuallyHurt(level, source, amount);
        if (isDeadOrDying()) die(source);
        else playSound(getHurtSound(source), 1.0F, 1.0F);
        return true;
    }

    public boolean hurt(DamageSource source, float amount) {
        return level() instanceof ServerLevel server && hurtServer(server, source, amount);
    }

    /** Armor reduces the damage, absorption takes what it can, and the rest comes off health. */
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        if (amount <= 0) return;
        float afterArmor = getDamageAfterArmorAbsorb(source, amount);
        float absorbed = Math.min(afterArmor, getAbsorptionAmount());
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        float healthDamage = afterArmor - absorbed;
        if (healthDamage != 0) setHealth(getHealth() - healthDamage);
    }

    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        float armor = (float) getAttributeValue(Attributes.ARMOR);
        // Only ARMOR counts here, for every damage source. Minecraft also weighs armor toughness,
        // skips armor for sources that bypass it, and then applies resistance and protection.
        float effective = Math.min(20.0F, Math.max(armor / 5.0F, armor - amount / 2.0F));
        return amount * (1.0F - effective / 25.0F);
    }

    protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.GENERIC_HURT; }
    protected SoundEvent getDeathSound() { return SoundEvents.GENERIC_DEATH; }

    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        // Death here only plays the sound and fires the event. Minecraft's die also drops loot and
        // experience, credits the killer and sets the dying pose.
        playSound(getDeathSound(), 1.0F, 1.0F);
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
    }

    public void knockback(double strength, double x, double z) {
        knockback(strength, x, z, null, 0.0F, false);
    }

    /**
     * The one place knockback is applied, with the damage source and dealt amount that caused it
     * (none for a plain push). Knockback resistance weakens it unless forced.
     */
    public void knockback(double strength, double x, double z, DamageSource source, float impact, boolean force) {
        if (!force) strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0) return;
        syncVelocity = true;
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(x, 0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2 - push.x, onGround() ? Math.min(0.4, motion.y / 2 + strength) : motion.y, motion.z / 2 - push.z);
    }

    /** Dying bodies stay for 20 ticks, then are removed. */
    protected void tickDeath() {
        ++deathTime;
        if (deathTime >= 20 && !level().isClientSide() && !isRemoved()) remove(RemovalReason.KILLED);
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        if (isDeadOrDying()) tickDeath();
        if (!level().isClientSide()) tickEffects();
    }

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        updateSwingTime();
        aiStep();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose); }

    protected EntityDimensions getDefaultDimensions(Pose pose) { return super.getDimensions(pose); }

    protected boolean isImmobile() { return isDeadOrDying(); }

    /** Runs the server AI unless immobile, then walks by the movement input. */
    public void aiStep() {
        if (isImmobile()) {
            xxa = 0;
            zza = 0;
        } else if (!level().isClientSide()) {
            serverAiStep();
        }
        travel(xxa, zza);
    }

    protected void serverAiStep() {
    }

    public void setSpeed(float speed) { this.speed = speed; }
    public void setZza(float zza) { this.zza = zza; }
    public void setXxa(float xxa) { this.xxa = xxa; }

    /** Turns the forward/sideways input into horizontal motion along the body's facing. */
    protected void travel(float strafe, float forward) {
        if (strafe == 0 && forward == 0) return;
        double length = Math.max(1.0, Math.sqrt(strafe * strafe + forward * forward));
        double sin = Math.sin(Math.toRadians(getYRot()));
        double cos = Math.cos(Math.toRadians(getYRot()));
        double dx = (strafe * cos - forward * sin) / length * speed;
        double dz = (forward * cos + strafe * sin) / length * speed;
        Vec3 motion = getDeltaMovement();
        // Horizontal motion is replaced outright and the vertical part is left alone. Minecraft's
        // travel adds the input scaled by friction, then applies gravity and drag.
        setDeltaMovement(dx, motion.y, dz);
    }

    public boolean hasLineOfSight(Entity other) {
        // This stub checks only the level and distance; Minecraft's check also casts a ray so that
        // blocks in between hide the other entity.
        return other.level() == level() && distanceToSqr(other) < 128.0 * 128.0;
    }

    /**
     * Teleports to the point dropped onto the first solid block below it. Fails, leaving the
     * entity where it was, when there is no ground, the spot is blocked or it is on or in a block
     * of the avoided tag.
     */
    public boolean randomTeleport(double x, double y, double z, boolean broadcastTeleport, TagKey<Block> avoid) {
        Level level = level();
        BlockPos pos = BlockPos.containing(x, y, z);
        while (pos.getY() > level.getMinY() && !level.getBlockState(pos.below()).isSolid()) pos = pos.below();
        if (pos.getY() <= level.getMinY() || level.getBlockState(pos).is(avoid) || level.getBlockState(pos.below()).is(avoid)) return false;
        EntityDimensions size = getDimensions();
        AABB box = new AABB(x - size.width() / 2, pos.getY(), z - size.width() / 2, x + size.width() / 2, pos.getY() + size.height(), z + size.width() / 2);
        if (!level.noCollision(this, box)) return false;
        // broadcastTeleport goes unused in this stub, while Minecraft uses it to broadcast the
        // teleport's event to clients.
        teleportTo(x, pos.getY(), z);
        if (this instanceof PathfinderMob mob) mob.getNavigation().stop();
        return true;
    }

    public boolean isAutoSpinAttack() { return getPose() == Pose.SPIN_ATTACK; }

    // Status effects.

    /** Adds an effect, or merges it into the same effect already active; returns whether anything changed. */
    public boolean addEffect(MobEffectInstance instance) {
        MobEffectInstance current = activeEffects.get(instance.getEffect());
        if (current == null) {
            activeEffects.put(instance.getEffect(), instance);
            instance.getEffect().value().addAttributeModifiers(attributes, instance.getAmplifier());
            return true;
        }
        if (!current.update(instance)) return false;
        current.getEffect().value().addAttributeModifiers(attributes, current.getAmplifier());
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }

    protected void tickEffects() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            MobEffectInstance instance = it.next();
            if (!instance.tick()) {
                it.remove();
                instance.getEffect().value().removeAttributeModifiers(attributes);
            }
        }
    }

    // Equipment and item use.

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        // Once started, the use lasts until stopUsingItem or a hit in hurtServer. Minecraft counts
        // down the item's use duration and finishes the item when it runs out.
        if (!stack.isEmpty() && !isUsingItem()) useItem = stack;
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; }

    /** Blocking is holding up a shield in use. */
    public boolean isBlocking() { return isUsingItem() && useItem.is(Items.SHIELD); }

    // Arm swings.

    public void swing(InteractionHand hand) { swing(hand, SwingAnimation.DEFAULT, false); }

    /** Starts an arm swing unless one is already past its first half. */
    public void swing(InteractionHand hand, SwingAnimation animation, boolean updateSelf) {
        if (!swinging || swingTime >= swingDuration / 2 || swingTime < 0) {
            swingDuration = Math.max(1, animation.duration());
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    protected void updateSwingTime() {
        if (swinging) {
            if (++swingTime >= swingDuration) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Only health and absorption are saved in this stub; Minecraft also saves active effects,
        // attributes, equipment and the hurt and death timers.
        output.putFloat("Health", health);
        output.putFloat("AbsorptionAmount", absorptionAmount);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        health = input.getFloatOr("Health", getMaxHealth());
        absorptionAmount = input.getFloatOr("AbsorptionAmount", 0.0F);
    }
}
