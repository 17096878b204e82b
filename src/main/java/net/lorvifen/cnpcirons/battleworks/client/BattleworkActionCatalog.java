/*
 * Keeps the fixed list of editor action types, each tagged with one of eight category keys, and
 * turns it into picker choices. Each choice takes its name from BattleworkTrackRenderer and its
 * help text and category label from translation keys built from the type. categoryOf maps a type
 * back to its category. initialize fills default parameters into an action for the types that have
 * them, and the list order is the order in which choices are offered.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.List;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.minecraft.client.resources.language.I18n;

final class BattleworkActionCatalog {
    /**
     * Category keys are also the suffix of the editor.lorvifen_battleworks.action_category
     * translation key read by categoryName, so renaming one needs a matching translation entry.
     */
    static final String DAMAGE = "damage";
    static final String SKILL = "skill";
    static final String CASTER_MOVEMENT = "caster_movement";
    static final String TARGET_CONTROL = "target_control";
    static final String STATUS = "status";
    static final String SUMMON_POSITION = "summon_position";
    static final String PRESENTATION = "presentation";
    static final String LOGIC = "logic";

    /**
     * choices() and categoryOf walk this list front to back, so the picker shows entries in this
     * order and a type listed twice would take its first category. Listing a type makes it
     * pickable, but it only gets defaults if initialize has a case for it.
     */
    private static final List<Entry> ENTRIES = List.of(
        entry("lorvifen_battleworks:hitbox", DAMAGE),
        entry("lorvifen_battleworks:hitbox_at_position", DAMAGE),
        entry("lorvifen_battleworks:ignite", DAMAGE),
        entry("lorvifen_battleworks:shield_punish", DAMAGE),
        entry("lorvifen_battleworks:skill", SKILL),
        entry("lorvifen_battleworks:cancel_skill", SKILL),
        entry("lorvifen_battleworks:spawn_projectile", SKILL),
        entry("lorvifen_battleworks:release_projectiles", SKILL),
        entry("lorvifen_battleworks:remove_projectiles", SKILL),
        entry("lorvifen_battleworks:movement", CASTER_MOVEMENT),
        entry("lorvifen_battleworks:face_target", CASTER_MOVEMENT),
        entry("lorvifen_battleworks:hold", CASTER_MOVEMENT),
        entry("lorvifen_battleworks:pull_target", TARGET_CONTROL),
        entry("lorvifen_battleworks:move_target_relative", TARGET_CONTROL),
        entry("lorvifen_battleworks:move_target_absolute", TARGET_CONTROL),
        entry("lorvifen_battleworks:launch_target", TARGET_CONTROL),
        entry("lorvifen_battleworks:tether_target", TARGET_CONTROL),
        entry("lorvifen_battleworks:cancel_tether", TARGET_CONTROL),
        entry("lorvifen_battleworks:heal", STATUS),
        entry("lorvifen_battleworks:apply_effect", STATUS),
        entry("lorvifen_battleworks:summon_clone", SUMMON_POSITION),
        entry("lorvifen_battleworks:dismiss_summons", SUMMON_POSITION),
        entry("lorvifen_battleworks:save_position", SUMMON_POSITION),
        entry("lorvifen_battleworks:clear_position", SUMMON_POSITION),
        entry("lorvifen_battleworks:move_to_position", SUMMON_POSITION),
        entry("lorvifen_battleworks:animation", PRESENTATION),
        entry("lorvifen_battleworks:particle_shape", PRESENTATION),
        entry("lorvifen_battleworks:sound", PRESENTATION),
        entry("lorvifen_battleworks:title", PRESENTATION),
        entry("lorvifen_battleworks:command", LOGIC),
        entry("lorvifen_battleworks:set_state", LOGIC)
    );

    private BattleworkActionCatalog() {
    }

    /**
     * Builds one choice per entry: the namespaced type as value, the renderer's display name, the
     * category key, and help text keyed by the type's path. For example, lorvifen_battleworks:hitbox
     * reads editor.lorvifen_battleworks.action_help.hitbox. A new unmodifiable list is built on every
     * call.
     */
    static List<BattleworkChoicePicker.Choice> choices() {
        return ENTRIES.stream().map(entry -> new BattleworkChoicePicker.Choice(
            entry.type,
            BattleworkTrackRenderer.actionName(entry.type),
            entry.category,
            I18n.get("editor.lorvifen_battleworks.action_help." + path(entry.type))
        )).toList();
    }

    static String categoryName(String category) {
        return I18n.get("editor.lorvifen_battleworks.action_category." + category);
    }

    /**
     * Linear search over the catalog. A type that is not listed, including one from another
     * namespace, falls back to LOGIC, so callers always get a category key.
     */
    static String categoryOf(String type) {
        return ENTRIES.stream()
            .filter(entry -> entry.type.equals(type))
            .map(Entry::category)
            .findFirst()
            .orElse(LOGIC);
    }

    /**
     * Uses putIfAbsent, so values already in the map are never overwritten and repeated calls
     * change nothing after the first. A null action is ignored, and types without a case, such as
     * hitbox or movement, get no defaults.
     */
    static void initialize(BattleworkDocument.Action action) {
        if (action == null) {
            return;
        }
        switch (action.type) {
            case "lorvifen_battleworks:hitbox_at_position" -> {
                action.params.putIfAbsent("positionId", "main");
                // The empty hitboxId is still stored as a present key, so the parameter exists
                // before any hitbox is chosen.
                action.params.putIfAbsent("hitboxId", "");
                action.params.putIfAbsent("damageMultiplier", 1.0d);
            }
            case "lorvifen_battleworks:heal" -> {
                action.params.putIfAbsent("amount", 4.0d);
                action.params.putIfAbsent("ratio", 0.0d);
            }
            case "lorvifen_battleworks:apply_effect" -> {
                action.params.putIfAbsent("recipient", "target");
                action.params.putIfAbsent("effectId", "minecraft:slowness");
                action.params.putIfAbsent("durationTicks", 100);
                action.params.putIfAbsent("amplifier", 0);
                action.params.putIfAbsent("showParticles", true);
            }
            case "lorvifen_battleworks:set_state" -> {
                action.params.putIfAbsent("key", "state");
                action.params.putIfAbsent("operation", "set");
                action.params.putIfAbsent("value", 1.0d);
            }
            case "lorvifen_battleworks:launch_target" -> {
                action.params.putIfAbsent("direction", "away");
                action.params.putIfAbsent("strength", 1.0d);
                action.params.putIfAbsent("vertical", 0.4d);
            }
            case "lorvifen_battleworks:tether_target" -> {
                action.params.putIfAbsent("frontDistance", 2.0d);
                action.params.putIfAbsent("strength", 0.22d);
                action.params.putIfAbsent("maxSpeed", 2.6d);
                action.params.putIfAbsent("durationTicks", 20);
            }
            case "lorvifen_battleworks:ignite" -> action.params.putIfAbsent("seconds", 3);
            case "lorvifen_battleworks:shield_punish" -> {
                action.params.putIfAbsent("breakChance", 0.0d);
                action.params.putIfAbsent("cooldownTicks", 100);
            }
            case "lorvifen_battleworks:spawn_projectile" -> {
                action.params.putIfAbsent("entityId", "minecraft:snowball");
                action.params.putIfAbsent("groupId", "main");
                action.params.putIfAbsent("spawnAt", "caster");
                action.params.putIfAbsent("direction", "target");
                action.params.putIfAbsent("pattern", "fan");
                action.params.putIfAbsent("placement", "point");
                action.params.putIfAbsent("count", 1);
                action.params.putIfAbsent("speed", 1.0d);
                action.params.putIfAbsent("lifetimeTicks", 100);
                action.params.putIfAbsent("hitRadius", 0.35d);
                action.params.putIfAbsent("removeOnHit", true);
            }
            // These three types share one case because their only default is the group they act
            // on. main matches the groupId default of spawn_projectile and summon_clone, so they
            // address the same group out of the box.
            case "lorvifen_battleworks:release_projectiles",
                 "lorvifen_battleworks:remove_projectiles",
                 "lorvifen_battleworks:dismiss_summons" -> action.params.putIfAbsent("groupId", "main");
            case "lorvifen_battleworks:summon_clone" -> {
                action.params.putIfAbsent("summonSource", "npc_template");
                action.params.putIfAbsent("template", "");
                action.params.putIfAbsent("groupId", "main");
                action.params.putIfAbsent("count", 1);
                action.params.putIfAbsent("spawnAt", "caster");
                action.params.putIfAbsent("inheritTarget", true);
            }
            case "lorvifen_battleworks:save_position" -> {
                action.params.putIfAbsent("positionId", "main");
                action.params.putIfAbsent("source", "target");
                action.params.putIfAbsent("mode", "exact");
                action.params.putIfAbsent("safe", false);
            }
            case "lorvifen_battleworks:clear_position" -> action.params.putIfAbsent("positionId", "main");
            case "lorvifen_battleworks:move_to_position" -> {
                action.params.putIfAbsent("positionId", "main");
                action.params.putIfAbsent("recipient", "caster");
            }
            case "lorvifen_battleworks:particle_shape" -> {
                action.params.putIfAbsent("particleId", "minecraft:end_rod");
                action.params.putIfAbsent("shape", "point");
                action.params.putIfAbsent("origin", "caster");
                action.params.putIfAbsent("samples", 24);
                action.params.putIfAbsent("count", 1);
                action.params.putIfAbsent("radius", 2.0d);
            }
            default -> {
            }
        }
    }

    private static Entry entry(String type, String category) {
        return new Entry(type, category);
    }

    /**
     * Returns the text after the first colon, so lorvifen_battleworks:set_state gives set_state. A
     * type with no colon gives indexOf -1, and adding 1 keeps the whole string.
     */
    private static String path(String type) {
        return type.substring(type.indexOf(':') + 1);
    }

    /**
     * Pairs a type with its category; the entry factory above only shortens the list initializer.
     */
    private record Entry(String type, String category) {
    }
}
