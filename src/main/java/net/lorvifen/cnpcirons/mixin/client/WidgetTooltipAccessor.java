/*
 * Casting any AbstractWidget to this interface gives read access to its private tooltip field.
 */
package net.lorvifen.cnpcirons.mixin.client;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.WidgetTooltipHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the tooltip holder of a widget.
 */
@Mixin(AbstractWidget.class)
public interface WidgetTooltipAccessor {
    @Accessor("tooltip") WidgetTooltipHolder battleworks$tooltip();
}
