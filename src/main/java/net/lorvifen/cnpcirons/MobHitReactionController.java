/*
 * Lets a managed NPC's profile replace vanilla hit reactions on the server. Knockback is cancelled
 * unless the profile mode is "knockback". In "stagger" mode, a hit at or above the minimum damage
 * opens a stagger window per entity, can interrupt the running pattern and battlework, and plays a
 * behavior. Each server tick inside the window stops navigation and horizontal motion. Two weak
 * maps hold the window end and the earliest next stagger tick.
 */
package net.lorvifen.cnpcirons;

import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.battleworks.BattleworkRuntimeController;
import net.lorvifen.cnpcirons.fabric.FabricEvents;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelApi;
import net.lorvifen.cnpcirons.platform.BattleworkNpcControl;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class MobHitReactionController {
    /**
     * Tick at which the current stagger ends; the tick handler removes the entry once that tick is
     * reached or the entity dies.
     */
    private static final Map<LivingEntity, Integer> STAGGER_UNTIL_TICK =
        new WeakHashMap<>();
    /**
     * Earliest tick a new stagger may start; entries are never removed here, they just fall into
     * the past.
     */
    private static final Map<LivingEntity, Integer> NEXT_STAGGER_TICK =
        new WeakHashMap<>();

    private MobHitReactionController() {
    }

    public static void onLivingKnockBack(FabricEvents.LivingKnockBackEvent event) {
        LivingEntity npc = event == null ? null : event.getEntity();
        MobProfileDocument.HitReaction reaction = reaction(npc);
        // Any mode other than "knockback" cancels, including "stagger", unknown and null modes; a
        // null event gives a null reaction, so it is not dereferenced.
        if (reaction != null && !"knockback".equals(reaction.mode)) {
            event.setCanceled(true);
        }
    }

    public static void onLivingDamage(ResolvedNpcDamageEvent event) {
        LivingEntity npc = event == null ? null : event.getEntity();
        MobProfileDocument.HitReaction reaction = reaction(npc);
        if (reaction == null
            || !"stagger".equals(reaction.mode)
            || event.getNewDamage() < reaction.minimumDamage) {
            return;
        }
        int tick = npc.tickCount;
        // A missing entry reads as Integer.MIN_VALUE, so the first stagger always passes.
        if (tick < NEXT_STAGGER_TICK.getOrDefault(npc, Integer.MIN_VALUE)) {
            return;
        }
        if (!BattleworkNpcControl.claim(npc)) {
            return;
        }
        STAGGER_UNTIL_TICK.put(npc, tick + reaction.staggerTicks);
        // The cooldown counts from the hit and is at least the stagger length: at tick 100 with
        // staggerTicks 10 and cooldownTicks 4, the window ends at 110 and the next stagger may
        // start at 110; cooldown 30 moves that to 130.
        NEXT_STAGGER_TICK.put(npc, tick + Math.max(reaction.staggerTicks, reaction.cooldownTicks));
        if (reaction.interruptPattern) {
            MobProfileRuntimeController.interrupt(npc);
            BattleworkRuntimeController.cancelForStagger(npc);
        }
        NpcModelApi.playBehavior(npc, reaction.behavior, reaction.staggerTicks);
        if (BattleworkNpcControl.claim(npc)) {
            hold(npc);
        }
    }

    public static void onLivingTick(FabricEvents.EntityTickEvent.Pre event) {
        // Non-living entities return here; a null event falls through to the null check below.
        if (event != null && !(event.getEntity() instanceof LivingEntity)) {
            return;
        }
        LivingEntity npc = event == null ? null : (LivingEntity) event.getEntity();
        if (npc == null || npc.level() == null || npc.level().isClientSide()) {
            return;
        }
        Integer until = STAGGER_UNTIL_TICK.get(npc);
        if (until == null) {
            return;
        }
        // Dead entities and elapsed windows lose their entry, so the map only holds active
        // staggers.
        if (!npc.isAlive() || npc.tickCount >= until) {
            STAGGER_UNTIL_TICK.remove(npc);
            return;
        }
        hold(npc);
    }

    /**
     * Entries are only added for server-side entities, because reaction returns null on the
     * client.
     */
    public static boolean isStaggered(LivingEntity npc) {
        if (npc == null) {
            return false;
        }
        Integer until = STAGGER_UNTIL_TICK.get(npc);
        return until != null && npc.tickCount < until;
    }

    /**
     * Gives a hit reaction only for a supported, managed, enabled NPC on the server; the fast
     * managed check runs before the profile is loaded.
     */
    private static MobProfileDocument.HitReaction reaction(LivingEntity npc) {
        if (npc == null
            || npc.level() == null
            || npc.level().isClientSide()
            || !CnpcIronsSpellBridgeMod.isSupportedNpc(npc)
            || !MobProfileStore.isManagedFast(npc)) {
            return null;
        }
        MobProfileDocument profile = MobProfileStore.loadRuntime(npc);
        return profile.enabled ? profile.hitReaction : null;
    }

    /**
     * Keeps vertical speed so a staggered NPC still falls; the navigation step and the velocity
     * step each swallow their own failures.
     */
    private static void hold(LivingEntity npc) {
        if (npc instanceof Mob mob) {
            try {
                mob.getNavigation().stop();
            } catch (Throwable ignored) {
            }
        }
        try {
            Vec3 velocity = npc.getDeltaMovement();
            npc.setDeltaMovement(new Vec3(0.0D, velocity.y(), 0.0D));
        } catch (Throwable ignored) {
        }
    }
}
