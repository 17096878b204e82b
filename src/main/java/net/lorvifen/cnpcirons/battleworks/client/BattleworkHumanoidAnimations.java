/*
 * Builds the list of humanoid animation clip names offered by the editor from player clips and,
 * optionally, weapon clips, and tells which provider plays each clip. The player set is kept
 * separately because providerFor uses it to decide the provider. The combined list has the
 * equipped_weapon entry first, with the rest in case-insensitive order.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class BattleworkHumanoidAnimations {
    private static final String EQUIPPED_WEAPON = "equipped_weapon";

    private final Set<String> playerClips;
    private final List<String> clips;

    BattleworkHumanoidAnimations(
            Collection<String> playerClips,
            Collection<String> weaponClips,
            boolean withWeapon
    ) {
        this.playerClips = clean(playerClips);
        Set<String> combined = new LinkedHashSet<>(this.playerClips);
        // Without a weapon, equipped_weapon is removed even if the player clips contain it.
        if (withWeapon) {
            combined.addAll(clean(weaponClips));
        } else {
            combined.remove(EQUIPPED_WEAPON);
        }
        clips = combined.stream()
                .sorted((left, right) -> {
                    if (EQUIPPED_WEAPON.equals(left)) {
                        return EQUIPPED_WEAPON.equals(right) ? 0 : -1;
                    }
                    if (EQUIPPED_WEAPON.equals(right)) return 1;
                    return String.CASE_INSENSITIVE_ORDER.compare(left, right);
                })
                .toList();
    }

    List<String> clips() { return clips; }

    String providerFor(String clip) {
        // A clip goes to player_animator only if it is a player clip other than equipped_weapon;
        // weapon-only and unknown clips go to better_combat.
        return EQUIPPED_WEAPON.equals(clip) || !playerClips.contains(clip)
                ? "better_combat"
                : "player_animator";
    }

    private static Set<String> clean(Collection<String> values) {
        Set<String> result = new LinkedHashSet<>();
        for (String value : values) {
            // Null and blank names are skipped, and duplicates collapse while the first occurrence
            // keeps its position.
            if (value != null && !value.isBlank()) result.add(value);
        }
        return result;
    }
}
