/*
 * Stand-in for Minecraft's ExperienceOrb: experience points lying in the world. A player touching
 * it gains them; it vanishes after five minutes.
 */
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private static final int LIFETIME = 6000;
    private int value;
    private int age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        setYRot(getRandom().nextFloat() * 360.0F);
        setDeltaMovement(getRandom().nextDouble() * 0.2 - 0.1, getRandom().nextDouble() * 0.2, getRandom().nextDouble() * 0.2 - 0.1);
        this.value = value;
    }

    /** Splits the amount into orbs of the usual sizes and spawns them at the position. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        while (amount > 0) {
            int orb = getExperienceValue(amount);
            amount -= orb;
            // Each piece becomes a new orb in this stub; Minecraft's award first tries to merge it
            // into a nearby orb.
            level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, orb));
        }
    }

    public static int getExperienceValue(int amount) {
        for (int size : new int[] {2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3}) {
            if (amount >= size) return size;
        }
        return 1;
    }

    public int getValue() { return value; }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        if (++age >= LIFETIME) {
            discard();
            return;
        }
        // The pickup happens as soon as a live player overlaps the orb; Minecraft's orbs drift
        // toward players and honour the player's pickup delay.
        for (Player player : level().getEntitiesOfClass(Player.class, getBoundingBox(), Entity::isAlive)) {
            player.giveExperiencePoints(value);
            discard();
            return;
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("Value", value);
        output.putInt("Age", age);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        value = input.getIntOr("Value", 0);
        age = input.getIntOr("Age", 0);
    }
}
