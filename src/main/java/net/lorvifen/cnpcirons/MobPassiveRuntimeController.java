/*
 * Runs profile passives for managed NPCs on the server. The tick hook fires the "tick" trigger
 * every aiTick ticks with the mob's current target. The damage hook fires "damaged" with the
 * attacker as target. fire matches passives by normalized trigger and checks their conditions. For
 * tick triggers it also filters each event by start tick and repeat interval, then runs every
 * action through MobActionRegistry.
 */
package net.lorvifen.cnpcirons;

import java.util.List;
import java.util.Locale;

import net.lorvifen.cnpcirons.fabric.FabricEvents;
import net.lorvifen.cnpcirons.platform.BattleworkNpcControl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class MobPassiveRuntimeController {
    private MobPassiveRuntimeController() {
    }

    public static void onLivingTick(FabricEvents.EntityTickEvent.Pre event) {
        if (event != null && !(event.getEntity() instanceof LivingEntity)) {
            return;
        }
        LivingEntity npc = event == null ? null : (LivingEntity) event.getEntity();
        MobProfileDocument profile = managedProfile(npc);
        if (profile == null) {
            return;
        }
        // Defaults to 10 when there is no base section and is floored at 1, so the modulo never
        // divides by zero; aiTick 0 or below means every tick.
        int interval = Math.max(1, profile.base == null ? 10 : profile.base.aiTick);
        // This gate and the per-event schedule in fire both apply, so a tick event runs only on
        // ticks that satisfy both.
        if (npc.tickCount % interval == 0) {
            fire(npc, currentTarget(npc), profile, "tick");
        }
    }

    public static void onLivingDamage(ResolvedNpcDamageEvent event) {
        LivingEntity npc = event == null ? null : event.getEntity();
        MobProfileDocument profile = managedProfile(npc);
        if (profile == null) {
            return;
        }
        // A source that is absent or not living gives a null target, which then fails any
        // target-based condition.
        Entity source = event.getSource() == null ? null : event.getSource().getEntity();
        fire(npc, source instanceof LivingEntity living ? living : null, profile, "damaged");
    }

    public static void fire(LivingEntity npc, LivingEntity target, MobProfileDocument profile, String trigger) {
        if (npc == null || profile == null || profile.passives == null) {
            return;
        }
        // A living NPC must win the control claim before anything runs; a dead NPC skips the
        // claim, so "damaged" passives can still fire on the killing hit.
        if (npc.isAlive() && !BattleworkNpcControl.claim(npc)) {
            return;
        }
        // Triggers are compared trimmed and lower-cased, so " Tick " matches "tick"; a null
        // trigger matches only passives whose trigger is null or blank.
        String requested = trigger == null ? "" : trigger.trim().toLowerCase(Locale.ROOT);
        for (MobProfileDocument.MobPassive passive : profile.passives) {
            if (passive == null || !passive.enabled) {
                continue;
            }
            String passiveTrigger = passive.trigger == null ? "" : passive.trigger.trim().toLowerCase(Locale.ROOT);
            if (!requested.equals(passiveTrigger) || !passes(npc, target, passive.conditions)) {
                continue;
            }
            if (passive.events == null) {
                continue;
            }
            for (MobProfileDocument.MobEvent event : passive.events) {
                if (event == null || event.actions == null) {
                    continue;
                }
                if ("tick".equals(requested)) {
                    // With timeTicks 40 and repeatEveryTicks 20 an event runs at ticks 40, 60, 80
                    // and so on; a repeat of 0 or less runs it on every eligible tick from 40.
                    // With aiTick 10 the tick must also be a multiple of 10.
                    int repeat = event.repeatEveryTicks > 0 ? event.repeatEveryTicks : 1;
                    if (npc.tickCount < event.timeTicks || (npc.tickCount - event.timeTicks) % repeat != 0) {
                        continue;
                    }
                }
                // A new context is built for each event, stamped with the NPC's current tick.
                MobActionContext context =
                    new MobActionContext(npc, target, profile, null, npc.tickCount);
                for (MobProfileDocument.MobAction action : event.actions) {
                    MobActionRegistry.execute(context, action);
                }
            }
        }
    }

    /**
     * Every condition must hold; null entries and unknown types are ignored, and a null list
     * passes.
     */
    private static boolean passes(
        LivingEntity npc,
        LivingEntity target,
        List<MobProfileDocument.MobCondition> conditions
    ) {
        if (conditions == null) {
            return true;
        }
        for (MobProfileDocument.MobCondition condition : conditions) {
            if (condition == null) {
                continue;
            }
            String type = condition.type == null ? "" : condition.type.trim().toLowerCase(Locale.ROOT);
            // Fails only when health is strictly above the percent, so 50% health passes percent
            // 50.
            if ("self_health_below".equals(type) && healthPercent(npc) > condition.percent) {
                return false;
            }
            if ("target_health_below".equals(type) && (target == null || healthPercent(target) > condition.percent)) {
                return false;
            }
            if ("distance".equals(type)) {
                if (target == null) {
                    return false;
                }
                // Distance is in blocks after the square root and both bounds are inclusive:
                // distanceToSqr 36 gives 6, which passes min 4 and max 8.
                double distance = Math.sqrt(Math.max(0.0D, npc.distanceToSqr(target)));
                if (distance < condition.min || distance > condition.max) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same gate as hit reactions: server side, supported, fast managed check before loading, and
     * profile enabled.
     */
    private static MobProfileDocument managedProfile(LivingEntity npc) {
        if (npc == null
            || npc.level() == null
            || npc.level().isClientSide()
            || !CnpcIronsSpellBridgeMod.isSupportedNpc(npc)
            || !MobProfileStore.isManagedFast(npc)) {
            return null;
        }
        MobProfileDocument profile = MobProfileStore.loadRuntime(npc);
        return profile.enabled ? profile : null;
    }

    private static LivingEntity currentTarget(LivingEntity npc) {
        return npc instanceof Mob mob ? mob.getTarget() : null;
    }

    /**
     * Clamped to 0–100, with max health floored at 1 so it never divides by zero; a null entity
     * counts as 0%.
     */
    private static double healthPercent(LivingEntity entity) {
        if (entity == null) {
            return 0.0D;
        }
        return Math.max(
            0.0D,
            Math.min(100.0D, entity.getHealth() / Math.max(1.0F, entity.getMaxHealth()) * 100.0D)
        );
    }
}
