/*
 * Keeps the hover help regions a screen registered while building its widgets and shows the help
 * of the region under the pointer through EditorHoverTextUi. Regions are cleared whenever the
 * screen rebuilds; when regions overlap, the one added last wins. Title and description are read
 * from their suppliers at draw time, so help that describes a changing value stays current.
 */
package net.lorvifen.cnpcirons.foundation.api.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Hover help for rectangular screen regions. */
public final class EditorHoverTextController {
    private final List<Region> regions = new ArrayList<>();

    /** Half-open rectangle: the right and bottom edges are outside. */
    private record Region(int x, int y, int width, int height, Supplier<String> title, Supplier<String> description) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }

    public void addRegion(int x, int y, int width, int height, Supplier<String> title, Supplier<String> description) {
        regions.add(new Region(x, y, width, height, title, description));
    }

    public void clearRegions() {
        regions.clear();
    }

    /**
     * Draws the help of the region under the pointer beside it, kept inside the viewport. Nothing
     * is drawn while suppressed, outside every region, or when the region's title and description
     * are both blank.
     *
     * @return whether a hover text was drawn
     */
    public boolean render(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY, int viewportWidth, int viewportHeight,
            boolean suppressed) {
        if (suppressed) return false;
        for (int index = regions.size() - 1; index >= 0; index--) {
            Region region = regions.get(index);
            if (!region.contains(mouseX, mouseY)) continue;
            String title = text(region.title());
            String description = text(region.description());
            if (title.isBlank() && description.isBlank()) return false;
            EditorHoverTextUi.draw(graphics, font, title, description, mouseX, mouseY, viewportWidth, viewportHeight);
            return true;
        }
        return false;
    }

    private static String text(Supplier<String> supplier) {
        String value = supplier == null ? null : supplier.get();
        return value == null ? "" : value;
    }
}
