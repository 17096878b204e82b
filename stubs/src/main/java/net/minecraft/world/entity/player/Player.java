/*
 * Stand-in for Minecraft's Player: a living entity with a game profile (a name and its offline
 * UUID), abilities, an inventory whose selected slot is the main hand, item cooldowns, food and
 * experience.
 */
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String playerName;
    private final Abilities abilities = new Abilities();
    private final Inventory inventory = new Inventory(this);
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    protected FoodData foodData = new FoodData();
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    protected Player(Level level, String playerName) {
        super(EntityType.PLAYER, level);
        this.playerName = playerName;
        // An offline game profile: the same name always has the same UUID.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Minecraft's player also gets attack speed, luck and its block and entity interaction
        // ranges, which this stub lacks.
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1);
    }

    public Abilities getAbilities() { return abilities; }
    public Inventory getInventory() { return inventory; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public FoodData getFoodData() { return foodData; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setItem(inventory.getSelectedSlot(), stack);
        else super.setItemSlot(slot, stack);
    }

    /** Adds experience points, raising the level each time the progress bar fills. */
    public void giveExperiencePoints(int amount) {
        // Unlike Minecraft, a negative amount does not lower the level here, so progress can fall
        // below zero, and the score is not raised.
        experienceProgress += (float) amount / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + amount);
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
    }
    /** A melee hit on the target with the player's attack damage, as a player attack. */
    public void attack(net.minecraft.world.entity.Entity target) {
        // Unlike Minecraft, this ignores attack cooldown, critical hits, sweeping, enchantments
        // and knockback, dealing exactly the attack damage value.
        if (target.isAttackable() && level() instanceof net.minecraft.server.level.ServerLevel server) {
            target.hurtServer(server, damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        }
    }

    public boolean isCreative() { return abilities.instabuild; }
    @Override public Component getName() { return Component.literal(playerName); }
    public String getScoreboardName() { return playerName; }
    public void displayClientMessage(Component message, boolean actionBar) { }
    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }
}
