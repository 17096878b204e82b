/*
 * Registers the single-stack editor item and a creative tab holding only that item, and appends
 * the item to the tab keyed lorvifen_npc:main. The shared wand field is set inside register() and
 * only read later by the tab's icon and contents lambdas. Those lambdas must therefore not run
 * before register() has stored the item.
 */
package net.lorvifen.cnpcirons.battleworks;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class BattleworkItems {
    private static final Identifier ID = Identifier.fromNamespaceAndPath("lorvifen_battleworks", "editor");
    private static Item wand;
    private BattleworkItems() {}
    /**
     * The same ID goes into the item properties and into the registry call in register(), so the
     * item's own key and its registry entry agree.
     */
    private static Item create() { return new BattleworkEditorItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, ID)).stacksTo(1)); }
    private static CreativeModeTab tab(CreativeModeTab.Builder builder) { return builder
        .title(Component.translatable("itemGroup.lorvifen_battleworks")).icon(() -> new ItemStack(wand))
        .displayItems((parameters, output) -> output.accept(wand)).build(); }

    public static void register() {
        wand = Registry.register(BuiltInRegistries.ITEM, ID, create());
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB,
            Identifier.fromNamespaceAndPath("lorvifen_battleworks", "tools"), tab(FabricCreativeModeTab.builder()));
        // Adds the wand through Fabric's output event whenever that other tab's contents are
        // built, rather than registering a second copy.
        CreativeModeTabEvents.modifyOutputEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB,
            Identifier.fromNamespaceAndPath("lorvifen_npc", "main")))
            .register((CreativeModeTabEvents.ModifyOutput) output -> output.accept(wand));
    }
}
