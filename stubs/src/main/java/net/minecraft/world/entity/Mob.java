/*
 * Stand-in for Minecraft's Mob: a living entity driven by goals. Its server AI step runs the
 * target and goal selectors, then navigation, the move control and the look control; it keeps an
 * attack target, now and then plays its ambient sound and saves its loot table override.
 */
package net.minecraft.world.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected MoveControl moveControl;
    protected LookControl lookControl;
    protected PathNavigation navigation;
    private LivingEntity target;
    private String lootTable = "";
    private boolean noAi;
    private boolean leftHanded;
    public int ambientSoundTime;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.navigation = createNavigation(level);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected void registerGoals() { }

    protected PathNavigation createNavigation(Level level) { return new PathNavigation(this, level); }

    public PathNavigation getNavigation() { return navigation; }
    public MoveControl getMoveControl() { return moveControl; }
    public LookControl getLookControl() { return lookControl; }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isLeftHanded() { return leftHanded; }
    public void setLeftHanded(boolean leftHanded) { this.leftHanded = leftHanded; }

    /** A mob without AI neither thinks nor walks. */
    @Override
    protected boolean isImmobile() { return super.isImmobile() || noAi; }

    /** Mob declares its own tick so that code hooking a mob's tick has a method of Mob to target. */
    @Override
    public void tick() {
        super.tick();
    }

    @Override
    protected void serverAiStep() {
        // Full goal updates run every other tick; in between only the goals that ask for it tick.
        boolean fullUpdate = (tickCount + getId()) % 2 == 0 || tickCount <= 1;
        if (fullUpdate) {
            targetSelector.tick();
            goalSelector.tick();
        } else {
            targetSelector.tickRunningGoals(false);
            goalSelector.tickRunningGoals(false);
        }
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && getRandom().nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -getAmbientSoundInterval();
            playAmbientSound();
        }
    }

    public int getAmbientSoundInterval() { return 80; }
    protected SoundEvent getAmbientSound() { return null; }
    public void playAmbientSound() { playSound(getAmbientSound(), 1.0F, 1.0F); }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (!lootTable.isEmpty()) output.putString("DeathLootTable", lootTable);
        output.putBoolean("NoAI", noAi);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        lootTable = input.getStringOr("DeathLootTable", "");
        noAi = input.getBooleanOr("NoAI", false);
    }
}
