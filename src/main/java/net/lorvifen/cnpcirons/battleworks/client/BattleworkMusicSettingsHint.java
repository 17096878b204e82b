/*
 * Swaps the tooltip on the vanilla music slider on the sound options screen while the BattleWorks
 * config mutes vanilla music. Before each render of that screen, it walks the widget tree
 * recursively and finds the slider by its label. It stores the slider's own tooltip in a weak map
 * and installs a shared hint tooltip. When muting is off again, it puts the stored tooltip back.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.fabric.FabricEvents;
import net.lorvifen.cnpcirons.mixin.client.WidgetTooltipAccessor;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.options.SoundOptionsScreen;
import net.minecraft.network.chat.Component;

final class BattleworkMusicSettingsHint {
    /**
     * Weak keys let widgets from closed screens be collected, and their saved tooltips go with
     * them.
     */
    private static final Map<AbstractWidget, Tooltip> originals = new WeakHashMap<>();
    private static Tooltip hint;

    static void render(FabricEvents.ScreenEvent.Render.Pre event) {
        if (!(event.getScreen() instanceof SoundOptionsScreen screen)) return;
        visit(screen, BattleworksClientConfig.disableVanillaMusic(),
                Component.translatable("soundCategory.music").getString());
    }

    private static void visit(GuiEventListener element, boolean muted, String music) {
        if (element instanceof AbstractWidget widget) {
            String label = widget.getMessage().getString();
            // The label matches when it is the translated music category name, or that name
            // followed by a colon as on the slider.
            if (label.equals(music) || label.startsWith(music + ":")) {
                if (muted) {
                    // The original tooltip is saved only the first time, so later frames cannot
                    // overwrite it with the hint.
                    if (!originals.containsKey(widget))
                        originals.put(widget, ((WidgetTooltipAccessor) widget).battleworks$tooltip().get());
                    if (hint == null) {
                        // Each method name is tried in order until one resolves. If none does,
                        // `hint` stays null, the widget keeps its tooltip, and the lookup is tried
                        // again next frame.
                        for (String method : new String[] {"create", "create"}) {
                            try {
                                hint = (Tooltip) ReflectionAccess.getMethod(Tooltip.class, method, Component.class)
                                        .invoke(null, Component.translatable(
                                                "editor.lorvifen_battleworks.audio.vanilla_muted_hint"));
                                break;
                            } catch (ReflectiveOperationException ignored) {
                                // Try the next method name.
                            }
                        }
                    }
                    if (hint != null) widget.setTooltip(hint);
                } else if (originals.containsKey(widget)) {
                    widget.setTooltip(originals.remove(widget));
                }
            }
        }
        if (element instanceof ContainerEventHandler container) {
            // The reflective lookup finds the container's children. The walk returns after the
            // first name that works, so children are never visited twice.
            for (String name : new String[] {"children", "children"}) {
                try {
                    Method method = ReflectionAccess.getMethod(container.getClass(), name);
                    method.setAccessible(true);
                    for (Object child : (List<?>) method.invoke(container))
                        if (child instanceof GuiEventListener listener) visit(listener, muted, music);
                    return;
                } catch (ReflectiveOperationException ignored) {
                    // Try the next method name.
                }
            }
        }
    }

}
