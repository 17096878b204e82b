/*
 * A hostile mob whose model key, animation clips and timestamps travel in synced entity data for
 * clients to render, while its idle behaviour comes from JSON settings and a home point kept as
 * strings in persistent data. The server restores settings and home once, on the first tick or
 * settings() call. applySettings then replaces the settings, raises a revision counter that the
 * idle goal watches to restart its patrol, and may rescale health. Dimensions, sounds, death
 * length and walk animation all key off the model string. Motion strings pack start tick, end
 * tick, speed, playback and clip, separated by newlines.
 */
package net.lorvifen.cnpcirons.battleworks.mob;

import com.google.gson.JsonParser;

import java.util.EnumSet;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import net.lorvifen.cnpcirons.foundation.LorvifenPersistentData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

public final class BattleworkMob extends Monster {
    public static final String TYPE_ID = "lorvifen_battleworks:mob";

    private static final EntityDataAccessor<String> MODEL = SynchedEntityData.defineId(
            BattleworkMob.class,
            EntityDataSerializers.STRING
    );
    private static final EntityDataAccessor<String> MOTION = SynchedEntityData.defineId(
            BattleworkMob.class,
            EntityDataSerializers.STRING
    );
    private static final EntityDataAccessor<String> HIT_REGION_MOTION = SynchedEntityData.defineId(
            BattleworkMob.class,
            EntityDataSerializers.STRING
    );
    private static final EntityDataAccessor<Long> SPAWN_TIME = SynchedEntityData.defineId(
            BattleworkMob.class,
            EntityDataSerializers.LONG
    );
    private static final EntityDataAccessor<Long> HURT_TIME = SynchedEntityData.defineId(
            BattleworkMob.class,
            EntityDataSerializers.LONG
    );

    /**
     * Must be set through registerType before create is called; otherwise create fails with a
     * NullPointerException naming the registry.
     */
    private static Supplier<EntityType<BattleworkMob>> registeredType;

    public BattleworkMob(EntityType<? extends BattleworkMob> type, Level level) {
        super(type, level);
    }

    public static void registerType(Supplier<EntityType<BattleworkMob>> type) {
        registeredType = type;
    }

    public static BattleworkMob create(Level level) {
        EntityType<BattleworkMob> type = Objects.requireNonNull(registeredType, "BattleWorks mob registry").get();
        return new BattleworkMob(type, level);
    }

    /**
     * Serialises the inherited save data into a throwaway output and reads back its DeathLootTable
     * entry, returning an empty string when the key is absent.
     */
    String lootOverride() {
        var output = TagValueOutput.createWithContext(
                ProblemReporter.DISCARDING,
                level().registryAccess()
        );
        super.addAdditionalSaveData(output);
        return output.buildResult().getStringOr("DeathLootTable", "");
    }

    /**
     * Round-trips the inherited save data: writes it, edits DeathLootTable (a blank id removes the
     * key), then reads it all back. The other fields are read back from the values just written,
     * so only the loot table changes.
     */
    void configureLootTable(String id) {
        var output = TagValueOutput.createWithContext(
                ProblemReporter.DISCARDING,
                level().registryAccess()
        );
        super.addAdditionalSaveData(output);
        CompoundTag data = output.buildResult();
        if (id.isBlank()) data.remove("DeathLootTable");
        else data.putString("DeathLootTable", id);
        super.readAdditionalSaveData(TagValueInput.create(
                ProblemReporter.DISCARDING,
                level().registryAccess(),
                data
        ));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        // A SPAWN_TIME or HURT_TIME of -1 marks an event that has not happened; empty motion
        // strings mean no clip is playing.
        data.define(MODEL, "builtin");
        data.define(MOTION, "");
        data.define(HIT_REGION_MOTION, "");
        data.define(SPAWN_TIME, -1L);
        data.define(HURT_TIME, -1L);
    }

    @Override
    protected void registerGoals() {
        // Floating outranks idle movement; the target goal only picks players it can see.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(8, new IdleMovement());
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    private BattleworkMobSettings settings = BattleworkMobSettings.DEFAULT;
    private Vec3 home;
    /**
     * Raised on every applySettings call; IdleMovement compares its own copy against it to notice
     * new settings.
     */
    private int settingsRevision;
    /**
     * Makes restoreSettingsIfNeeded run its body once per entity instance.
     */
    private boolean settingsRestored;

    public BattleworkMobSettings settings() {
        if (!level().isClientSide()) restoreSettingsIfNeeded();
        return settings;
    }

    public int settingsRevision() {
        return settingsRevision;
    }

    void applySettings(BattleworkMobSettings next, double patternHealth, boolean patternChanged) {
        CompoundTag data = LorvifenPersistentData.get(this);
        // Restoring first makes the health comparison below use the stored settings rather than
        // DEFAULT, and ensures a home exists.
        restoreSettingsIfNeeded();
        boolean updateHealth = patternChanged || next.maxHealth() != settings.maxHealth();
        settings = next;
        data.putString("battleworks.native_settings", next.json().toString());
        settingsRevision++;
        if (!updateHealth) return;
        // Health source falls through: positive settings value, else positive pattern value, else
        // 20. For example, maxHealth 0 and patternHealth 0 give 20.
        setMaximumHealth(next.maxHealth() > 0.0
                ? next.maxHealth()
                : patternHealth > 0.0 ? patternHealth : 20.0);
    }

    /**
     * Keeps the current health fraction across the change: 15 of 30 health with a new maximum of
     * 60 gives ratio 0.5 and health 30. The divisor is at least 1, and the result is at least 1,
     * so rescaling never kills the mob.
     */
    private void setMaximumHealth(double value) {
        AttributeInstance attribute = getAttribute(Attributes.MAX_HEALTH);
        if (attribute == null || attribute.getBaseValue() == value) return;
        double ratio = getHealth() / Math.max(1.0F, getMaxHealth());
        attribute.setBaseValue(value);
        setHealth((float) Math.max(1.0, getMaxHealth() * ratio));
    }

    private void restoreSettingsIfNeeded() {
        if (settingsRestored) return;
        settingsRestored = true;
        CompoundTag data = LorvifenPersistentData.get(this);
        try {
            String stored = data.getStringOr("battleworks.native_settings", "");
            // Malformed or non-object JSON throws and lands in the catch, which falls back to
            // DEFAULT.
            if (!stored.isBlank()) settings = BattleworkMobSettings.read(
                    JsonParser.parseString(stored).getAsJsonObject()
            );
        } catch (RuntimeException invalid) {
            settings = BattleworkMobSettings.DEFAULT;
        }
        // A non-positive maxHealth leaves the attribute at whatever the save data restored.
        if (settings.maxHealth() > 0.0) setMaximumHealth(settings.maxHealth());
        // The -1 limit keeps empty trailing fields, so "1,2," yields three parts and fails parsing
        // instead of being accepted as two.
        String[] origin = data.getStringOr("battleworks.native_home", "").split(",", -1);
        if (origin.length == 3) try {
            double x = Double.parseDouble(origin[0]);
            double y = Double.parseDouble(origin[1]);
            double z = Double.parseDouble(origin[2]);
            // NaN and infinite coordinates are rejected, leaving home null.
            if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)) {
                home = new Vec3(x, y, z);
            }
        } catch (NumberFormatException ignored) {
        }
        // With no usable stored home, the current position becomes home and is written back, so
        // later loads reuse it.
        if (home == null) {
            home = new Vec3(getX(), getY(), getZ());
            data.putString("battleworks.native_home", home.x + "," + home.y + "," + home.z);
        }
    }

    private boolean hasIdleInterruption() {
        LivingEntity target = getTarget();
        // A living target interrupts idling unless it is a player in creative or spectator mode.
        return target != null && target.isAlive()
                && (!(target instanceof Player player)
                || !player.isCreative() && !player.isSpectator());
    }

    private final class IdleMovement extends Goal {
        private int wait;
        private int patrolIndex;
        private int revision = -1;
        private boolean returning;

        IdleMovement() {
            setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Each call that finds the goal waiting uses up one unit of wait and declines.
            if (home == null || hasIdleInterruption()) return false;
            // New settings restart the patrol at its first point and cancel any pending wait.
            if (revision != settingsRevision) {
                wait = 0;
                patrolIndex = 0;
                revision = settingsRevision;
            }
            if (wait > 0) {
                wait--;
                return false;
            }
            double horizontal = Math.hypot(getX() - home.x, getZ() - home.z);
            // Leash check: FIXED mobs tolerate 1.25 blocks horizontally, other modes their radius.
            // More than 3 blocks of vertical offset always counts. With radius 8, a mob 9 blocks
            // out is returning.
            returning = horizontal > (settings.mode() == BattleworkMobSettings.Mode.FIXED ? 1.25 : settings.radius())
                    || Math.abs(getY() - home.y) > 3.0;
            // FIXED mobs only move when they must return home.
            return returning || settings.mode() != BattleworkMobSettings.Mode.FIXED;
        }

        @Override
        public boolean canContinueToUse() {
            // Movement ends when settings change, a valid target appears, or the path is finished.
            return revision == settingsRevision
                    && !hasIdleInterruption()
                    && !getNavigation().isDone();
        }

        @Override
        public void start() {
            double x = home.x;
            double z = home.z;
            // Patrol points are offsets from home, visited in order and wrapping: with three
            // points the index runs 0, 1, 2, 0.
            if (!returning && settings.mode() == BattleworkMobSettings.Mode.PATROL) {
                BattleworkMobSettings.Point point = settings.patrol().get(patrolIndex);
                patrolIndex = (patrolIndex + 1) % settings.patrol().size();
                x += point.x();
                z += point.z();
            } else if (!returning) {
                ThreadLocalRandom random = ThreadLocalRandom.current();
                double angle = random.nextDouble(Math.PI * 2.0);
                // Taking the square root of the uniform draw spreads wander targets evenly over
                // the disc's area instead of bunching them near home.
                double distance = Math.sqrt(random.nextDouble()) * settings.radius();
                x += Math.cos(angle) * distance;
                z += Math.sin(angle) * distance;
            }
            // The destination always uses home's height.
            getNavigation().moveTo(x, home.y, z, settings.speed());
            // A short pause follows a return, a longer one follows a wander or patrol step.
            wait = returning ? 12 : 35;
        }

        @Override
        public void stop() {
            getNavigation().stop();
        }
    }

    /**
     * The model is the first line of the key: "builtin:x\nextra" gives "builtin:x".
     */
    public String model() { return modelKey().split("\\n", 2)[0]; }
    public String modelKey() { return entityData.get(MODEL); }
    private boolean appearanceRestored;

    /**
     * Persisting on the server and setting appearanceRestored stops tick from later overwriting
     * this model with the stored one.
     */
    public void appearance(String model) {
        entityData.set(MODEL, model);
        if (!level().isClientSide()) {
            LorvifenPersistentData.get(this).putString("battleworks.native_model", model);
        }
        appearanceRestored = true;
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // The null checks skip model lookups while synced data is not yet available, falling back
        // to the inherited size.
        BattleworkBundledModels.Zombie zombie = getEntityData() == null
                ? null : BattleworkBundledModels.zombie(model());
        if (zombie != null) {
            return EntityDimensions.fixed(zombie.width(), zombie.height());
        }
        if (getEntityData() != null && BattleworkBundledModels.isTendrilHost(model())) {
            return EntityDimensions.fixed(1.5F, 2.15F);
        }
        if (getEntityData() != null && BattleworkBundledModels.isLernaeanHydra(model())) {
            return EntityDimensions.fixed(1.95F, 1.85F);
        }
        return super.getDefaultDimensions(pose);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // A model change can change size, so the bounding box is recomputed.
        if (MODEL.equals(key)) refreshDimensions();
    }

    @Override
    protected void tickDeath() {
        // The inherited death tick removes the body when deathTime reaches 20. Longer deaths count
        // here instead. On the last tick deathTime is set to 19 so the inherited call steps it to
        // 20 and finishes the death; the real count is then restored. With deathTicks 40, removal
        // happens when elapsed is 39.
        BattleworkBundledModels.Zombie zombie = BattleworkBundledModels.zombie(model());
        if (zombie == null || zombie.deathTicks() <= 20) {
            super.tickDeath();
            return;
        }
        int elapsed = deathTime;
        if (elapsed + 1 < zombie.deathTicks()) deathTime++;
        else {
            deathTime = 19;
            super.tickDeath();
            deathTime = elapsed + 1;
        }
    }

    /**
     * Stored as world game time so clients can time the spawn animation from it.
     */
    void markSpawned() { entityData.set(SPAWN_TIME, level().getGameTime()); }

    void playSpawnSound() {
        BattleworkMobSounds sounds = BattleworkMobSounds.forModel(model());
        if (sounds != null) playSound(sounds.spawn(), 1.0F, 1.0F);
    }

    public void playPatternAttackSound() {
        BattleworkMobSounds sounds = BattleworkMobSounds.forModel(model());
        if (sounds != null) playSound(sounds.attack(), 1.0F, 1.0F);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        BattleworkMobSounds sounds = BattleworkMobSounds.forModel(model());
        return sounds == null ? super.getAmbientSound() : sounds.ambient();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        BattleworkMobSounds sounds = BattleworkMobSounds.forModel(model());
        return sounds == null ? super.getHurtSound(source) : sounds.hurt();
    }

    @Override
    protected SoundEvent getDeathSound() {
        BattleworkMobSounds sounds = BattleworkMobSounds.forModel(model());
        return sounds == null ? super.getDeathSound() : sounds.death();
    }

    public long spawnTime() { return entityData.get(SPAWN_TIME); }
    public long hurtTime() { return entityData.get(HURT_TIME); }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        float health = getHealth();
        float absorption = getAbsorptionAmount();
        boolean accepted = super.hurtServer(level, source, amount);
        // Records the hurt tick only when health or absorption actually dropped, so accepted hits
        // that dealt nothing leave it unchanged.
        if (accepted && (getHealth() < health || getAbsorptionAmount() < absorption)) {
            entityData.set(HURT_TIME, level().getGameTime());
        }
        return accepted;
    }
    public String motion() { return entityData.get(MOTION); }
    public String hitRegionMotion() { return entityData.get(HIT_REGION_MOTION); }
    public void clearHitRegionMotion() { entityData.set(HIT_REGION_MOTION, ""); }

    public void playHitRegion(String clip, int duration) {
        // Zombie-series models drop the current motion so the hit clip is not layered over it.
        if (BattleworkBundledModels.isZombieSeries(model())) entityData.set(MOTION, "");
        long now = level().getGameTime();
        // Same newline layout as play: start tick, end tick, speed 1.0, playback "once", clip.
        entityData.set(HIT_REGION_MOTION, now + "\n" + (now + duration)
                + "\n1.0\nonce\n" + clip);
    }

    public boolean play(String clip, double speed, String playback, int duration) {
        // Newline is the field separator, so a clip containing one would corrupt the encoded
        // motion.
        if (clip.isBlank() || clip.length() > 256 || clip.indexOf('\n') >= 0) {
            return false;
        }
        long now = level().getGameTime();
        // Duration is clamped to at least one tick, so the end tick always exceeds the start.
        entityData.set(MOTION, now + "\n" + (now + Math.max(1, duration))
                + "\n" + speed + "\n" + playback + "\n" + clip);
        return true;
    }
    public boolean usesExecutionerGait() {
        return "builtin:funeral_executioner".equals(model());
    }

    /**
     * Returns -1 while standing still; otherwise the distance walked in cycles, interpolated by
     * the partial tick. Distance 0.5, step 0.2 and partial 0.5 give 0.6 / 1.125 ≈ 0.53.
     */
    public float executionerWalkPhase(float partial) {
        if (executionerStep == 0.0) return -1.0F;
        return (float) ((executionerWalkDistance + executionerStep * partial)
                / EXECUTIONER_WALK_CYCLE_BLOCKS);
    }

    /**
     * One full walk cycle covers 1.125 blocks.
     */
    private static final double EXECUTIONER_WALK_CYCLE_BLOCKS = 9.0 / 8.0;
    private double executionerWalkDistance;
    private double executionerStep;

    @Override
    public void tick() {
        // Runs before super.tick so the goals see the restored home and settings.
        if (!level().isClientSide()) restoreSettingsIfNeeded();
        if (!level().isClientSide() && !appearanceRestored) {
            String stored = LorvifenPersistentData.get(this).getStringOr("battleworks.native_model", "");
            // Replaces the synced default model with the persisted one once after loading.
            if (!stored.isBlank()) entityData.set(MODEL, stored);
            appearanceRestored = true;
        }
        super.tick();
        if (level().isClientSide() && usesExecutionerGait()) {
            // The previous tick's step is added before the new one is measured, and the distance
            // wraps at one cycle.
            executionerWalkDistance = (executionerWalkDistance + executionerStep)
                    % EXECUTIONER_WALK_CYCLE_BLOCKS;
            double displacement = Math.hypot(getX() - xo, getZ() - zo);
            // Movement under 0.001 blocks counts as standing, and jumps of 0.8 or more are
            // ignored, so teleports do not spin the gait.
            executionerStep = displacement >= 0.001 && displacement < 0.8 ? displacement : 0.0;
        }
    }
}
