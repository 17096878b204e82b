/* Stand-in for Fabric API's HudElementRegistry: the HUD elements in drawing order, each under its id. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    /** Puts the element after every element registered so far. */
    public static void addLast(Identifier id, HudElement element) {
        synchronized (ELEMENTS) {
            if (ELEMENTS.containsKey(id)) throw new IllegalArgumentException("Duplicate HUD element: " + id);
            ELEMENTS.put(id, element);
        }
    }

    /** The ids of the elements, in drawing order. */
    public static List<Identifier> ids() {
        synchronized (ELEMENTS) {
            return List.copyOf(ELEMENTS.keySet());
        }
    }

    /** Draws every element in order; the client's Gui calls this for the HUD. */
    public static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        List<HudElement> elements;
        synchronized (ELEMENTS) {
            elements = List.copyOf(ELEMENTS.values());
        }
        for (HudElement element : elements) element.extractRenderState(graphics, deltaTracker);
    }
}
