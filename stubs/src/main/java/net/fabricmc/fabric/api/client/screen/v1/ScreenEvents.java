/*
 * Stand-in for Fabric API's ScreenEvents: listeners around a screen's init, and per-screen
 * listeners before each frame of that screen is drawn. As in Fabric, a screen's own
 * listeners are dropped each time it is initialized again.
 */
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    public static final Event<BeforeInit> BEFORE_INIT = EventFactory.createArrayBacked(BeforeInit.class, listeners -> (client, screen, width, height) -> {
        for (BeforeInit listener : listeners) listener.beforeInit(client, screen, width, height);
    });

    private static final Map<Screen, Hooks> HOOKS = new WeakHashMap<>();

    private ScreenEvents() {
    }

    public static Event<BeforeExtract> beforeExtract(Screen screen) {
        return hooks(screen).beforeExtract;
    }

    /** Drops the screen's own listeners; the screen calls this as it (re)initializes. */
    public static void clearScreenEvents(Screen screen) {
        synchronized (HOOKS) {
            HOOKS.remove(screen);
        }
    }

    private static Hooks hooks(Screen screen) {
        synchronized (HOOKS) {
            return HOOKS.computeIfAbsent(screen, ignored -> new Hooks());
        }
    }

    private static final class Hooks {
        final Event<BeforeExtract> beforeExtract = EventFactory.createArrayBacked(BeforeExtract.class, listeners -> (screen, graphics, mouseX, mouseY, tickDelta) -> {
            for (BeforeExtract listener : listeners) listener.beforeExtract(screen, graphics, mouseX, mouseY, tickDelta);
        });
    }

    @FunctionalInterface
    public interface BeforeInit {
        void beforeInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface BeforeExtract {
        void beforeExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }
}
