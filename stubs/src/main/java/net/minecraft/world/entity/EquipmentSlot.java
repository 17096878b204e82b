/* Stand-in for Minecraft's EquipmentSlot: where a living entity holds or wears an item. */
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY
}
