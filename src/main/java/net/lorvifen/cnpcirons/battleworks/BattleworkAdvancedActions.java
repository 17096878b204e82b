/*
 * Runs the advanced battlework action types against an NPC and its current target. execute
 * switches on the action type string and passes each case to a small helper. Each helper reads its
 * parameters from the action with defaults, clamps them, and returns whether anything happened.
 * set_state is the only case that touches the caller's shared state map, while the cancel cases
 * reach into the skill, combat bridge, owned-skill and tether runtimes. supports must list exactly
 * the types execute handles, because an unlisted type falls to the default branch and returns
 * false.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.List;
import java.util.Map;

import net.lorvifen.cnpcirons.CombatModActionBridge;
import net.lorvifen.cnpcirons.foundation.skill.NpcSkillRuntimeService;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Executes the advanced battlework action types. */
final class BattleworkAdvancedActions {
    private BattleworkAdvancedActions() {
    }

    /**
     * Membership test over the same nine type strings matched in execute; a case added there must
     * be added here too.
     */
    static boolean supports(String type) {
        return List.of("lorvifen_battleworks:heal", "lorvifen_battleworks:apply_effect", "lorvifen_battleworks:set_state",
                "lorvifen_battleworks:launch_target", "lorvifen_battleworks:tether_target", "lorvifen_battleworks:cancel_skill",
                "lorvifen_battleworks:cancel_tether", "lorvifen_battleworks:ignite",
                "lorvifen_battleworks:shield_punish").contains(type);
    }

    static boolean execute(LivingEntity npc, LivingEntity target, BattleworkDocument.Action action,
                           Map<String, Double> state) {
        // Each branch returns true only when it performed something, so callers can tell a
        // performed action from a no-op such as a dead target, unusable parameters or an unknown
        // type.
        return switch (action.type) {
            case "lorvifen_battleworks:heal" -> heal(npc, action);
            case "lorvifen_battleworks:apply_effect" -> effect(npc, target, action);
            case "lorvifen_battleworks:set_state" -> setState(action, state);
            case "lorvifen_battleworks:launch_target" -> launch(npc, target, action);
            case "lorvifen_battleworks:tether_target" -> tether(npc, target, action);
            // Stops the NPC's skill in all three runtimes that may be driving it, and always
            // reports success even when none was running.
            case "lorvifen_battleworks:cancel_skill" -> {
                NpcSkillRuntimeService.cancel(npc);
                CombatModActionBridge.cancelOwned(npc);
                BattleworkOwnedSkillRuntime.cancel(npc);
                yield true;
            }
            case "lorvifen_battleworks:cancel_tether" -> {
                BattleworkTetherController.cancel(npc);
                yield true;
            }
            case "lorvifen_battleworks:ignite" -> ignite(target, action);
            case "lorvifen_battleworks:shield_punish" -> shieldPunish(target, action);
            default -> false;
        };
    }

    /**
     * Acts only on a blocking player holding a minecraft:shield, checking the main hand before the
     * off hand; anything else returns false.
     */
    private static boolean shieldPunish(LivingEntity target, BattleworkDocument.Action action) {
        if (!(target instanceof Player player) || !player.isBlocking()) {
            return false;
        }
        var main = player.getMainHandItem();
        var off = player.getOffhandItem();
        var shield = isShield(main) ? main : isShield(off) ? off : ItemStack.EMPTY;
        if (shield.isEmpty()) {
            return false;
        }
        // breakChance is clamped to 0..1. With 0.3, a roll of 0.2 destroys the shield, and a roll
        // of 0.5 falls through to the cooldown branch.
        double breakChance = Math.max(0.0, Math.min(1.0, action.decimal("breakChance", 0.0)));
        if (Math.random() < breakChance) {
            // Zeroing the count empties the held stack, and stopping the use ends the block in
            // progress.
            shield.setCount(0);
            player.stopUsingItem();
            return true;
        }
        // Cooldown is clamped to 0..1200 ticks; with the default of 0, a failed break roll does
        // nothing and returns false.
        int cooldown = Math.max(0, Math.min(1200, action.integer("cooldownTicks", 0)));
        if (cooldown <= 0) return false;
        player.stopUsingItem();
        player.getCooldowns().addCooldown(shield, cooldown);
        return true;
    }

    private static boolean isShield(ItemStack stack) {
        // Matches by registry key rather than by item class, so only the item registered under
        // that exact namespace and path counts.
        Identifier id = stack == null || stack.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && "minecraft".equals(id.getNamespace()) && "shield".equals(id.getPath());
    }

    private static boolean ignite(LivingEntity target, BattleworkDocument.Action action) {
        if (target == null || !target.isAlive()) {
            return false;
        }
        // Burn time defaults to 3 seconds and is clamped to 1..600.
        target.igniteForSeconds(Math.max(1, Math.min(600, action.integer("seconds", 3))));
        return true;
    }

    private static boolean heal(LivingEntity npc, BattleworkDocument.Action action) {
        if (npc == null || !npc.isAlive()) return false;
        // Heals a flat amount plus a fraction of max health: amount 4 and ratio 0.25 on a
        // 40-health NPC gives 14.
        double value = action.decimal("amount", 0.0) + npc.getMaxHealth() * action.decimal("ratio", 0.0);
        if (value <= 0.0) return false;
        // The heal is capped at one full max-health bar; a non-positive total has already returned
        // false.
        npc.heal((float) Math.min(npc.getMaxHealth(), value));
        return true;
    }

    private static boolean effect(LivingEntity npc, LivingEntity target, BattleworkDocument.Action action) {
        // Any recipient value other than "self" selects the target.
        LivingEntity recipient = "self".equals(action.text("recipient", "target")) ? npc : target;
        if (recipient == null || !recipient.isAlive()) return false;
        // An effect id absent from the mob-effect registry leaves the holder null, and the action
        // fails.
        Holder.Reference<MobEffect> effect =
                BuiltInRegistries.MOB_EFFECT.get(Identifier.parse(action.text("effectId", ""))).orElse(null);
        if (effect == null) return false;
        // Duration is clamped to 1..12000 ticks (default 100) and the amplifier to 0..255; the
        // result is whatever addEffect reports.
        return recipient.addEffect(new MobEffectInstance(effect,
                Math.max(1, Math.min(12_000, action.integer("durationTicks", 100))),
                Math.max(0, Math.min(255, action.integer("amplifier", 0))),
                action.bool("ambient", false),
                action.bool("showParticles", true),
                action.bool("showParticles", true)));
    }

    private static boolean setState(BattleworkDocument.Action action, Map<String, Double> state) {
        String key = action.text("key", "");
        if (key.isBlank()) return false;
        // clear removes the key entirely, so a later read falls back to 0.0 instead of reading a
        // stored value.
        if (action.bool("clear", false)) {
            state.remove(key);
            return true;
        }
        double current = state.getOrDefault(key, 0.0);
        double value = action.decimal("value", 1.0);
        // min and max default to value, so without them a random roll yields value itself.
        double min = action.decimal("min", value);
        double max = action.decimal("max", value);
        // Reversed bounds are swapped: min 5 and max 2 become the range 2..5.
        if (max < min) {
            double swap = min;
            min = max;
            max = swap;
        }
        if ("random".equals(action.text("operation", "set"))) {
            // random replaces value with a roll in [min, max). That value then takes the default
            // branch below and is stored as is.
            value = min + Math.random() * (max - min);
        }
        value = switch (action.text("operation", "set")) {
            // add and multiply combine with the stored value, which is 0.0 for a missing key.
            // Adding 2 onto 3 stores 5, and multiplying on a missing key stores 0.
            case "add" -> current + value;
            case "multiply" -> current * value;
            default -> value;
        };
        // Every stored result is clamped to plus or minus 100000.
        state.put(key, Math.max(-100_000.0, Math.min(100_000.0, value)));
        return true;
    }

    private static boolean launch(LivingEntity npc, LivingEntity target, BattleworkDocument.Action action) {
        if (npc == null || target == null || !target.isAlive()) return false;
        // Direction is horizontal only, pointing from the NPC toward the target.
        double dx = target.getX() - npc.getX(), dz = target.getZ() - npc.getZ();
        // The 0.001 floor keeps the division finite when both stand in the same column.
        double length = Math.max(0.001, Math.hypot(dx, dz));
        // strength falls back to the knockback key, then to 0, and is clamped to plus or minus 8;
        // a positive value pushes away from the NPC.
        double strength = Math.max(-8.0, Math.min(8.0,
                action.decimal("strength", action.decimal("knockback", 0.0))));
        if ("toward".equals(action.text("direction", "away"))) {
            strength = -strength;
        }
        Vec3 old = target.getDeltaMovement();
        // The horizontal push is added to current motion. Vertical motion either adds "vertical"
        // to the current y when addVertical is set, or replaces y with it, keeping the old y when
        // no vertical is given.
        target.setDeltaMovement(new Vec3(old.x() + dx / length * strength,
                action.bool("addVertical", false) ? old.y() + action.decimal("vertical", 0.0) : action.decimal("vertical", old.y()),
                old.z() + dz / length * strength));
        target.syncVelocity = true;
        return true;
    }

    private static boolean tether(LivingEntity npc, LivingEntity target, BattleworkDocument.Action action) {
        // Only null is checked here; the parameter defaults are passed to the tether controller
        // without clamping.
        if (npc == null || target == null) return false;
        BattleworkTetherController.start(npc, target,
                action.decimal("frontDistance", 2.0),
                action.decimal("strength", 0.22),
                action.decimal("maxSpeed", 2.6),
                action.decimal("stopRadius", 0.17),
                action.decimal("vertical", 0.05),
                action.integer("durationTicks", 20));
        return true;
    }
}
