/*
 * Stand-in for Minecraft's ItemEntity: an item stack lying in the world. After its pickup delay a
 * player touching it takes what fits into the inventory; it vanishes after five minutes.
 */
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private static final int INFINITE_PICKUP_DELAY = Short.MAX_VALUE;
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(item);
        setYRot(getRandom().nextFloat() * 360.0F);
        setDeltaMovement(getRandom().nextDouble() * 0.2 - 0.1, 0.2, getRandom().nextDouble() * 0.2 - 0.1);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item; }
    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }
    public void setDefaultPickUpDelay() { setPickUpDelay(10); }
    public void setNeverPickUp() { setPickUpDelay(INFINITE_PICKUP_DELAY); }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        if (level().isClientSide()) return;
        if (++age >= LIFETIME || item.isEmpty()) {
            discard();
            return;
        }
        if (hasPickUpDelay()) return;
        // In Minecraft the player picks items up during its own update, while in this stub the
        // item looks for players.
        for (Player player : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0, 0.5, 1.0), Entity::isAlive)) {
            playerTouch(player);
            if (isRemoved()) return;
        }
    }

    public void playerTouch(Player player) {
        if (!hasPickUpDelay() && player.getInventory().add(item) && item.isEmpty()) discard();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Unlike Minecraft, the stack, owner, thrower and health are not saved, so a freshly
        // loaded item keeps an empty stack and is discarded on its next server tick.
        output.putInt("Age", age);
        output.putInt("PickupDelay", pickupDelay);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        age = input.getIntOr("Age", 0);
        pickupDelay = input.getIntOr("PickupDelay", 0);
    }
}
