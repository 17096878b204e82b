/*
 * Registers a Better Combat "play animation" mob action and plays such animations on NPCs through
 * NpcModelApi. bootstrap registers a descriptor with four editable parameters and a handler. The
 * handler reads those parameters back from the action and passes them to play. play is also
 * public, so other code can trigger an animation directly and check the boolean result.
 */
package net.lorvifen.cnpcirons;

import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelApi;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.entity.LivingEntity;

public final class BetterCombatNpcAnimationBridge {
    public static final String DEFAULT_ANIMATION = "bettercombat:one_handed_slash_horizontal_right";
    /**
     * Set on the first bootstrap call and never reset, so the action is registered at most once
     * per class load. It is only read and written inside the synchronized bootstrap.
     */
    private static boolean bootstrapped;

    private BetterCombatNpcAnimationBridge() {}

    /**
     * Being synchronized keeps two concurrent first calls from both seeing false and registering
     * the action twice.
     */
    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        // The action is declared as requiring the "bettercombat" mod. play still checks the loader
        // itself, because it can be called without going through the registry.
        MobActionRegistry.register(
                MobActionDescriptor.builder(
                        "bettercombat:play_animation",
                        "animation",
                        "editor.lorvifen_battleworks.mob_profile_editor.action.better_combat_animation"
                ).requiredMod("bettercombat")
                        .parameter(MobActionDescriptor.Parameter.text(
                                "animation",
                                "editor.lorvifen_battleworks.mob_profile_editor.hitbox.animation",
                                DEFAULT_ANIMATION))
                        .parameter(MobActionDescriptor.Parameter.integer(
                                "durationTicks",
                                "editor.lorvifen_battleworks.mob_profile_editor.action.param.duration",
                                16,
                                1,
                                1200))
                        .parameter(MobActionDescriptor.Parameter.decimal(
                                "speedMultiplier",
                                "editor.lorvifen_battleworks.mob_profile_editor.action.param.speed_multiplier",
                                1.0,
                                0.05,
                                8.0))
                        .parameter(MobActionDescriptor.Parameter.integer(
                                "fadeTicks",
                                "editor.lorvifen_battleworks.mob_profile_editor.action.param.fade",
                                2,
                                0,
                                40))
                        .build(),
                (context, action) -> {
                    // Each read passes the same key, default and bounds that the descriptor above
                    // declares. If a range is changed in one place, it must be changed in the
                    // other or the editor and runtime will disagree.
                    String animation = MobActionRegistry.text(action, "animation", DEFAULT_ANIMATION);
                    int duration = MobActionRegistry.integer(action, "durationTicks", 16, 1, 1200);
                    float speed = (float) MobActionRegistry.decimal(action, "speedMultiplier", 1.0, 0.05, 8.0);
                    int fade = MobActionRegistry.integer(action, "fadeTicks", 2, 0, 40);
                    play(context.npc(), animation, duration, speed, fade);
                });
    }

    public static boolean play(LivingEntity npc, String animation, int durationTicks, float speedMultiplier, int fadeTicks) {
        if (npc == null || !FabricLoader.getInstance().isModLoaded("bettercombat")) return false;
        // The duration is clamped to 1..600 ticks before delegating. For example, 0 becomes 1 and
        // 1200 becomes 600, while 16 passes unchanged. The result of the model API is returned as
        // is.
        return NpcModelApi.playAnimation(npc, "better_combat", animation, speedMultiplier, Math.max(1, Math.min(600, durationTicks)));
    }
}
