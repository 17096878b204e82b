/*
 * Host services a config tab draws on: panel and content bounds, the font, the game directory,
 * widget factories, status text and rebuild. Every host must supply the abstract methods. Text
 * fields and frame choices throw UnsupportedOperationException unless the host overrides them, and
 * help regions and content height do nothing by default.
 */
package net.lorvifen.cnpcirons.foundation.api.client;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;

public interface LorvifenConfigTabContext {
    int panelX();

    int panelY();

    int panelWidth();

    int panelHeight();

    int contentX();

    int contentY();

    int contentWidth();

    int contentHeight();

    Font font();

    Path gameDirectory();

    Button addButton(int x, int y, int width, String label, Button.OnPress press);

    Button addSwitch(int x, int y, int width, String label, boolean active, Button.OnPress press);

    default EditBox addTextField(int x, int y, int width, String value, int maxLength, Consumer<String> changed) {
        throw new UnsupportedOperationException("Core config text fields require the updated Core");
    }

    default Button addFrameChoice(int x, int y, int width, int height, String label, BooleanSupplier selected, Consumer<GuiGraphicsExtractor> preview, Button.OnPress press) {
        throw new UnsupportedOperationException("Core config frame choices require the updated Core");
    }

    /**
     * These two default to ignoring the call, so tabs may call them on any host; only an
     * overriding host gives them an effect.
     */
    default void addHelpRegion(int x, int y, int width, int height, String title, String description) {
    }

    default void setContentHeight(int height) {
    }

    void setStatus(String status);

    void rebuild();
}
