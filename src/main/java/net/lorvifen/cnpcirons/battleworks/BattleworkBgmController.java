/*
 * Tracks which player each supported NPC is sending combat music to, and keeps that in step
 * through entity ticks, server ticks, deaths and level leaves. On each server-side living tick, an
 * NPC recomputes its target player and track. It then either refreshes its stored session, or
 * sends a stop to the old recipient and the new track to the new one. The shared tick counter
 * advances once per server tick. Every 20 ticks, sessions are stopped if their NPC or player is
 * gone, the two are in different levels, or the NPC has gone unseen for more than 40 ticks.
 * Sessions are keyed by the NPC's UUID and reach entities only through weak references.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.fabric.FabricEvents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Maintains one music binding per NPC towards the player it targets. */
public final class BattleworkBgmController {
    /**
     * The binding last sent for one NPC. seen is the tick of the NPC's last matching living tick,
     * and sent is the tick the track was last sent; both use the ticks counter.
     */
    private static final class Session {
        final WeakReference<LivingEntity> mob;
        final WeakReference<ServerPlayer> player;
        final BattleworkBgm.Binding binding;
        long seen;
        long sent;

        Session(LivingEntity npc, ServerPlayer recipient,
                BattleworkBgm.Binding binding, long seen, long sent) {
            mob = new WeakReference<>(npc);
            player = new WeakReference<>(recipient);
            this.binding = binding;
            this.seen = seen;
            this.sent = sent;
        }
    }

    private static final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Incremented only in onServerTick and reset on server stop, so every seen and sent value is
     * measured on this counter.
     */
    private static long ticks;

    private BattleworkBgmController() {
    }

    public static void onLivingTick(
            FabricEvents.EntityTickEvent.Pre event) {
        if (event == null || event.getEntity() instanceof LivingEntity) {
            LivingEntity npc = (LivingEntity) event.getEntity();
            if (npc.level().isClientSide()
                    || !CnpcIronsSpellBridgeMod.isSupportedNpc(npc)) {
                return;
            }
            UUID owner = npc.getUUID();
            // A target only counts if it is a live, not removed server player in the NPC's own
            // level. Otherwise it is null, which leaves track null and ends the session below.
            ServerPlayer target = npc instanceof Mob mob
                    && mob.getTarget() instanceof ServerPlayer player
                    && player.isAlive() && !player.isRemoved()
                    && player.level() == npc.level() ? player : null;
            // The track stays null when there is no target, when the NPC is dead or removed, or
            // when BattleworkStore does not manage the NPC.
            BattleworkBgm.Track track = null;
            if (target != null && npc.isAlive() && !npc.isRemoved()
                    && BattleworkStore.isManagedFast(npc)) {
                track = BattleworkStore.loadRuntime(npc).combat.bgm.track();
            }
            Session previous = sessions.get(owner);
            // Unchanged sessions refresh their timestamp and resend the
            // track every 100 ticks.
            if (previous != null && previous.mob.get() == npc
                    && previous.player.get() == target
                    && previous.binding.track().equals(track)) {
                previous.seen = ticks;
                // Example: a session sent at tick 200 is resent at tick 300 at the earliest, which
                // lets a client that missed a packet pick the track up again.
                if (ticks - previous.sent >= 100L) {
                    BattleworkNetwork.sendBgm(target, owner, track);
                    previous.sent = ticks;
                }
                return;
            }
            BattleworkBgm.Binding next = track == null ? null
                    : new BattleworkBgm.Binding(target.getUUID(), track);
            // A non-null change is treated below as a real switch of binding and forces an
            // immediate send.
            BattleworkBgm.Change change = BattleworkBgm.change(previous == null
                    ? null : previous.binding, next);
            // The old recipient gets a stop only when the binding ends or moves to a player with a
            // different UUID. A track switch for the same player is covered by the send further
            // down.
            if (change != null && previous != null && (next == null
                    || !previous.binding.recipient().equals(
                    next.recipient()))) {
                ServerPlayer old = previous.player.get();
                if (old != null) {
                    BattleworkNetwork.sendBgm(old, owner, null);
                }
            }
            if (next == null) {
                sessions.remove(owner);
                return;
            }
            // A new session starts its resend clock now, while a replaced one keeps its old clock.
            // Example: with sent = 50 and ticks = 160, the track is resent even without a change.
            long sent = previous == null ? ticks : previous.sent;
            if (change != null || ticks - sent >= 100L) {
                BattleworkNetwork.sendBgm(target, owner, track);
                sent = ticks;
            }
            sessions.put(owner, new Session(npc, target, next, ticks, sent));
        }
    }

    /**
     * Forgets the NPC's session and, if its recipient is still loaded, tells that player to stop
     * this NPC's music. Unknown UUIDs do nothing.
     */
    private static void stop(UUID owner) {
        Session session = sessions.remove(owner);
        if (session == null) {
            return;
        }
        ServerPlayer player = session.player.get();
        if (player != null) {
            BattleworkNetwork.sendBgm(player, owner, null);
        }
    }

    /**
     * Receives the UUID of any entity that died or left. It first ends that entity's own session
     * as an NPC, then every session whose recipient has that UUID, which covers a departing
     * player. The loop runs over a copy because stop removes entries from the map.
     */
    private static void removeEntity(UUID id) {
        stop(id);
        for (Map.Entry<UUID, Session> entry
                : List.copyOf(sessions.entrySet())) {
            if (entry.getValue().binding.recipient().equals(id)) {
                stop(entry.getKey());
            }
        }
    }

    public static void onDeath(FabricEvents.LivingDeathEvent event) {
        if (!event.getEntity().level().isClientSide()) {
            removeEntity(event.getEntity().getUUID());
        }
    }

    public static void onLeave(
            FabricEvents.EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide()) {
            removeEntity(event.getEntity().getUUID());
        }
    }

    public static void onServerTick(
            FabricEvents.ServerTickEvent.Post event) {
        ticks++;
        // The cleanup sweep runs only on every 20th tick.
        if (ticks % 20L != 0L) {
            return;
        }
        for (Map.Entry<UUID, Session> entry
                : List.copyOf(sessions.entrySet())) {
            Session session = entry.getValue();
            LivingEntity npc = session.mob.get();
            ServerPlayer player = session.player.get();
            // Example for the 40-tick limit: with seen = 100, the sweep at tick 140 keeps the
            // session (40 is not more than 40), and the sweep at tick 160 stops it.
            if (npc == null || player == null || !npc.isAlive()
                    || npc.isRemoved() || !player.isAlive()
                    || player.isRemoved()
                    || npc.level() != player.level()
                    || ticks - session.seen > 40L) {
                stop(entry.getKey());
            }
        }
    }

    public static void onServerStopped(
            FabricEvents.ServerStoppedEvent event) {
        BattleworkToolsServer.shutdown();
        // Sessions are cleared without sending stop packets, and the counter restarts at zero for
        // the next server run.
        sessions.clear();
        ticks = 0L;
    }
}
