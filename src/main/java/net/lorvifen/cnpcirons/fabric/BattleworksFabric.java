/*
 * Hooks the mod's shared server-side controllers into the Fabric event API once, at mod
 * initialization. Each Fabric hook wraps its arguments in a FabricEvents object and fires the
 * matching FabricCallbacks signal, so a controller receives the same event type whichever hook
 * produced it. Listeners on a signal run in the order they are registered, so the order of the
 * register calls below is the order in which controllers react. Cancellation is passed back to
 * Fabric only for incoming damage and entity attacks. The server reference held by FabricPackets
 * is set when the server starts and cleared after the stop listeners have run.
 */
package net.lorvifen.cnpcirons.fabric;

import net.lorvifen.cnpcirons.CnpcIronsNetwork;
import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.IronSpellProjectileDeflectBridge;
import net.lorvifen.cnpcirons.MobAfterActionController;
import net.lorvifen.cnpcirons.MobHitReactionController;
import net.lorvifen.cnpcirons.MobPassiveRuntimeController;
import net.lorvifen.cnpcirons.MobProfileRuntimeController;
import net.lorvifen.cnpcirons.NpcCombatData;
import net.lorvifen.cnpcirons.battleworks.BattleworkBgmController;
import net.lorvifen.cnpcirons.battleworks.BattleworkDeathController;
import net.lorvifen.cnpcirons.battleworks.BattleworkHitRegions;
import net.lorvifen.cnpcirons.battleworks.BattleworkItemInteractions;
import net.lorvifen.cnpcirons.battleworks.BattleworkItems;
import net.lorvifen.cnpcirons.battleworks.BattleworkNetwork;
import net.lorvifen.cnpcirons.battleworks.BattleworkOwnedSkillRuntime;
import net.lorvifen.cnpcirons.battleworks.BattleworkRuntimeController;
import net.lorvifen.cnpcirons.battleworks.ParticleCommands;
import net.lorvifen.cnpcirons.battleworks.ParticlePlayback;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMobCommands;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMobRegistry;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.world.InteractionResult;

public final class BattleworksFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        // The bridge mod is constructed before items, the mob type and networking are registered.
        // The instance is not stored, so anything it does happens inside the constructor.
        new CnpcIronsSpellBridgeMod();
        BattleworkItems.register();
        BattleworkMobRegistry.register();
        // Returning SUCCESS when BattleworkItemInteractions handles the use ends Fabric's
        // processing of that interaction; PASS lets vanilla and other mods handle it as usual.
        UseEntityCallback.EVENT.register((player, world, hand, target, hit) ->
                BattleworkItemInteractions.handle(player, hand, target) ? InteractionResult.SUCCESS : InteractionResult.PASS);
        CnpcIronsNetwork.register();
        BattleworkNetwork.register();
        EntityTrackingEvents.START_TRACKING.register(BattleworkHitRegions::startTracking);
        // None of the Fabric hooks in this method fire RESOLVED_DAMAGE, ENTITY_TICK, KNOCKBACK or
        // PROJECTILE_IMPACT. Their listeners run only when something calls fire on those signals.
        // For resolved damage the order is hit reaction, then passive runtime, then battlework
        // runtime.
        FabricCallbacks.RESOLVED_DAMAGE.register(MobHitReactionController::onLivingDamage);
        FabricCallbacks.RESOLVED_DAMAGE.register(MobPassiveRuntimeController::onLivingDamage);
        FabricCallbacks.RESOLVED_DAMAGE.register(BattleworkRuntimeController::onLivingDamage);
        FabricCallbacks.ENTITY_TICK.register(MobHitReactionController::onLivingTick);
        FabricCallbacks.ENTITY_TICK.register(MobPassiveRuntimeController::onLivingTick);
        FabricCallbacks.ENTITY_TICK.register(MobProfileRuntimeController::onLivingTick);
        FabricCallbacks.ENTITY_TICK.register(BattleworkRuntimeController::onLivingTick);
        FabricCallbacks.ENTITY_TICK.register(BattleworkBgmController::onLivingTick);
        // These death listeners run in order: after-action, BGM, then death controller.
        FabricCallbacks.DEATH.register(MobAfterActionController::onLivingDeath);
        FabricCallbacks.DEATH.register(BattleworkBgmController::onDeath);
        FabricCallbacks.DEATH.register(BattleworkDeathController::onLivingDeath);
        FabricCallbacks.SERVER_TICK.register(MobAfterActionController::onServerTick);
        FabricCallbacks.SERVER_TICK.register(BattleworkBgmController::onServerTick);
        FabricCallbacks.SERVER_TICK.register(BattleworkDeathController::onServerTick);
        FabricCallbacks.KNOCKBACK.register(MobHitReactionController::onLivingKnockBack);
        FabricCallbacks.ENTITY_JOIN.register(NpcCombatData::onJoin);
        FabricCallbacks.ENTITY_JOIN.register(BattleworkOwnedSkillRuntime::onEntityJoin);
        FabricCallbacks.ENTITY_LEAVE.register(BattleworkBgmController::onLeave);
        FabricCallbacks.ENTITY_LEAVE.register(IronSpellProjectileDeflectBridge::onPlayerLeave);
        FabricCallbacks.SERVER_STOPPED.register(NpcCombatData::onStopped);
        FabricCallbacks.SERVER_STOPPED.register(ParticlePlayback::onStopped);
        FabricCallbacks.SERVER_STOPPED.register(BattleworkBgmController::onServerStopped);
        FabricCallbacks.SERVER_STOPPED.register(IronSpellProjectileDeflectBridge::onServerStopped);
        // The deflect bridge runs first and may cancel the impact. The next listener checks the
        // flag, so the battlework runtime never sees an impact the bridge has already canceled.
        FabricCallbacks.PROJECTILE_IMPACT.register(IronSpellProjectileDeflectBridge::onProjectileImpact);
        FabricCallbacks.PROJECTILE_IMPACT.register(e -> { if (!e.isCanceled()) BattleworkRuntimeController.onProjectileImpact(e); });
        FabricCallbacks.INCOMING_DAMAGE.register(IronSpellProjectileDeflectBridge::onLivingAttack);
        // The server is stored before onServerAboutToStart runs, so sendToAllPlayers works during
        // startup. The bridge is called directly here; the SERVER_STARTING signal is not fired.
        ServerLifecycleEvents.SERVER_STARTING.register(s -> { FabricPackets.server = s; CnpcIronsSpellBridgeMod.onServerAboutToStart(new FabricEvents.ServerAboutToStartEvent(s)); });
        // The stop listeners fire while FabricPackets still holds the server. Only afterwards is
        // it cleared, and from then on sendToAllPlayers does nothing.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> { FabricCallbacks.SERVER_STOPPED.fire(new FabricEvents.ServerStoppedEvent(s)); FabricPackets.server = null; });
        ServerTickEvents.END_SERVER_TICK.register(s -> FabricCallbacks.SERVER_TICK.fire(new FabricEvents.ServerTickEvent.Post(s)));
        // Fabric calls this once per server level per tick. It goes straight to ParticlePlayback
        // and bypasses the signals.
        ServerTickEvents.END_LEVEL_TICK.register(w -> ParticlePlayback.onLevelTick(new FabricEvents.LevelTickEvent.Post(w)));
        // ENTITY_LOAD covers both newly spawned entities and entities restored from loaded chunks,
        // so join listeners can see the same entity more than once.
        ServerEntityEvents.ENTITY_LOAD.register((e, w) -> FabricCallbacks.ENTITY_JOIN.fire(new FabricEvents.EntityJoinLevelEvent(e, w)));
        ServerEntityEvents.ENTITY_UNLOAD.register((e, w) -> FabricCallbacks.ENTITY_LEAVE.fire(new FabricEvents.EntityLeaveLevelEvent(e, w)));
        // AFTER_DEATH runs after the death has happened. Canceling the LivingDeathEvent has no
        // effect because its flag is never read.
        ServerLivingEntityEvents.AFTER_DEATH.register((e, s) -> FabricCallbacks.DEATH.fire(new FabricEvents.LivingDeathEvent(e, s)));
        // Fabric lets damage through only when this returns true, so a listener that cancels the
        // event blocks the hit. The amount a is not passed on; listeners see only the entity and
        // the source.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((e, s, a) -> { var event = new FabricEvents.LivingIncomingDamageEvent(e, s); FabricCallbacks.INCOMING_DAMAGE.fire(event); return !event.isCanceled(); });
        ServerPlayConnectionEvents.JOIN.register((h, s, server) -> CnpcIronsNetwork.onPlayerLoggedIn(new FabricEvents.PlayerEvent.PlayerLoggedInEvent(h.player)));
        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) -> ParticleCommands.register(new FabricEvents.RegisterCommandsEvent(dispatcher)));
        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) -> BattleworkMobCommands.register(dispatcher));
        // The bridge is called directly instead of through the ATTACK signal. On the client this
        // returns PASS before any event is built.
        AttackEntityCallback.EVENT.register((p, w, h, e, hit) -> {
            if (w.isClientSide()) return InteractionResult.PASS;
            var event = new FabricEvents.AttackEntityEvent(p, e);
            IronSpellProjectileDeflectBridge.onAttackEntity(event);
            // A canceled event returns SUCCESS, which ends Fabric's processing of the attack on
            // the server. Otherwise PASS lets the normal attack go ahead.
            return event.isCanceled() ? InteractionResult.SUCCESS : InteractionResult.PASS;
        });
    }
}
