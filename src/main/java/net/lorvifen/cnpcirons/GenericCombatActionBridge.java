/*
 * Registers two configurable mob actions with MobActionRegistry: one applies a mob effect looked
 * up by registry id, the other creates an entity looked up by registry id and spawns it near the
 * caster or the target. bootstrap declares each action's editor parameters, with their defaults
 * and ranges, and pairs the action with a handler. The handlers read the same keys back through
 * MobActionRegistry with the same defaults and bounds, so the two places must be changed together.
 * Every failure throws IllegalStateException naming the problem. Entity creation and ownership go
 * through reflection, so any entity type with a matching create or owner method can be used.
 */
package net.lorvifen.cnpcirons;

import java.lang.reflect.Method;

import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Server-side actions driven by registry identifier parameters. */
public final class GenericCombatActionBridge {
    /**
     * Action keys passed to MobActionRegistry.register, one per handler.
     */
    public static final String APPLY_EFFECT = "drm:apply_registered_effect";
    public static final String SPAWN_ENTITY = "drm:spawn_registered_entity";
    /**
     * Read and written only inside the synchronized bootstrap, so repeated calls register each
     * action once.
     */
    private static boolean bootstrapped;

    private GenericCombatActionBridge() { }

    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        // The defaults and min/max given here match the ones applyEffect passes to
        // MobActionRegistry; if only one side changes, the editor and the runtime disagree.
        MobActionRegistry.register(MobActionDescriptor.builder(APPLY_EFFECT, "combat_mod", "editor.lorvifen_battleworks.mob_profile_editor.action.apply_registered_effect")
                .parameter(MobActionDescriptor.Parameter.text("effectId", "editor.lorvifen_battleworks.mob_profile_editor.action.param.effect", "minecraft:slowness"))
                .parameter(MobActionDescriptor.Parameter.option("recipient", "editor.lorvifen_battleworks.mob_profile_editor.action.param.recipient", "target", "target", "self"))
                .parameter(MobActionDescriptor.Parameter.integer("durationTicks", "editor.lorvifen_battleworks.mob_profile_editor.action.param.duration", 100, 1, 36_000))
                .parameter(MobActionDescriptor.Parameter.integer("amplifier", "editor.lorvifen_battleworks.mob_profile_editor.action.param.amplifier", 0, 0, 255))
                .parameter(MobActionDescriptor.Parameter.bool("showParticles", "editor.lorvifen_battleworks.mob_profile_editor.action.param.show_particles", true))
                .build(), GenericCombatActionBridge::applyEffect);
        MobActionRegistry.register(MobActionDescriptor.builder(SPAWN_ENTITY, "combat_mod", "editor.lorvifen_battleworks.mob_profile_editor.action.spawn_registered_entity")
                .parameter(MobActionDescriptor.Parameter.text("entityId", "editor.lorvifen_battleworks.mob_profile_editor.action.param.entity", "minecraft:fireball"))
                .parameter(MobActionDescriptor.Parameter.option("spawnAt", "editor.lorvifen_battleworks.mob_profile_editor.action.param.spawn_at", "caster", "caster", "target"))
                .parameter(MobActionDescriptor.Parameter.decimal("offsetX", "editor.lorvifen_battleworks.mob_profile_editor.action.param.offset_x", 0.0, -32.0, 32.0))
                .parameter(MobActionDescriptor.Parameter.decimal("offsetY", "editor.lorvifen_battleworks.mob_profile_editor.action.param.offset_y", 0.5, -32.0, 32.0))
                .parameter(MobActionDescriptor.Parameter.decimal("offsetZ", "editor.lorvifen_battleworks.mob_profile_editor.action.param.offset_z", 0.0, -32.0, 32.0))
                .build(), GenericCombatActionBridge::spawnEntity);
    }


    private static void applyEffect(MobActionContext context, MobProfileDocument.MobAction action) {
        // Any recipient value other than "self" (ignoring case), including a missing one, selects
        // the target.
        LivingEntity recipient = "self".equalsIgnoreCase(MobActionRegistry.text(action, "recipient", "target")) ? context.npc() : context.target();
        if (recipient == null) throw new IllegalStateException("Registered effect action requires a living recipient");
        // A missing effectId becomes empty text, so a blank or malformed id ends in an
        // IllegalStateException here or from the lookup below.
        Identifier id = resource(MobActionRegistry.text(action, "effectId", ""));
        Holder<MobEffect> effect = BuiltInRegistries.MOB_EFFECT.get(id).orElse(null);
        if (effect == null) throw new IllegalStateException("Missing mob effect: " + id);
        int duration = MobActionRegistry.integer(action, "durationTicks", 100, 1, 36_000);
        int amplifier = MobActionRegistry.integer(action, "amplifier", 0, 0, 255);
        boolean particles = booleanValue(action, "showParticles", true);
        // showParticles drives both the visible-particles and show-icon arguments, and ambient is
        // always false.
        recipient.addEffect(new MobEffectInstance(effect, duration, amplifier, false, particles, particles));
    }

    private static void spawnEntity(MobActionContext context, MobProfileDocument.MobAction action) {
        // A null context gives a null caster and therefore the exception below, so later uses of
        // context are never null.
        LivingEntity caster = context == null ? null : context.npc();
        // The pattern also binds level, which createEntity and addFreshEntity need; a client-side
        // caster is rejected.
        if (!(caster != null && caster.level() instanceof ServerLevel level))
            throw new IllegalStateException("Registered entity action requires a server-side caster");
        Identifier id = resource(MobActionRegistry.text(action, "entityId", ""));
        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (entityType == null) throw new IllegalStateException("Missing entity type: " + id);
        Entity spawned = createEntity(entityType, level);
        if (spawned == null) throw new IllegalStateException("Entity type cannot be created generically: " + id);
        // The spawn falls back to the caster when spawnAt is "caster", is unrecognised, or there
        // is no target; for example, spawnAt "target" with no target spawns at the caster.
        LivingEntity anchor = "target".equalsIgnoreCase(MobActionRegistry.text(action, "spawnAt", "caster"))
                && context.target() != null ? context.target() : caster;
        // With the default offsets and a caster at (10, 64, -3), the entity is placed at (10,
        // 64.5, -3).
        double x = anchor.getX() + MobActionRegistry.decimal(action, "offsetX", 0.0, -32.0, 32.0);
        double y = anchor.getY() + MobActionRegistry.decimal(action, "offsetY", 0.5, -32.0, 32.0);
        double z = anchor.getZ() + MobActionRegistry.decimal(action, "offsetZ", 0.0, -32.0, 32.0);
        // The position is set before the owner, velocity and level are applied, so the entity
        // enters the world at its final place.
        spawned.setPos(x, y, z);
        assignOwnerIfSupported(spawned, caster);
        // When addFreshEntity refuses the entity, the refusal becomes an exception and the entity
        // never joins the level.
        if (!level.addFreshEntity(spawned))
            throw new IllegalStateException("Registered entity could not be spawned: " + id);
    }

    /**
     * Tries each method name with a Level parameter, then with a ServerLevel parameter, and
     * returns the first result that is an Entity. Lookup or invoke failures move on to the next
     * signature, and null means no candidate produced an entity.
     */
    private static Entity createEntity(EntityType<?> entityType, ServerLevel level) {
        for (String name : new String[]{"create", "create"}) {
            for (Class<?> parameter : new Class<?>[]{Level.class, ServerLevel.class}) {
                try {
                    Method method = ReflectionAccess.getMethod(entityType.getClass(), name, parameter);
                    Object result = method.invoke(entityType, level);
                    if (result instanceof Entity entity) return entity;
                } catch (ReflectiveOperationException ignored) {
                    // Keep trying compatible arguments.
                }
            }
        }
        return null;
    }

    /**
     * Tries setOwner and then shootFromRotation, each taking an Entity. The first one found and
     * run returns at once, so velocity is set only when neither exists. The velocity is the
     * owner's look vector times 0.6; for example, a look of (0, 0, 1) gives (0, 0, 0.6).
     */
    private static void assignOwnerIfSupported(Entity entity, LivingEntity owner) {
        for (String name : new String[]{"setOwner", "shootFromRotation"}) {
            try {
                Method method = ReflectionAccess.getMethod(entity.getClass(), name, Entity.class);
                method.invoke(entity, owner);
                return;
            } catch (ReflectiveOperationException ignored) {
                // Fall through to the next ownership API if the entity does not expose it.
            }
        }
        try {
            Vec3 look = owner.getLookAngle();
            entity.setDeltaMovement(new Vec3(look.x() * 0.6, look.y() * 0.6, look.z() * 0.6));
        } catch (Throwable ignored) {
            // Velocity is a best-effort convenience for projectile entities.
        }
    }

    /**
     * A null value is treated as empty and others are trimmed. Any RuntimeException from parsing
     * is rethrown with the raw value in its message.
     */
    private static Identifier resource(String value) {
        try { return Identifier.parse(value == null ? "" : value.trim()); }
        catch (RuntimeException exception) { throw new IllegalStateException("Invalid registry id: " + value, exception); }
    }

    /**
     * Accepts a Boolean directly, or parses the text form of any other value. Boolean.parseBoolean
     * is true only for "true" in any case, so "yes" or 1 give false. An absent key or null action
     * gives the fallback.
     */
    private static boolean booleanValue(MobProfileDocument.MobAction action, String key, boolean fallback) {
        Object value = action == null || action.params == null ? null : action.params.get(key);
        if (value instanceof Boolean bool) return bool;
        return value == null ? fallback : Boolean.parseBoolean(String.valueOf(value));
    }
}
