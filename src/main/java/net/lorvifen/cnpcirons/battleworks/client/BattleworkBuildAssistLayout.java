/*
 * Derives the build assist screen's rectangles from the screen size: a centred panel, a left
 * question menu, an answer area filling the rest, and a footer row.
 */
package net.lorvifen.cnpcirons.battleworks.client;

final class BattleworkBuildAssistLayout {
    static final int QUESTION_HEIGHT = 44;
    static final int OPTION_HEIGHT = 64;
    final BattleworkEditorLayout.Rect panel, questions, answers;
    final int footerY;
    BattleworkBuildAssistLayout(int screenW, int screenH) {
        // Caps the panel at 1400x600 while keeping margins; an 800x480 screen gives 768x400.
        int width = Math.min(1400, screenW - 32), height = Math.min(600, screenH - 80);
        panel = new BattleworkEditorLayout.Rect((screenW - width) / 2, (screenH - height) / 2, width, height);
        int menu = Math.min(280, width / 3);
        questions = new BattleworkEditorLayout.Rect(panel.x() + 12, panel.y() + 48, menu, height - 104);
        answers = new BattleworkEditorLayout.Rect(questions.right() + 20, questions.y(), panel.right() - questions.right() - 32, questions.height());
        footerY = panel.bottom() - 32;
    }
}
