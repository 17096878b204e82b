/*
 * Holds the hit behaviour a projectile action configures and applies it when the projectile
 * strikes an entity or a block. The constructor reads and clamps every setting once from the
 * action's params. entity() deals damage and, if the hit region matches, applies fire, a mob
 * effect, hunger drain and an explosion. block() explodes and may set fire beside the struck face.
 * Block breaking and fire placement from either path also need the mob griefing game rule.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

final class BattleworkProjectileImpact {
    enum Mode { LEGACY, IMPACT, NATIVE }

    final Mode mode;
    final int stickTicks;
    private final float damage;
    private final Identifier damageType;
    private final int burnTicks;
    private final int hunger;
    private final int effectTicks;
    private final int effectLevel;
    private final String hitRegion;
    private final Holder<MobEffect> effect;
    private final float entityExplosion;
    private final float blockExplosion;
    private final boolean breakBlocks;
    private final boolean igniteBlocks;
    private final boolean explosionFire;

    static Mode mode(BattleworkDocument.Action action) {
        // Missing or unrecognised text falls back to LEGACY.
        return switch (action.text("projectileImpactMode", "legacy")) {
            case "impact" -> Mode.IMPACT;
            case "native" -> Mode.NATIVE;
            default -> Mode.LEGACY;
        };
    }

    BattleworkProjectileImpact(BattleworkDocument.Action action, Mode mode) {
        this.mode = mode;
        // Damage and stickTicks are read only in IMPACT mode; other modes keep 0. The remaining
        // settings are read in every mode.
        this.damage = mode == Mode.IMPACT ? (float) limit(action, "damage", 2048.0) : 0.0F;
        // The damage type is parsed only when there is damage. tryParse yields null on malformed
        // text, which leaves damageSource on its fallback.
        this.damageType = damage > 0.0F ? Identifier.tryParse(action.text("impactDamageType", "")) : null;
        this.hitRegion = action.text("impactHitRegion", "").trim();
        this.burnTicks = (int) limit(action, "impactBurnTicks", 12_000.0);
        this.hunger = (int) limit(action, "impactHunger", 20.0);
        this.effectTicks = (int) limit(action, "effectDurationTicks", 72_000.0);
        this.effectLevel = (int) limit(action, "effectAmplifier", 255.0);
        // The effect is looked up only for a positive duration, and an unregistered id leaves
        // effect null, so no effect is applied.
        Identifier effectKey = effectTicks > 0 ? Identifier.tryParse(action.text("effectId", "")) : null;
        this.effect = effectKey == null ? null : BuiltInRegistries.MOB_EFFECT.get(effectKey).orElse(null);
        this.stickTicks = mode == Mode.IMPACT ? (int) limit(action, "impactStickTicks", 12_000.0) : 0;
        this.entityExplosion = (float) limit(action, "entityExplosionPower", 8.0);
        this.blockExplosion = (float) limit(action, "blockExplosionPower", 8.0);
        this.breakBlocks = action.bool("impactBreakBlocks", false);
        this.igniteBlocks = action.bool("impactIgniteBlocks", false);
        this.explosionFire = action.bool("impactExplosionFire", false);
    }

    static Projectile itemProjectile(ServerLevel level, LivingEntity owner, ItemStack stack) {
        // A Snowball entity is the carrier for whatever stack is passed in.
        return new Snowball(level, owner, stack);
    }

    void entity(ServerLevel level, LivingEntity owner, Projectile projectile, LivingEntity victim, Vec3 point) {
        // An empty hitRegion matches every hit. The region gates only what follows the damage: the
        // damage itself always applies.
        boolean applyEffects = hitRegion.isEmpty()
                || BattleworkHitRegions.matchesImpactRegion(projectile, victim, hitRegion);
        if (damage > 0.0F) {
            DamageSource source = damageSource(level, projectile, owner);
            victim.hurtServer(level, source, damage);
        }
        if (!applyEffects) return;
        // Math.max keeps a longer burn the victim already has.
        if (burnTicks > 0) victim.setRemainingFireTicks(Math.max(burnTicks, victim.getRemainingFireTicks()));
        if (effect != null) victim.addEffect(new MobEffectInstance(effect, effectTicks, effectLevel));
        if (hunger > 0 && victim instanceof Player player) {
            FoodData food = player.getFoodData();
            // Example: food 18 with hunger 5 leaves 13 and caps saturation at 13; food 15 with
            // hunger 20 leaves 0.
            int remaining = Math.max(0, food.getFoodLevel() - hunger);
            food.setFoodLevel(remaining);
            food.setSaturation(Math.min(remaining, food.getSaturationLevel()));
        }
        explode(level, projectile, point, entityExplosion);
    }

    void block(ServerLevel level, Projectile projectile, BlockHitResult hit) {
        // The explosion runs even when igniteBlocks is off. Fire goes into the block next to the
        // struck face, only if it can be placed there.
        explode(level, projectile, hit.getLocation(), blockExplosion);
        if (!igniteBlocks || !canGrief(level)) return;
        Direction face = hit.getDirection();
        BlockPos adjacent = hit.getBlockPos().relative(face);
        if (BaseFireBlock.canBePlacedAt(level, adjacent, face)) {
            level.setBlockAndUpdate(adjacent, BaseFireBlock.getState(level, adjacent));
        }
    }

    private void explode(ServerLevel level, Projectile projectile, Vec3 point, float power) {
        if (power <= 0.0F) return;
        // Any positive power explodes. The explosion breaks blocks or spreads fire only when that
        // flag is set and mob griefing is on; otherwise it uses interaction NONE.
        boolean grief = (breakBlocks || explosionFire) && canGrief(level);
        level.explode(
                projectile,
                point.x(),
                point.y(),
                point.z(),
                power,
                explosionFire && grief,
                breakBlocks && grief ? Level.ExplosionInteraction.MOB : Level.ExplosionInteraction.NONE
        );
    }

    private DamageSource damageSource(ServerLevel level, Projectile projectile, LivingEntity owner) {
        // Falls back to mob projectile damage when no type was given or the id is not a registered
        // damage type.
        if (damageType != null) {
            Registry<DamageType> registry = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE);
            Optional<Holder.Reference<DamageType>> type = registry.get(ResourceKey.create(Registries.DAMAGE_TYPE, damageType));
            if (type.isPresent()) return new DamageSource(type.get(), projectile, owner);
        }
        return level.damageSources().mobProjectile(projectile, owner);
    }

    private static boolean canGrief(ServerLevel level) {
        return level.getGameRules().get(GameRules.MOB_GRIEFING);
    }

    private static double limit(BattleworkDocument.Action action, String key, double max) {
        // Clamps to between 0 and max, and NaN, infinities and missing keys give 0. Example: -3
        // becomes 0, and 5000 with max 2048 becomes 2048.
        double value = action.decimal(key, 0.0);
        return Double.isFinite(value) ? Math.max(0.0, Math.min(max, value)) : 0.0;
    }
}
