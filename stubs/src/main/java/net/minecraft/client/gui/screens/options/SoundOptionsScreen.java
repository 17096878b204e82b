/* Stand-in for Minecraft's SoundOptionsScreen: the volume page of the options, one button per sound category. */
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SoundOptionsScreen extends Screen {
    private static final String[] CATEGORIES = {"master", "music", "record", "weather", "block", "hostile", "neutral", "player", "ambient", "voice"};
    private final Screen lastScreen;

    public SoundOptionsScreen(Screen lastScreen) {
        super(Component.translatable("options.sounds.title"));
        this.lastScreen = lastScreen;
    }

    /** Two columns of category buttons labelled "<category>: 100%", and Done. */
    @Override
    protected void init() {
        for (int i = 0; i < CATEGORIES.length; i++) {
            Component label = Component.translatable("soundCategory." + CATEGORIES[i]).copy().append(Component.literal(": 100%"));
            // Each button shows a fixed 100% and does nothing when pressed, unlike Minecraft,
            // whose sliders show and set each category's volume.
            addRenderableWidget(Button.builder(label, button -> {}).bounds(width / 2 - 155 + i % 2 * 160, 40 + i / 2 * 24, 150, 20).build());
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose()).bounds(width / 2 - 100, height - 27, 200, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
