/*
 * Stand-in for Minecraft's Screen: a titled GUI page with its widgets. init(width, height) lays it
 * out at the window's GUI size, input goes to the widgets through the container handler, and
 * Escape closes it. extractFrame draws one whole frame: background, widgets, deferred tooltip.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    public final List<Renderable> renderables = new ArrayList<>();
    protected final Minecraft minecraft;
    protected final Font font;
    public int width;
    public int height;
    private boolean initialized;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    public Component getTitle() { return title; }

    /** Lays the screen out at the given GUI size: the first time through init(), later by rebuilding the widgets. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        ScreenEvents.clearScreenEvents(this);
        ScreenEvents.BEFORE_INIT.invoker().beforeInit(minecraft, this, width, height);
        if (!initialized) {
            init();
        } else {
            repositionElements();
        }
        initialized = true;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        repositionElements();
    }

    protected void init() {}

    protected void repositionElements() {
        rebuildWidgets();
    }

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        init();
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    /** Gives the listener the focus the screen opens with. */
    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) renderables.remove(renderable);
        children.remove(listener);
        if (getFocused() == listener) setFocused(null);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    @Override
    public List<? extends GuiEventListener> children() { return children; }

    /** Draws the widgets, in the order they were added. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(renderables)) renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** Over a world the screen darkens it; without one it draws the plain menu backdrop. */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (minecraft.level != null) {
            extractTransparentBackground(graphics);
        } else {
            graphics.fill(0, 0, width, height, 0xFF202020);
        }
    }

    public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
        graphics.fill(0, 0, width, height, 0xC0101010);
    }

    /** One whole frame: Fabric's before-extract listeners, the background, the widgets on the next layer, then deferred tooltips. */
    public void extractFrame(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ScreenEvents.beforeExtract(this).invoker().beforeExtract(this, graphics, mouseX, mouseY, partialTick);
        extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.nextStratum();
        extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.extractDeferredElements();
    }

    /** Escape closes the screen when it allows that; other keys go to the focused widget. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 41 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public void added() {}

    public void removed() {}

    public void tick() {}

    public boolean isPauseScreen() { return true; }
}
