/* Stand-in for Minecraft's Item: a kind of item with its registry key, stack size and use actions. */
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Item {
    private final ResourceKey<Item> key;
    private final int maxStackSize;

    public Item(Properties properties) {
        this.key = properties.id;
        this.maxStackSize = properties.maxStackSize;
    }

    public ResourceKey<Item> key() { return key; }
    public int getDefaultMaxStackSize() { return maxStackSize; }
    public String getDescriptionId() { return key == null ? "item.unknown" : key.identifier().toLanguageKey("item"); }
    public Component getName() { return Component.translatable(getDescriptionId()); }

    /** Used in the air; passes unless the item says otherwise. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Used on a living entity; passes unless the item says otherwise. */
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public String toString() { return key == null ? super.toString() : key.identifier().toString(); }

    public static class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = 64;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int size) {
            this.maxStackSize = size;
            return this;
        }
    }
}
