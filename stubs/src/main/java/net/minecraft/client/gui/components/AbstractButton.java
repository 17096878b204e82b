/* Stand-in for Minecraft's AbstractButton: a widget that is pressed by a click or by Enter/Space while focused. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress();
    }

    /** Enter, Space or keypad Enter press a focused, active button. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused()) return false;
        if (event.key() == 40 || event.key() == 44 || event.key() == 88) {
            playDownSound(net.minecraft.client.Minecraft.getInstance().getSoundManager());
            onPress();
            return true;
        }
        return false;
    }

    /** The button face: a frame that lights up when hovered, greyed out when inactive; then its contents. */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int face = !active ? 0xFF2A2A2A : isHoveredOrFocused() ? 0xFF5A6A8A : 0xFF404040;
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), face);
        graphics.outline(getX(), getY(), getWidth(), getHeight(), isHoveredOrFocused() && active ? 0xFFFFFFFF : 0xFF000000);
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
}
