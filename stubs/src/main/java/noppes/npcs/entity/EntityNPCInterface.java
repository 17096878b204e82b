/*
 * Stand-in for CustomNPCs' EntityNPCInterface: the NPC base. Its AI is built by updateTasks (run on
 * the first server tick and again after loading): melee on its target, return home, wander and
 * watch players. It strikes back at whoever hurts it, runs its scripts (init once, tick every ten
 * ticks, damaged, attack, died), and keeps its own data (display, scripts, home) in a
 * CompoundTag that addAdditionalSaveData/readAdditionalSaveData write and read, stored with the
 * entity under "NpcData".
 */
package noppes.npcs.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import noppes.npcs.ai.EntityAIAttackTarget;
import noppes.npcs.ai.EntityAIReturn;
import noppes.npcs.ai.EntityAIWander;
import noppes.npcs.ai.EntityAIWatchClosest;
import noppes.npcs.api.event.Event;
import noppes.npcs.constants.EnumScriptType;
import noppes.npcs.entity.data.DataDisplay;
import noppes.npcs.entity.data.DataScript;

public abstract class EntityNPCInterface extends PathfinderMob {
    private static final String NPC_DATA = "NpcData";

    public final DataDisplay display = new DataDisplay(this);
    public final DataScript script = new DataScript(this);
    /** The skin texture resolved for drawing; null until updateClient resolves it. */
    public Identifier textureLocation;
    /** Where the NPC lives; it walks back here when it strays. */
    public BlockPos startPos;
    /** Set when the AI must be rebuilt on the next server tick. */
    public boolean updateAI = true;
    private boolean initialised;

    protected EntityNPCInterface(EntityType<? extends EntityNPCInterface> type, Level level) {
        super(type, level);
    }

    @Override
    public Component getName() {
        return display == null ? super.getName() : Component.literal(display.getName());
    }

    @Override
    public void tick() {
        if (level() != null && !level().isClientSide()) {
            if (startPos == null) startPos = blockPosition();
            if (updateAI) {
                updateAI = false;
                updateTasks();
            }
            if (!initialised) {
                initialised = true;
                script.runScript(EnumScriptType.INIT, new Event());
            }
            if (tickCount % 10 == 0) script.runScript(EnumScriptType.TICK, new Event());
        }
        super.tick();
    }

    /** Rebuilds the NPC's goals from scratch. */
    public void updateTasks() {
        if (level() == null || level().isClientSide()) return;
        goalSelector.removeAllGoals(goal -> true);
        targetSelector.removeAllGoals(goal -> true);
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new EntityAIAttackTarget(this));
        goalSelector.addGoal(4, new EntityAIReturn(this));
        goalSelector.addGoal(6, new EntityAIWander(this));
        goalSelector.addGoal(8, new EntityAIWatchClosest(this, Player.class, 5.0F));
    }

    /** A melee hit on the target with the NPC's attack damage, after its ATTACK script. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        script.runScript(EnumScriptType.ATTACK, new Event());
        return target.hurtServer(level, damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    /** Runs the DAMAGED script; a living attacker becomes the NPC's target. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        script.runScript(EnumScriptType.DAMAGED, new Event());
        boolean hurt = super.hurtServer(level, source, amount);
        if (hurt && isAlive() && source.getEntity() instanceof LivingEntity attacker && attacker != this && attacker.isAlive()) {
            setTarget(attacker);
        }
        return hurt;
    }

    @Override
    public void die(DamageSource source) {
        script.runScript(EnumScriptType.DIED, new Event());
        super.die(source);
    }

    /** Brings what clients draw up to date: the skin texture is resolved again. */
    public void updateClient() {
        textureLocation = display.getSkinType() == 0 ? Identifier.tryParse(display.getSkinTexture()) : null;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        CompoundTag compound = new CompoundTag();
        addAdditionalSaveData(compound);
        output.store(NPC_DATA, CompoundTag.CODEC, compound);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        readAdditionalSaveData(input.read(NPC_DATA, CompoundTag.CODEC).orElseGet(CompoundTag::new));
    }

    public void addAdditionalSaveData(CompoundTag compound) {
        display.save(compound);
        script.save(compound);
        if (startPos != null) {
            compound.putInt("StartPosX", startPos.getX());
            compound.putInt("StartPosY", startPos.getY());
            compound.putInt("StartPosZ", startPos.getZ());
        }
    }

    public void readAdditionalSaveData(CompoundTag compound) {
        display.load(compound);
        script.load(compound);
        if (compound.contains("StartPosX")) {
            startPos = new BlockPos(compound.getIntOr("StartPosX", 0), compound.getIntOr("StartPosY", 0), compound.getIntOr("StartPosZ", 0));
        }
        updateAI = true;
    }
}
