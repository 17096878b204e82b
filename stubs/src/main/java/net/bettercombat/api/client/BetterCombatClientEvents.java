/*
 * Stand-in for Better Combat's BetterCombatClientEvents: the client events of an attack. With
 * Better Combat installed, the attack button in the world starts its attack, and ATTACK_START
 * fires with the local player.
 */
package net.bettercombat.api.client;

import net.bettercombat.api.event.Publisher;
import net.minecraft.client.player.LocalPlayer;

public final class BetterCombatClientEvents {
    public static final Publisher<PlayerAttackStart> ATTACK_START = new Publisher<>();

    private BetterCombatClientEvents() {
    }

    @FunctionalInterface
    public interface PlayerAttackStart {
        void onPlayerAttackStart(LocalPlayer player);
    }
}
