/*
 * Pairs each hitbox context action with the translation key for its label and the transform mode
 * it switches to.
 */
package net.lorvifen.cnpcirons.client;

enum HitboxTransformAction {
    MOVE("editor.lorvifen_battleworks.mob_profile_editor.hitbox.context.move", HitboxTransformMode.MOVE),
    ROTATE("editor.lorvifen_battleworks.mob_profile_editor.hitbox.context.rotate", HitboxTransformMode.ROTATE),
    RESIZE("editor.lorvifen_battleworks.mob_profile_editor.hitbox.context.resize", HitboxTransformMode.RESIZE),
    RESET("editor.lorvifen_battleworks.mob_profile_editor.hitbox.context.reset", null);

    private final String translationKey;
    private final HitboxTransformMode mode;

    HitboxTransformAction(String translationKey, HitboxTransformMode mode) {
        this.translationKey = translationKey;
        this.mode = mode;
    }

    String translationKey() {
        return translationKey;
    }

    /**
     * Null for RESET, which selects no mode, so callers must check before using it.
     */
    HitboxTransformMode mode() {
        return mode;
    }
}
