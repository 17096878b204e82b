/*
 * Stand-in for Minecraft's CreativeModeTab: a titled tab with an icon whose contents a generator
 * fills when the tab is built.
 */
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

/**
 * A tab whose contents come from its generator; in this stub every stack the generator puts out is
 * kept, whatever its visibility, with no duplicate or feature-flag check, where Minecraft sorts
 * stacks into tab and search lists.
 */
public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private List<ItemStack> displayItems = List.of();

    protected CreativeModeTab(Builder builder) {
        this.displayName = builder.displayName;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
    }

    /**
     * Row and column are ignored here; Minecraft's builder stores them as the tab's position.
     */
    public static Builder builder(Row row, int column) { return new Builder(); }

    public Component getDisplayName() { return displayName; }
    public ItemStack getIconItem() { return iconGenerator.get(); }
    public List<ItemStack> getDisplayItems() { return displayItems; }
    /** Tabs made with the builder list items of a category; the game's own search/inventory/hotbar tabs are not here. */
    public Type getType() { return Type.CATEGORY; }

    /**
     * Runs the generator, collecting what it puts out into the tab's contents; then Fabric's
     * modify-output listeners for this tab's key add theirs.
     */
    public void buildContents(ItemDisplayParameters parameters) {
        List<ItemStack> items = new ArrayList<>();
        Output output = (stack, visibility) -> items.add(stack);
        displayItemsGenerator.accept(parameters, output);
        net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.CREATIVE_MODE_TAB.getKey(this);
        if (id != null) {
            net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents.modifyOutputEvent(net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.CREATIVE_MODE_TAB, id)).invoker().modifyOutput(output);
        }
        displayItems = List.copyOf(items);
    }

    public enum Row { TOP, BOTTOM }

    public enum Type { CATEGORY, INVENTORY, HOTBAR, SEARCH }

    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }

    public record ItemDisplayParameters(net.minecraft.world.flag.FeatureFlagSet enabledFeatures, boolean hasPermissions,
            net.minecraft.core.HolderLookup.Provider holders) {
    }

    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }

        default void accept(Item item) { accept(new ItemStack(item)); }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> { };

        public Builder title(Component title) {
            this.displayName = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }
}
