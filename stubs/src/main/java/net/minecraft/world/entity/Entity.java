/*
 * Stand-in for Minecraft's Entity: position, motion, rotation, pose and bounding box, synced
 * data, fire, sounds, removal, ticking and saving. Motion is simple: an entity moves by its delta
 * each tick, falls unless it has no gravity and lands on the level's flat ground.
 */
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    /**
     * Entities made on the client count their ids apart (from one million), so the integrated
     * server's ids are the same with or without a client; a client copy takes its server entity's id.
     */
    private static final AtomicInteger CLIENT_ENTITY_COUNTER = new AtomicInteger(1_000_000);
    private int id;
    protected UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public int tickCount;
    public boolean syncVelocity;
    public int invulnerableTime;
    public double fallDistance;
    private boolean onGround;
    private boolean noGravity;
    private RemovalReason removalReason;
    private Component customName;
    private final Set<String> tags = new HashSet<>();
    private int remainingFireTicks;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    protected final SynchedEntityData entityData;
    private Pose pose = Pose.STANDING;
    private EntityDimensions dimensions;
    private boolean invisible;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // The game's Entity takes every id from one counter on either side.
        this.id = level != null && level.isClientSide() ? CLIENT_ENTITY_COUNTER.incrementAndGet() : ENTITY_COUNTER.incrementAndGet();
        SynchedEntityData.Builder data = new SynchedEntityData.Builder(this);
        defineSynchedData(data);
        this.entityData = data.build();
        this.dimensions = getDimensions(pose);
        setPos(0, 0, 0);
    }

    /** Declares the entity's synced values; subclasses add theirs after calling super. */
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    public SynchedEntityData getEntityData() { return entityData; }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) { }

    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public EntityType<?> getType() { return type; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    /**
     * The game's Entity keeps its own random source; here it is the level's, or a fresh one per
     * call without a level.
     */
    public net.minecraft.util.RandomSource getRandom() { return level == null ? net.minecraft.util.RandomSource.create() : level.getRandom(); }

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    /**
     * Always 0.85 of the box height here; the game reads the eye height from the dimensions, which
     * an entity type may set.
     */
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    /**
     * The partial tick is ignored here; the game's Entity lerps between the previous and current
     * position.
     */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }
    public Vec3 getBoundingBoxCenter() { return bb.getCenter(); }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        EntityDimensions d = dimensions == null ? getDimensions(pose) : dimensions;
        this.bb = new AABB(x - d.width() / 2, y, z - d.width() / 2, x + d.width() / 2, y + d.height(), z + d.width() / 2);
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        setYRot(yRot);
        setXRot(xRot);
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    public void snapTo(Vec3 pos, float yRot, float xRot) { snapTo(pos.x, pos.y, pos.z, yRot, xRot); }
    public void absSnapTo(double x, double y, double z, float yRot, float xRot) { snapTo(x, y, z, yRot, xRot); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { snapTo(x, y, z, yRot, xRot); }
    public void teleportTo(double x, double y, double z) { snapTo(x, y, z, getYRot(), getXRot()); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void addDeltaMovement(Vec3 motion) { setDeltaMovement(deltaMovement.add(motion)); }
    public void push(double x, double y, double z) { addDeltaMovement(new Vec3(x, y, z)); }

    public float getYRot() { return yRot; }
    /**
     * A non-finite angle becomes 0 in both rotation setters here, where the game's Entity logs it
     * and keeps the previous rotation.
     */
    public void setYRot(float yRot) { this.yRot = Float.isFinite(yRot) ? yRot : 0; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = Float.isFinite(xRot) ? Math.max(-90, Math.min(90, xRot)) : 0; }
    public float getYHeadRot() { return 0; }
    public void setYHeadRot(float rot) { }
    public Vec3 getLookAngle() { return Vec3.directionFromRotation(getXRot(), getYRot()); }
    public Vec3 getViewVector(float partialTick) { return getLookAngle(); }
    public net.minecraft.world.phys.Vec2 getRotationVector() { return new net.minecraft.world.phys.Vec2(getXRot(), getYRot()); }

    public EntityDimensions getDimensions() { return dimensions; }
    public EntityDimensions getDimensions(Pose pose) { return type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions(); }
    public Pose getPose() { return pose; }

    public void setPose(Pose pose) {
        this.pose = pose;
        refreshDimensions();
    }

    /** Recomputes the size for the current pose and rebuilds the box around the same feet position. */
    public void refreshDimensions() {
        this.dimensions = getDimensions(pose);
        setPos(getX(), getY(), getZ());
    }

    public AABB getBoundingBox() { return bb; }
    public float getBbWidth() { return getDimensions().width(); }
    public float getBbHeight() { return getDimensions().height(); }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isSpectator() { return false; }
    /**
     * True for every entity not removed, while the game's base Entity returns false and leaves
     * picking to subclasses such as LivingEntity.
     */
    public boolean isPickable() { return !isRemoved(); }
    public boolean isAttackable() { return true; }
    public boolean isInvulnerable() { return false; }
    public boolean isPassenger() { return false; }
    /** The stand-in has no riding, so no entity carries passengers. */
    public java.util.List<Entity> getPassengers() { return java.util.List.of(); }
    public Entity getVehicle() { return null; }
    public boolean isAlliedTo(Entity other) { return false; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void igniteForSeconds(float seconds) { setRemainingFireTicks(Math.max(remainingFireTicks, (int) (seconds * 20))); }
    public boolean isInWater() { return false; }
    public boolean isInLava() { return false; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public DamageSources damageSources() { return level.damageSources(); }
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (sound != null && level != null) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public Set<String> getTags() { return tags; }
    public Set<String> entityTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    public Component getName() { return customName != null ? customName : getTypeName(); }
    public Component getTypeName() { return type == null ? Component.literal(getClass().getSimpleName()) : type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return customName; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(Component name) { this.customName = name; }

    public double distanceTo(Entity other) { return Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 pos) { return position.distanceToSqr(pos); }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }

    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }

    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            if (level != null) level.onEntityRemoved(this);
        }
    }

    /** Damage on the server; a plain entity takes none. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public void tick() {
        baseTick();
        // The game's Entity.tick runs only baseTick and leaves movement to subclasses; here every
        // entity moves each tick.
        move();
    }

    public void baseTick() {
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = getYRot();
        xRotO = getXRot();
        tickCount++;
        if (invulnerableTime > 0) invulnerableTime--;
        // No fire immunity here: the game's baseTick burns fire-immune entities down faster
        // without hurting them.
        if (remainingFireTicks > 0) {
            // Burning hurts once a second on the server.
            if (remainingFireTicks % 20 == 0 && level instanceof ServerLevel server) hurtServer(server, damageSources().onFire(), 1.0F);
            remainingFireTicks--;
        }
    }

    /** Moves by the current delta, with gravity, ground contact at the level's floor and drag. */
    protected void move() {
        Vec3 motion = deltaMovement;
        if (!noGravity && !onGround) motion = motion.add(0, -getGravity(), 0);
        double floor = level == null ? Double.NEGATIVE_INFINITY : level.getFloorY();
        double nextY = getY() + motion.y;
        boolean landed = !noGravity && nextY <= floor;
        if (landed) {
            nextY = floor;
            fallDistance = 0;
            motion = new Vec3(motion.x, 0, motion.z);
        }
        setPos(getX() + motion.x, nextY, getZ() + motion.z);
        onGround = landed || !noGravity && Math.abs(getY() - floor) < 1.0E-6;
        double drag = onGround ? 0.6 : 0.98;
        deltaMovement = new Vec3(motion.x * drag, motion.y * 0.98, motion.z * drag);
    }

    /**
     * The game's base Entity has a default gravity of 0, leaving 0.08 to LivingEntity; here every
     * entity falls.
     */
    protected double getGravity() { return 0.08; }

    public boolean save(ValueOutput output) {
        // Any removed entity is skipped here, while the game's Entity still saves one whose
        // removal reason allows saving, such as UNLOADED_TO_CHUNK.
        if (isRemoved()) return false;
        output.putString("id", type == null ? "" : type.toShortString());
        saveWithoutId(output);
        return true;
    }

    public void saveWithoutId(ValueOutput output) {
        // The game stores the UUID as an int array and position, motion and rotation as lists
        // under Pos, Motion and Rotation.
        output.putString("UUID", uuid.toString());
        output.putDouble("PosX", getX());
        output.putDouble("PosY", getY());
        output.putDouble("PosZ", getZ());
        output.putDouble("MotionX", deltaMovement.x);
        output.putDouble("MotionY", deltaMovement.y);
        output.putDouble("MotionZ", deltaMovement.z);
        output.putFloat("YRot", getYRot());
        output.putFloat("XRot", getXRot());
        output.putBoolean("NoGravity", noGravity);
        // Only the plain text is kept, losing style; the game saves the whole component.
        if (customName != null) output.putString("CustomName", customName.getString());
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        String id = input.getStringOr("UUID", "");
        if (!id.isEmpty()) uuid = UUID.fromString(id);
        snapTo(input.getDoubleOr("PosX", 0), input.getDoubleOr("PosY", 0), input.getDoubleOr("PosZ", 0), input.getFloatOr("YRot", 0), input.getFloatOr("XRot", 0));
        deltaMovement = new Vec3(input.getDoubleOr("MotionX", 0), input.getDoubleOr("MotionY", 0), input.getDoubleOr("MotionZ", 0));
        noGravity = input.getBooleanOr("NoGravity", false);
        String name = input.getStringOr("CustomName", "");
        customName = name.isEmpty() ? null : Component.literal(name);
        readAdditionalSaveData(input);
    }

    protected void addAdditionalSaveData(ValueOutput output) { }

    protected void readAdditionalSaveData(ValueInput input) { }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + String.format("%.2f", getX()) + ", y=" + String.format("%.2f", getY()) + ", z=" + String.format("%.2f", getZ()) + "]";
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}
