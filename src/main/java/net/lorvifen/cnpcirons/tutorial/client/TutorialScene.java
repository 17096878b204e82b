/*
 * Contract for a lesson's live preview: reset to a step, then render into a layout rect for each
 * Frame of tick, yaw, pitch and zoom, with optional playback, error-key and example hooks
 * defaulting to no-ops or an empty key.
 */
package net.lorvifen.cnpcirons.tutorial.client;

import net.lorvifen.cnpcirons.tutorial.TutorialLesson;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/** Lesson-owned live preview. */
public interface TutorialScene extends AutoCloseable {
  void reset(TutorialLesson.Step step);

  void render(GuiGraphicsExtractor graphics, TutorialLayout.Rect rect, Frame frame);

  default void playback(double tick, boolean playing) {}

  default String errorKey() {
    return "";
  }

  default void openExample(Screen parent) {}

  /**
   * Redeclared without a checked exception, so try-with-resources on a scene needs no catch.
   */
  @Override
  void close();

  record Frame(double tick, double yaw, double pitch, double zoom) {}
}
