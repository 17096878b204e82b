/*
 * Maps namespaced skill ids to preview visuals, each made of an entity id, a placement, a lifetime
 * and a State tag. The static block fills one insertion-ordered map when the class loads. register
 * can add or replace entries later, and registered reads them back. Both methods lock on the
 * class, so registrations and lookups from different threads do not interleave. Each Visual checks
 * its own fields when built, so a bad entry fails at construction before it ever reaches the map.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of preview visuals keyed by skill id.
 */
public final class BattleworkSkillVisuals {
    public enum Placement { PROJECTILE, TARGET, CASTER, BEAM }

    public enum State {
        NONE, BLOOD_SLASH, SOUL_FIREBALL, SUNSTRIKE, VOID_RUNE, AOE, BLOOD_STEP, SHOCK_WAVE,
        BEAM, MOWZIE_BEAM, MOWZIE_BOULDER, MOWZIE_ICE_BREATH, IRON_SHOCKWAVE, FANG, HAMMER,
        AXE, AXE_VERTICAL, CHARGE, ASCENSION, VOLT_STRIKE, TELEKINESIS, STOMP, THUNDERSTORM,
        EM_PULSE, HEARTSTOP, EARTHQUAKE, CONE, GALENA, MAGNETRON
    }

    /**
     * Immutable preview description: entity names what to spawn, placement says where it appears,
     * lifetime bounds how long it stays and state tags the skill-specific variant.
     */
    public record Visual(String entity, Placement placement, int lifetime, State state) {
        public Visual {
            // Rejects null components and any lifetime outside 1..600, so 0 or 601 throws while
            // the 600 used for charge is the largest accepted value.
            if (entity == null || placement == null || state == null || lifetime < 1 || lifetime > 600) {
                throw new IllegalArgumentException("Invalid skill visual");
            }
        }

        /**
         * True for TARGET, CASTER and BEAM, so only PROJECTILE counts as moving.
         */
        boolean stationary() { return placement != Placement.PROJECTILE; }
    }

    /**
     * LinkedHashMap keeps first-registration order, and re-registering an id replaces its Visual
     * without moving it in that order.
     */
    private static final Map<String, Visual> VISUALS = new LinkedHashMap<>();
    static {
        register("irons_spellbooks:charge", new Visual("", Placement.CASTER, 600, State.CHARGE));
        register("irons_spellbooks:ascension", new Visual("minecraft:lightning_bolt", Placement.CASTER, 12, State.ASCENSION));
        register("irons_spellbooks:volt_strike", new Visual("", Placement.CASTER, 10, State.VOLT_STRIKE));
        register("irons_spellbooks:telekinesis", new Visual("", Placement.TARGET, 140, State.TELEKINESIS));
        register("irons_spellbooks:stomp", new Visual("", Placement.CASTER, 20, State.STOMP));
        register("irons_spellbooks:thunderstorm", new Visual("", Placement.TARGET, 200, State.THUNDERSTORM));
        register("traveloptics:em_pulse", new Visual("", Placement.CASTER, 24, State.EM_PULSE));
        register("irons_spellbooks:heartstop", new Visual("", Placement.CASTER, 300, State.HEARTSTOP));
        register("irons_spellbooks:devour", new Visual("irons_spellbooks:devour_jaw", Placement.TARGET, 21, State.AOE));
        register("irons_spellbooks:earthquake", new Visual("", Placement.TARGET, 120, State.EARTHQUAKE));
        register("traveloptics:galena_shatter", new Visual("", Placement.CASTER, 24, State.GALENA));
        register("traveloptics:magnetron_deployment", new Visual("traveloptics:summoned_magnetron", Placement.CASTER, 200, State.MAGNETRON));
        register("traveloptics:rapid_laser", projectile("cataclysm:laser_beam"));
        register("irons_spellbooks:fire_breath", new Visual("irons_spellbooks:fire_breath", Placement.CASTER, 60, State.CONE));
        register("irons_spellbooks:electrocute", new Visual("irons_spellbooks:electrocute", Placement.CASTER, 60, State.CONE));
        register("mowziesmobs:axe_attack", new Visual("mowziesmobs:axe_attack", Placement.CASTER, 24, State.AXE));
        register("mowziesmobs:axe_attack_vertical", new Visual("mowziesmobs:axe_attack", Placement.CASTER, 30, State.AXE_VERTICAL));

        register("irons_spellbooks:lightning_bolt", new Visual("minecraft:lightning_bolt", Placement.TARGET, 12, State.NONE));
        register("irons_spellbooks:fang_strike", new Visual("minecraft:evoker_fangs", Placement.TARGET, 22, State.FANG));
        register("irons_spellbooks:fang_ward", new Visual("minecraft:evoker_fangs", Placement.CASTER, 22, State.FANG));
        register("irons_spellbooks:spectral_hammer", new Visual("irons_spellbooks:spectral_hammer", Placement.CASTER, 20, State.HAMMER));
        register("irons_spellbooks:shockwave", new Visual("", Placement.CASTER, 24, State.IRON_SHOCKWAVE));
        // Each listed name serves as both skill path and entity path, so irons_spellbooks:firebolt
        // gets a projectile visual for entity irons_spellbooks:firebolt with lifetime 24 and State
        // NONE.
        for (String id : List.of("firebolt", "fireball", "magic_missile", "magic_arrow", "wither_skull",
                "poison_arrow", "acid_orb", "guiding_bolt", "eldritch_blast", "lightning_lance",
                "ball_lightning", "fire_arrow")) {
            register("irons_spellbooks:" + id, projectile("irons_spellbooks:" + id));
        }
        register("irons_spellbooks:blood_slash", new Visual("irons_spellbooks:blood_slash", Placement.PROJECTILE, 24, State.BLOOD_SLASH));
        // The skill id is plural but the entity id is singular.
        register("irons_spellbooks:blood_needles", projectile("irons_spellbooks:blood_needle"));
        register("irons_spellbooks:blood_step", new Visual("", Placement.CASTER, 24, State.BLOOD_STEP));
        register("traveloptics:shadowed_miasma", new Visual("", Placement.CASTER, 24, State.SHOCK_WAVE));
        register("traveloptics:abyssal_blast", new Visual("traveloptics:extended_abyss_blast", Placement.BEAM, 100, State.BEAM));
        register("mowziesmobs:sunstrike", new Visual("mowziesmobs:sunstrike", Placement.TARGET, 44, State.SUNSTRIKE));
        register("mowziesmobs:ice_ball", projectile("mowziesmobs:ice_ball"));
        register("mowziesmobs:solar_beam", new Visual("mowziesmobs:solar_beam", Placement.BEAM, 80, State.MOWZIE_BEAM));
        register("mowziesmobs:ice_breath", new Visual("", Placement.CASTER, 64, State.MOWZIE_ICE_BREATH));
        register("mowziesmobs:boulder_projectile", new Visual("mowziesmobs:boulder_projectile", Placement.PROJECTILE, 32, State.MOWZIE_BOULDER));
        register("cataclysm:void_rune", new Visual("cataclysm:void_rune", Placement.TARGET, 54, State.VOID_RUNE));
        register("cataclysm:ignis_fireball", projectile("cataclysm:ignis_fireball"));
        register("cataclysm:ignis_soul_fireball", new Visual("cataclysm:ignis_fireball", Placement.PROJECTILE, 24, State.SOUL_FIREBALL));
        register("cataclysm:ignis_abyss_fireball", projectile("cataclysm:ignis_abyss_fireball"));
        register("cataclysm:ender_guardian_bullet", projectile("cataclysm:ender_guardian_bullet"));
        for (String id : List.of("blizzard", "healing_circle")) {
            // healing_circle maps to irons_spellbooks:healing_aoe, and blizzard maps to
            // irons_spellbooks:blizzard_aoe through the suffix rule.
            String entity = id.equals("healing_circle") ? "healing_aoe" : id + "_aoe";
            register("irons_spellbooks:" + id, new Visual("irons_spellbooks:" + entity, Placement.TARGET, 44, State.AOE));
        }
    }

    private BattleworkSkillVisuals() {}

    public static synchronized void register(String skillId, Visual visual) {
        // The id must be lowercase namespace:path with exactly one colon, and only the path may
        // contain a slash; for example, "Irons:bolt" fails on the capital letter and
        // "irons_spellbooks" fails for lacking a colon.
        if (skillId == null || !skillId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || visual == null) {
            throw new IllegalArgumentException("Invalid skill visual registration");
        }
        // A duplicate id silently overwrites the earlier visual.
        VISUALS.put(skillId, visual);
    }

    /**
     * Returns null for any id that was never registered.
     */
    public static synchronized Visual registered(String skillId) { return VISUALS.get(skillId); }
    /**
     * Default projectile entry: lifetime 24 and State NONE, used by the registrations that need
     * nothing special.
     */
    static Visual projectile(String entity) { return new Visual(entity, Placement.PROJECTILE, 24, State.NONE); }
}
