/*
 * Casts spells from a spell library that is reached only through reflection, on behalf of a living
 * entity. api() resolves the needed classes and methods once and caches either the handles or the
 * fact that lookup failed. available() checks that an id resolves to a spell, and use() casts it
 * from the server thread while the caster is turned to face a given direction. Instant spells are
 * cast and completed in one call. Continuous spells are stored as channels in CHANNELS, and tick()
 * must drive them each game tick until their duration runs out or cancel() ends them.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.lang.reflect.Method;
import java.util.List;

import net.lorvifen.cnpcirons.foundation.api.skill.NpcSkillResult;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

final class BattleworkScriptSpellBridge {
    private static final String ROOT = "io.redspace.ironsspellbooks.api.";
    /**
     * Assigned once under the class lock; volatile lets other threads see the cached handles
     * without taking the lock.
     */
    private static volatile Api api;
    /**
     * Set when any lookup fails, so the reflective lookups are never retried.
     */
    private static volatile boolean unavailable;
    /**
     * One running continuous cast: its own magic data, the spell level, the fixed aim direction,
     * and the entity tick count at which it began.
     */
    private record Channel(Object spell, Object magic, int level, Vec3 direction, int started) { }
    /**
     * Weak keys let an entity's channel list be dropped once nothing else references the entity.
     */
    private static final java.util.Map<LivingEntity, List<Channel>> CHANNELS = new java.util.WeakHashMap<>();

    /**
     * Cached handles for the registry lookup, the entity's magic data, the data reset, the
     * pre-cast check, the cast, the cast completion and the spell id, plus the COMMAND cast source
     * value passed to every cast.
     */
    private record Api(Method spell, Method magic, Method reset, Method check, Method cast,
            Method complete, Method id, Object source) {
    }

    private BattleworkScriptSpellBridge() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Api api() {
        // The unlocked test skips the lock once either outcome is known, and the re-check inside
        // the lock stops two threads from both resolving the handles.
        if (api == null && !unavailable) synchronized (BattleworkScriptSpellBridge.class) {
            if (api != null || unavailable) {
            } else try {
                Class<?> registry = ReflectionAccess.forName(ROOT + "registry.SpellRegistry");
                Class<?> spell = ReflectionAccess.forName(ROOT + "spells.AbstractSpell");
                Class<?> magic = ReflectionAccess.forName(ROOT + "magic.MagicData");
                Class<?> source = ReflectionAccess.forName(ROOT + "spells.CastSource");
                api = new Api(
                        ReflectionAccess.getMethod(registry, "getSpell", String.class),
                        ReflectionAccess.getMethod(magic, "getPlayerMagicData", LivingEntity.class),
                        ReflectionAccess.getMethod(magic, "resetAdditionalCastData"),
                        ReflectionAccess.getMethod(spell, "checkPreCastConditions",
                                Level.class, int.class, LivingEntity.class, magic),
                        ReflectionAccess.getMethod(spell, "onCast",
                                Level.class, int.class, LivingEntity.class, source, magic),
                        ReflectionAccess.getMethod(spell, "onServerCastComplete",
                                Level.class, int.class, LivingEntity.class, magic, boolean.class),
                        ReflectionAccess.getMethod(spell, "getSpellId"),
                        Enum.valueOf((Class<Enum>) source.asSubclass(Enum.class), "COMMAND"));
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // A missing class or method leaves api null for good, so every caller treats
                // script spells as unavailable.
                unavailable = true;
            }
        }
        return api;
    }

    static boolean available(String id) {
        Api methods = api();
        if (methods == null) return false;
        try {
            Object spell = methods.spell.invoke(null, id);
            // A spell counts as available only when the registry returns one whose own reported id
            // equals the requested id.
            return spell != null && id.equals(String.valueOf(methods.id.invoke(spell)));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    static NpcSkillResult use(LivingEntity npc, String id, Vec3 direction, int level, boolean force) {
        // Casting changes entity and world state, so only a live entity in a server level, called
        // on that server's running thread, is accepted.
        if (npc == null || !npc.isAlive() || !(npc.level() instanceof ServerLevel server)
                || Thread.currentThread() != server.getServer().getRunningThread()) {
            return NpcSkillResult.failure(NpcSkillResult.Status.INVALID_CASTER, id,
                    "A live server-thread caster is required.");
        }
        Api methods = api();
        if (methods == null || !available(id)) {
            return NpcSkillResult.failure(NpcSkillResult.Status.INVALID_SKILL, id,
                    "Script spell is unavailable.");
        }
        // The current rotations are saved here so the finally block can restore them after the
        // temporary aim below.
        float yaw = npc.getYRot(), pitch = npc.getXRot(), head = npc.yHeadRot, body = npc.yBodyRot;
        Object magic = null;
        try {
            Object spell = methods.spell.invoke(null, id);
            boolean continuous = "CONTINUOUS".equals(String.valueOf(ReflectionAccess
                    .getMethod(spell.getClass(), "getCastType").invoke(spell)));
            // Continuous spells get their own magic data so several channels can run side by side
            magic = continuous
                    ? ReflectionAccess.forName(ROOT + "magic.MagicData").getConstructor().newInstance()
                    : methods.magic.invoke(null, npc);
            // A null from either source ends the cast as rejected before any rotation is changed.
            if (magic == null) return NpcSkillResult.failure(
                    NpcSkillResult.Status.REJECTED, id, "Missing spell data.");
            if (continuous) {
                Class<?> synced = ReflectionAccess.forName(ROOT + "capabilities.magic.SyncedSpellData");
                ReflectionAccess.getMethod(magic.getClass(), "setSyncedData", synced)
                        .invoke(magic, synced.getConstructor(int.class).newInstance(-1));
            }
            methods.reset.invoke(magic);
            double dx = direction.x(), dy = direction.y(), dz = direction.z();
            // Turns the direction into yaw and pitch in degrees. For (1, 0, 0), yaw is atan2(-1,
            // 0) = -90 and pitch is 0. For straight up (0, 1, 0), pitch is -atan2(1, 0) = -90.
            npc.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
            npc.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz))));
            // Head and body yaw are set to the same value, so spell code that reads any of the
            // three rotations sees the same aim.
            npc.yHeadRot = npc.yBodyRot = npc.getYRot();
            // When force is set, a failed pre-cast check is ignored and the spell is cast anyway.
            if (!Boolean.TRUE.equals(methods.check.invoke(spell, server, level, npc, magic)) && !force) {
                return NpcSkillResult.failure(NpcSkillResult.Status.REJECTED, id,
                        "Script spell rejected pre-cast conditions.");
            }
            if (continuous) {
                var channels = CHANNELS.computeIfAbsent(npc, ignored -> new java.util.ArrayList<>());
                // At most 16 channels run per entity, so a seventeenth continuous cast is
                // rejected.
                if (channels.size() >= 16) return NpcSkillResult.failure(
                        NpcSkillResult.Status.REJECTED, id, "Too many active spell channels.");
                int duration = ((Number) ReflectionAccess
                        .getMethod(spell.getClass(), "getCastTime", int.class).invoke(spell, level))
                        .intValue();
                // The cast duration is clamped to 1..1200 ticks: a cast time of 0 still runs one
                // tick, and 5000 is cut to 1200.
                ReflectionAccess.getMethod(magic.getClass(), "initiateCast",
                        ReflectionAccess.forName(ROOT + "spells.AbstractSpell"), int.class, int.class,
                        ReflectionAccess.forName(ROOT + "spells.CastSource"), String.class)
                        .invoke(magic, spell, level, Math.max(1, Math.min(1200, duration)),
                                methods.source, "");
                methods.cast.invoke(spell, server, level, npc, methods.source, magic);
                // Storing the current tickCount makes tick() skip this channel for the rest of
                // this tick, so it first advances on the next one.
                channels.add(new Channel(spell, magic, level, direction, npc.tickCount));
                // Clearing magic hands ownership of the data to the channel, so the finally block
                // does not reset data the running channel still uses.
                magic = null;
                return NpcSkillResult.success(id);
            }
            methods.cast.invoke(spell, server, level, npc, methods.source, magic);
            // An instant spell completes at once with cancelled false; finally then resets the
            // entity's shared magic data.
            methods.complete.invoke(spell, server, level, npc, magic, false);
            return NpcSkillResult.success(id);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // Reflective invocation wraps the spell's own exception, so its cause is reported when
            // one is present.
            Throwable reason = error.getCause() == null ? error : error.getCause();
            return NpcSkillResult.failure(NpcSkillResult.Status.ERROR, id,
                    reason.getClass().getSimpleName() + ": " + reason.getMessage());
        } finally {
            npc.setYRot(yaw);
            npc.setXRot(pitch);
            npc.yHeadRot = head;
            npc.yBodyRot = body;
            // Resets any data still owned by this call, including after a rejection or a mid-cast
            // error.
            if (magic != null) try { methods.reset.invoke(magic); } catch (ReflectiveOperationException ignored) { }
        }
    }

    /**
     * Advances each continuous channel of the entity by one step, aiming the entity along the
     * channel's stored direction for the call and restoring its own rotation afterwards.
     */
    static void tick(LivingEntity npc) {
        List<Channel> channels = CHANNELS.get(npc);
        if (channels == null) return;
        // Resolves the cached handles before any channel can reach finish(), which reads them.
        api();
        var iterator = channels.iterator();
        while (iterator.hasNext()) {
            Channel channel = iterator.next();
            if (channel.started() == npc.tickCount) continue;
            float yaw = npc.getYRot(), pitch = npc.getXRot(), head = npc.yHeadRot, body = npc.yBodyRot;
            try {
                Vec3 d = channel.direction();
                npc.setYRot((float) Math.toDegrees(Math.atan2(-d.x(), d.z())));
                npc.setXRot((float) -Math.toDegrees(Math.atan2(d.y(), Math.hypot(d.x(), d.z()))));
                npc.yHeadRot = npc.yBodyRot = npc.getYRot();
                // The tick method is looked up by the concrete class of the magic data, so it must
                // be declared with exactly that parameter type or the lookup fails and the channel
                // is cancelled.
                channel.spell().getClass().getMethod("onServerCastTick",
                        Level.class, int.class, LivingEntity.class, channel.magic().getClass())
                        .invoke(channel.spell(), npc.level(), channel.level(), npc, channel.magic());
                channel.magic().getClass().getMethod("handleCastDuration").invoke(channel.magic());
                // When the remaining duration reaches zero, the channel completes normally and is
                // removed through the iterator so the loop can continue.
                if (((Number) channel.magic().getClass().getMethod("getCastDurationRemaining")
                        .invoke(channel.magic())).intValue() <= 0) {
                    finish(npc, channel, false);
                    iterator.remove();
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod.log("[SCRIPT-CHANNEL] " + failure);
                // A failure cancels only this channel; the remaining channels still run this tick.
                finish(npc, channel, true);
                iterator.remove();
            } finally {
                npc.setYRot(yaw);
                npc.setXRot(pitch);
                npc.yHeadRot = head;
                npc.yBodyRot = body;
            }
        }
        // Removing the empty list lets later calls return at once and frees the map entry.
        if (channels.isEmpty()) CHANNELS.remove(npc);
    }

    /**
     * Completes a channel with the given cancelled flag, then resets its private data. Failures
     * are only logged, so one broken channel cannot stop the others from being finished.
     */
    private static void finish(LivingEntity npc, Channel channel, boolean cancelled) {
        try {
            api().complete.invoke(channel.spell(), npc.level(), channel.level(), npc, channel.magic(), cancelled);
            api().reset.invoke(channel.magic());
        } catch (ReflectiveOperationException | RuntimeException failure) {
            net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod.log("[SCRIPT-CHANNEL] completion: " + failure);
        }
    }

    /**
     * Removes the entity's list before finishing its channels, so a later tick() finds nothing to
     * advance; every channel ends with cancelled true.
     */
    static void cancel(LivingEntity npc) {
        List<Channel> channels = CHANNELS.remove(npc);
        if (channels != null) channels.forEach(channel -> finish(npc, channel, true));
    }
}
