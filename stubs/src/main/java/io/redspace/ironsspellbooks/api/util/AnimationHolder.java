/* Stand-in for Iron's Spells' AnimationHolder: the player animation a cast starts with, or none (a pass). */
package io.redspace.ironsspellbooks.api.util;

import java.util.Optional;
import net.minecraft.resources.Identifier;

public class AnimationHolder {
    private static final AnimationHolder PASS = new AnimationHolder(null);

    public final boolean isPass;
    private final Identifier animation;

    public AnimationHolder(String path) {
        this.animation = path == null ? null : Identifier.fromNamespaceAndPath("irons_spellbooks", path);
        this.isPass = path == null;
    }

    public static AnimationHolder pass() { return PASS; }

    public Optional<Identifier> getForPlayer() { return Optional.ofNullable(animation); }
}
