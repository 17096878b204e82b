/* Stand-in for Minecraft's Items: the vanilla items the mod names, registered under their ids. */
package net.minecraft.world.item;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Air and stone are plain items here, not tied to their blocks as in Minecraft, and only these
 * seven items exist.
 */
public final class Items {
    public static final Item AIR = registerItem("air", Item::new, new Item.Properties());
    public static final Item EMERALD = registerItem("emerald", Item::new, new Item.Properties());
    public static final Item SNOWBALL = registerItem("snowball", Item::new, new Item.Properties().stacksTo(16));
    public static final Item SHIELD = registerItem("shield", Item::new, new Item.Properties().stacksTo(1));
    public static final Item IRON_SWORD = registerItem("iron_sword", Item::new, new Item.Properties().stacksTo(1));
    public static final Item COMPASS = registerItem("compass", Item::new, new Item.Properties());
    public static final Item STONE = registerItem("stone", Item::new, new Item.Properties());

    private Items() {
    }

    private static Item registerItem(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }
}
