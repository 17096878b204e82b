/*
 * Registers configuration tab factories locally and, when DrmAccess is available, with an external
 * client API. Each external request runs the factory once and wraps the new tab in a proxy that
 * routes callbacks by method name. The host passed to those callbacks is wrapped in Context, which
 * forwards every call back to the host by name.
 */
package net.lorvifen.cnpcirons.foundation.api.client;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;

public final class LorvifenRpgMakerClientApi {
    private static final Map<String, Supplier<LorvifenConfigTab>> TABS = new LinkedHashMap<>();

    private LorvifenRpgMakerClientApi() {
    }

    public static Map<String, Supplier<LorvifenConfigTab>> tabs() {
        // A read-only but live view: later registrations appear in it.
        return Collections.unmodifiableMap(TABS);
    }

    public static void registerConfigTab(String id, String label, int order, Supplier<LorvifenConfigTab> factory) {
        // label and order are only forwarded externally; locally a repeated id just replaces the
        // factory.
        TABS.put(id, factory);
        if (!DrmAccess.available()) {
            return;
        }
        // Each call builds a fresh tab, and that one instance then serves every callback of its
        // proxy, so tab state carries across init, render, apply and discard.
        Supplier<Object> proxy = () -> {
            LorvifenConfigTab tab = factory.get();
            return DrmAccess.proxy(
                    "net.lorvifen.gameeditor.api.client.LorvifenConfigTab",
                    (method, args) -> {
                        // With an empty argument array the context is null; hasApplyButton and
                        // discard never use it.
                        LorvifenConfigTabContext context = args.length > 0 ? new Context(args[0]) : null;
                        switch (method) {
                            case "hasApplyButton" -> {
                                return tab.hasApplyButton();
                            }
                            case "init" -> tab.init(context);
                            // Expects the graphics object, Integer mouse coordinates and a Float
                            // partial tick in args 1 to 4; other types fail the casts.
                            case "render" -> tab.render(context, (GuiGraphicsExtractor) args[1], (Integer) args[2], (Integer) args[3], (Float) args[4]);
                            case "apply" -> tab.apply(context);
                            case "discard" -> tab.discard();
                            // A method name outside the five handled ones throws instead of being
                            // ignored.
                            default -> throw new IllegalStateException("Unknown DRM config callback: " + method);
                        }
                        return null;
                    });
        };
        DrmAccess.call("net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi", "registerConfigTab", id, label, order, proxy);
    }

    /**
     * Holds only the host; each getter asks the host by name through DrmAccess.on, so values
     * reflect the host at call time.
     */
    private record Context(Object host) implements LorvifenConfigTabContext {
        @Override
        public int panelX() {
            // The result is read as a Number and narrowed with intValue, so any boxed numeric type
            // from the host is accepted.
            return ((Number) DrmAccess.on(host, "panelX")).intValue();
        }

        @Override
        public int panelY() {
            return ((Number) DrmAccess.on(host, "panelY")).intValue();
        }

        @Override
        public int panelWidth() {
            return ((Number) DrmAccess.on(host, "panelWidth")).intValue();
        }

        @Override
        public int panelHeight() {
            return ((Number) DrmAccess.on(host, "panelHeight")).intValue();
        }

        @Override
        public int contentX() {
            return ((Number) DrmAccess.on(host, "contentX")).intValue();
        }

        @Override
        public int contentY() {
            return ((Number) DrmAccess.on(host, "contentY")).intValue();
        }

        @Override
        public int contentWidth() {
            return ((Number) DrmAccess.on(host, "contentWidth")).intValue();
        }

        @Override
        public int contentHeight() {
            return ((Number) DrmAccess.on(host, "contentHeight")).intValue();
        }

        @Override
        public Font font() {
            return (Font) DrmAccess.on(host, "font");
        }

        @Override
        public Path gameDirectory() {
            return (Path) DrmAccess.on(host, "gameDirectory");
        }

        @Override
        public Button addButton(int x, int y, int width, String label, Button.OnPress press) {
            // Widget calls pass their arguments in declared order to the host method of the same
            // name and cast the result.
            return (Button) DrmAccess.on(host, "addButton", x, y, width, label, press);
        }

        @Override
        public Button addSwitch(int x, int y, int width, String label, boolean active, Button.OnPress press) {
            return (Button) DrmAccess.on(host, "addSwitch", x, y, width, label, active, press);
        }

        @Override
        public EditBox addTextField(int x, int y, int width, String value, int maxLength, Consumer<String> changed) {
            // Overriding the interface default sends text fields, and below also frame choices, to
            // the host instead of throwing.
            return (EditBox) DrmAccess.on(host, "addTextField", x, y, width, value, maxLength, changed);
        }

        @Override
        public Button addFrameChoice(int x, int y, int width, int height, String label, BooleanSupplier selected, Consumer<GuiGraphicsExtractor> preview, Button.OnPress press) {
            return (Button) DrmAccess.on(host, "addFrameChoice", x, y, width, height, label, selected, preview, press);
        }

        @Override
        public void addHelpRegion(int x, int y, int width, int height, String title, String description) {
            DrmAccess.on(host, "addHelpRegion", x, y, width, height, title, description);
        }

        @Override
        public void setContentHeight(int height) {
            DrmAccess.on(host, "setContentHeight", height);
        }

        @Override
        public void setStatus(String status) {
            DrmAccess.on(host, "setStatus", status);
        }

        @Override
        public void rebuild() {
            DrmAccess.on(host, "rebuild");
        }
    }
}
