/* Stand-in for Minecraft's FeatureFlagSet: the feature flags a world has turned on. */
package net.minecraft.world.flag;

import java.util.Set;
import net.minecraft.resources.Identifier;

public final class FeatureFlagSet {
    /** What every world here runs with: the vanilla feature set. */
    public static final FeatureFlagSet VANILLA = new FeatureFlagSet(Set.of(Identifier.withDefaultNamespace("vanilla")));
    private final Set<Identifier> flags;

    private FeatureFlagSet(Set<Identifier> flags) {
        this.flags = flags;
    }

    @Override public String toString() { return flags.toString(); }
}
