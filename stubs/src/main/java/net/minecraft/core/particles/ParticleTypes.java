/* Stand-in for Minecraft's ParticleTypes: the vanilla particle types, registered under their ids. */
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only a subset of the vanilla particle types exists here, each registered under its
 * default-namespace id when the class first loads.
 */
public final class ParticleTypes {
    public static final SimpleParticleType ANGRY_VILLAGER = simple("angry_villager");
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = simple("campfire_cosy_smoke", true);
    public static final SimpleParticleType CLOUD = simple("cloud");
    public static final SimpleParticleType CRIT = simple("crit");
    public static final SimpleParticleType DAMAGE_INDICATOR = simple("damage_indicator", true);
    public static final SimpleParticleType ELECTRIC_SPARK = simple("electric_spark");
    public static final SimpleParticleType ENCHANTED_HIT = simple("enchanted_hit");
    public static final SimpleParticleType END_ROD = simple("end_rod");
    public static final SimpleParticleType EXPLOSION = simple("explosion", true);
    public static final SimpleParticleType EXPLOSION_EMITTER = simple("explosion_emitter", true);
    public static final SimpleParticleType FLAME = simple("flame");
    public static final SimpleParticleType HAPPY_VILLAGER = simple("happy_villager");
    public static final SimpleParticleType HEART = simple("heart");
    public static final SimpleParticleType LARGE_SMOKE = simple("large_smoke");
    public static final SimpleParticleType LAVA = simple("lava");
    public static final SimpleParticleType POOF = simple("poof");
    public static final SimpleParticleType PORTAL = simple("portal");
    public static final SimpleParticleType SMOKE = simple("smoke");
    public static final SimpleParticleType SNOWFLAKE = simple("snowflake");
    public static final SimpleParticleType SONIC_BOOM = simple("sonic_boom", true);
    public static final SimpleParticleType SOUL = simple("soul");
    public static final SimpleParticleType SOUL_FIRE_FLAME = simple("soul_fire_flame");
    public static final SimpleParticleType SWEEP_ATTACK = simple("sweep_attack", true);
    public static final SimpleParticleType TOTEM_OF_UNDYING = simple("totem_of_undying");
    public static final SimpleParticleType WITCH = simple("witch");
    /**
     * The types that carry options are plain ParticleType instances, without the codecs
     * Minecraft's registration attaches, so their options cannot be encoded or decoded.
     */
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", new ParticleType<>(false));
    public static final ParticleType<BlockParticleOption> BLOCK_MARKER = register("block_marker", new ParticleType<>(true));
    public static final ParticleType<BlockParticleOption> BLOCK_CRUMBLE = register("block_crumble", new ParticleType<>(false));
    public static final ParticleType<BlockParticleOption> DUST_PILLAR = register("dust_pillar", new ParticleType<>(false));
    public static final ParticleType<BlockParticleOption> FALLING_DUST = register("falling_dust", new ParticleType<>(false));
    public static final ParticleType<DustParticleOptions> DUST = register("dust", new ParticleType<>(false));
    public static final ParticleType<DustColorTransitionOptions> DUST_COLOR_TRANSITION = register("dust_color_transition", new ParticleType<>(false));
    public static final ParticleType<ItemParticleOption> ITEM = register("item", new ParticleType<>(false));
    public static final ParticleType<SculkChargeParticleOptions> SCULK_CHARGE = register("sculk_charge", new ParticleType<>(true));
    public static final ParticleType<ShriekParticleOption> SHRIEK = register("shriek", new ParticleType<>(false));

    private ParticleTypes() {
    }

    private static SimpleParticleType simple(String name) {
        return simple(name, false);
    }

    private static SimpleParticleType simple(String name, boolean overrideLimiter) {
        return register(name, new SimpleParticleType(overrideLimiter));
    }

    private static <T extends ParticleType<?>> T register(String name, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), type);
    }
}
