/* Stand-in for Minecraft's ContainerEventHandler: a listener that hands input on to its children, the focused one first for keys. */
package net.minecraft.client.gui.components.events;

import java.util.List;
import java.util.Optional;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    boolean isDragging();

    void setDragging(boolean dragging);

    GuiEventListener getFocused();

    void setFocused(GuiEventListener focused);

    /** The topmost child under the point: children added later lie on top. */
    default Optional<GuiEventListener> getChildAt(double mouseX, double mouseY) {
        List<? extends GuiEventListener> children = children();
        for (int i = children.size() - 1; i >= 0; i--) {
            GuiEventListener child = children.get(i);
            if (child.isMouseOver(mouseX, mouseY)) return Optional.of(child);
        }
        return Optional.empty();
    }

    @Override
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        List<? extends GuiEventListener> children = List.copyOf(children());
        for (int i = children.size() - 1; i >= 0; i--) {
            GuiEventListener child = children.get(i);
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                // Dragging starts here on button 1, and the release and drag handlers below test
                // button 1 as well. Minecraft's handler uses button 0, the left button, for all
                // three.
                if (event.button() == 1) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 1 && isDragging()) {
            setDragging(false);
            if (getFocused() != null) return getFocused().mouseReleased(event);
        }
        return false;
    }

    @Override
    default boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        return getFocused() != null && isDragging() && event.button() == 1 && getFocused().mouseDragged(event, deltaX, deltaY);
    }

    @Override
    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return getChildAt(mouseX, mouseY).filter(child -> child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)).isPresent();
    }

    @Override
    default boolean keyPressed(KeyEvent event) {
        return getFocused() != null && getFocused().keyPressed(event);
    }

    @Override
    default boolean keyReleased(KeyEvent event) {
        return getFocused() != null && getFocused().keyReleased(event);
    }

    @Override
    default boolean charTyped(CharacterEvent event) {
        return getFocused() != null && getFocused().charTyped(event);
    }

    @Override
    default void setFocused(boolean focused) {}

    @Override
    default boolean isFocused() { return getFocused() != null; }
}
