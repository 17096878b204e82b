/*
 * Runs real-server regression tests in the empty port_empty structure, each spawning a CustomNPC
 * through npc() and driving the mod's runtime directly: the combat document store, the damage
 * event bus, the particle command, spell casting, entity actions, hitboxes and the NPC AI rebuild.
 * Every test checks its results with GameTestHelper assertions and calls succeed, sometimes after
 * a tick delay. State is shared only through global stores, the event bus and the server. The two
 * Iron's Spellbooks spell tests pass at once when that mod is not loaded.
 */
package net.lorvifen.cnpcirons.gametest;

import com.mojang.brigadier.ParseResults;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.lorvifen.cnpcirons.MagicProviderRegistry;
import net.lorvifen.cnpcirons.MobActionContext;
import net.lorvifen.cnpcirons.MobActionRegistry;
import net.lorvifen.cnpcirons.MobHitboxExecutor;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.NpcMoveControlAccess;
import net.lorvifen.cnpcirons.NpcSpellCastController;
import net.lorvifen.cnpcirons.NpcSpellCaster;
import net.lorvifen.cnpcirons.NpcSpellConfig;
import net.lorvifen.cnpcirons.ResolvedNpcDamageEvent;
import net.lorvifen.cnpcirons.battleworks.BattleworkCombatGoal;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkNativeGoalPolicy;
import net.lorvifen.cnpcirons.battleworks.BattleworkOwnedSkillRuntime;
import net.lorvifen.cnpcirons.battleworks.BattleworkRuntimeController;
import net.lorvifen.cnpcirons.battleworks.BattleworkSkillActions;
import net.lorvifen.cnpcirons.battleworks.BattleworkStore;
import net.lorvifen.cnpcirons.battleworks.ParticleDocument;
import net.lorvifen.cnpcirons.battleworks.ParticleFiles;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import noppes.npcs.CustomEntities;
import noppes.npcs.ai.EntityAIAttackTarget;
import noppes.npcs.entity.EntityCustomNpc;
import noppes.npcs.entity.EntityNPCInterface;

/** Real-server port regressions. Optional provider cases no-op when their provider is absent. */
@PrefixGameTestTemplate(false)
@GameTestHolder("lorvifen_battleworks")
public final class BattleworksPortGameTests {
    private BattleworksPortGameTests() {}

    /**
     * Spawns at relative (3,2,3), which helper.spawn turns into a world position inside the test
     * structure. Turning off gravity keeps the NPC where it was placed, so distances to targets
     * spawned later stay fixed.
     */
    private static EntityCustomNpc npc(GameTestHelper helper) {
        EntityCustomNpc npc = helper.spawn(CustomEntities.entityCustomNpc, new BlockPos(3, 2, 3));
        npc.setNoGravity(true);
        return npc;
    }

    /**
     * Starts from the default document and gives it a random id, a UUID with its hyphens removed.
     * Saved documents from different tests or runs therefore do not share an id. It is marked
     * enabled so the runtime treats it as active.
     */
    private static BattleworkDocument document() {
        BattleworkDocument document = BattleworkDocument.defaults();
        document.id = "port_test_" + UUID.randomUUID().toString().replace("-", "");
        document.enabled = true;
        return document;
    }

    @GameTest(template = "port_empty", timeoutTicks = 80)
    public static void customNpcClonePreservesBattleworkReference(GameTestHelper helper) {
        EntityCustomNpc original = npc(helper);
        BattleworkDocument document = document();
        BattleworkStore.save(original, document);
        String reference = BattleworkStore.reference(original);
        // Serializes the NPC the same way a clone or reload would; the assertion below needs the
        // LorvifenBattleworks key written into this tag.
        CompoundTag saved = original.saveWithoutId(new CompoundTag());
        helper.assertTrue(saved.contains("LorvifenBattleworks"), "CustomNPCs save mixin did not write clone data");
        // Dropping ForgeData removes the persistent-data copy, so the restored NPC can only get
        // its reference back from the LorvifenBattleworks tag.
        saved.remove("ForgeData");
        EntityCustomNpc restored =
                (EntityCustomNpc) CustomEntities.entityCustomNpc.create(helper.getLevel());
        helper.assertTrue(restored != null, "CustomNPC factory failed");
        restored.load(saved);
        // Clearing the cache means the reference and document checks below cannot be answered by
        // an entry cached for the original NPC.
        BattleworkStore.clearCache();
        helper.assertTrue(reference.equals(BattleworkStore.reference(restored)),
                "Clone load lost its combat JSON reference");
        helper.assertTrue(document.id.equals(BattleworkStore.load(restored).id),
                "Clone resolved the wrong combat document");
        // The clone must carry only the reference; a full document under this persistent-data key
        // would mean the JSON was copied inline.
        helper.assertTrue(!restored.getPersistentData().contains("drm.battleworks.document"),
                "Clone embedded combat JSON instead of its reference");
        helper.succeed();
    }

    @GameTest(template = "port_empty", timeoutTicks = 80)
    public static void reactionsObserveDamageAfterAbsorptionBeforeHealth(GameTestHelper helper) {
        EntityCustomNpc actor = npc(helper);
        // setAbsorptionAmount clamps to the max-absorption attribute, so the cap is raised to 20
        // first; otherwise the 10 below would be cut down.
        actor.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(20.0D);
        actor.setAbsorptionAmount(10.0F);
        float health = actor.getHealth();
        ArrayList<float[]> observed = new ArrayList<>();
        // Records, for this actor only, the damage reported by the event along with the health and
        // absorption at the moment it fires. This shows whether the event comes after absorption
        // but before health changes.
        Consumer<ResolvedNpcDamageEvent> listener = event -> {
            if (event.getEntity() == actor) {
                observed.add(new float[]{event.getNewDamage(), actor.getHealth(), actor.getAbsorptionAmount()});
            }
        };
        NeoForge.EVENT_BUS.addListener(ResolvedNpcDamageEvent.class, listener);
        try {
            // 8 damage against 10 absorption is fully soaked (10 → 2), so health must not change
            // and no event may be recorded.
            actor.hurt(actor.damageSources().generic(), 8.0F);
            helper.assertTrue(observed.isEmpty() && actor.getHealth() == health,
                    "Fully absorbed damage must not trigger combat damage reactions");

            // Resetting the invulnerability window lets the second hit be processed instead of
            // ignored as a repeat within the hurt cooldown.
            actor.invulnerableTime = 0;
            actor.setAbsorptionAmount(3.0F);
            // With 3 absorption, 8 damage splits into 3 absorbed and 5 passed on, so the event
            // should report 5, the old health and 0 absorption.
            actor.hurt(actor.damageSources().generic(), 8.0F);
            helper.assertTrue(observed.size() == 1, "Resolved damage notification missing or duplicated");
            float[] event = observed.getFirst();
            helper.assertTrue(event[0] == 5.0F && event[1] == health && event[2] == 0.0F,
                    "Reactions did not observe the final damage with old health and consumed absorption");
            helper.assertTrue(actor.getHealth() == health - 5.0F, "Observed damage differs from actual health loss");
        } finally {
            // Unregistering in finally stops the listener from staying on the global bus when an
            // assertion above throws.
            NeoForge.EVENT_BUS.unregister(listener);
        }
        helper.succeed();
    }

    @GameTest(template = "port_empty", timeoutTicks = 80)
    public static void guardCancelsResolvedDamageBeforeHealth(GameTestHelper helper) {
        EntityCustomNpc actor = npc(helper);
        // With AI off the NPC does not turn or move, so only the guard pattern can react to the
        // hits.
        actor.setNoAi(true);
        BattleworkDocument doc = document();
        // Clearing the default patterns and phases leaves the guard as the only pattern that can
        // respond.
        doc.patterns.clear();
        doc.phases.clear();
        BattleworkDocument.Pattern guard = new BattleworkDocument.Pattern();
        guard.id = "guard_test";
        guard.targetRequired = false;
        guard.action.ticks = 20;
        guard.trigger.type = "guard";
        guard.trigger.cancelDamage = true;
        guard.trigger.minimumDamage = 1.0D;
        // A 360-degree front angle accepts damage from any direction, and 100 percent chance makes
        // the trigger certain; 5 damage is above the 1.0 minimum.
        guard.trigger.frontAngleDegrees = 360.0D;
        guard.trigger.chancePercent = 100.0D;
        doc.patterns.add(guard);
        // Values are clamped before validation; validate is called again only to build the failure
        // message.
        doc.clamp();
        helper.assertTrue(!doc.validate().hasErrors(), "Guard fixture invalid: " + doc.validate().issues());
        BattleworkStore.save(actor, doc);

        float health = actor.getHealth();
        actor.hurt(actor.damageSources().generic(), 5.0F);
        helper.assertTrue(actor.getHealth() == health,
                "Guard cancellation did not reach the actual health calculation");
        actor.invulnerableTime = 0;
        // The second 5-damage hit is expected to land in full, so the guard must not fire again
        // right after it fired on the first hit.
        actor.hurt(actor.damageSources().generic(), 5.0F);
        helper.assertTrue(actor.getHealth() == health - 5.0F,
                "Guard cooldown failed to release subsequent damage");
        helper.succeed();
    }

    @GameTest(template = "port_empty", timeoutTicks = 80)
    public static void particleCommandResolvesAndSchedulesSavedJson(GameTestHelper helper) throws Exception {
        ParticleDocument doc = ParticleDocument.example();
        // A random file name under port_test keeps runs from overwriting or reading each other's
        // particle files.
        String path = "port_test/particle_" + UUID.randomUUID().toString().replace("-", "");
        ParticleFiles.save(path, doc);
        ParticleDocument loaded = ParticleFiles.load(path);
        helper.assertTrue(loaded.effect.layers.size() == doc.effect.layers.size(),
                "Particle file lost its layers");

        MinecraftServer server = helper.getLevel().getServer();
        // The command source sits at the centre of the NPC's block with permission level 4, so the
        // ~ ~ ~ coordinates resolve there and the command is allowed to run.
        CommandSourceStack source = server.createCommandSourceStack()
                .withLevel(helper.getLevel())
                .withPosition(Vec3.atCenterOf(helper.absolutePos(new BlockPos(3, 2, 3))))
                .withPermission(4);
        ParseResults<CommandSourceStack> parsed = server.getCommands().getDispatcher()
                .parse("drm particle play \"" + path + "\" ~ ~ ~", source);
        // No parse exceptions and nothing left to read means the whole input matched the command
        // tree, not just a prefix of it.
        helper.assertTrue(parsed.getExceptions().isEmpty() && !parsed.getReader().canRead(),
                "Particle command did not parse");
        int result = server.getCommands().getDispatcher().execute(parsed);
        helper.assertTrue(result > 0, "Particle command failed to schedule saved JSON");
        // Waiting five ticks before passing lets the scheduled effect run on the server first.
        helper.runAfterDelay(5L, helper::succeed);
    }

    @GameTest(template = "port_empty", timeoutTicks = 80)
    public static void optionalScriptMulticastSpawnsAndCancelsOwnedEffects(GameTestHelper helper) {
        if (!ModList.get().isLoaded("irons_spellbooks")) {
            helper.succeed();
            return;
        }
        EntityCustomNpc actor = npc(helper);
        actor.setNoAi(true);
        BattleworkDocument.Action action = new BattleworkDocument.Action();
        action.type = "lorvifen_battleworks:skill";
        action.params.put("skillId", "irons_spellbooks:firebolt");
        action.params.put("castPolicy", "script");
        // Radial mode with a count of 3 asks for three casts spread around the NPC, driven by
        // script policy instead of the spell's own cast flow.
        action.params.put("castMode", "radial");
        action.params.put("count", 3);
        action.params.put("level", 1);
        float yaw = actor.getYRot();
        float pitch = actor.getXRot();
        // The call passes no target, so the multicast must work without one. Facing is recorded
        // beforehand because scripted casting may rotate the NPC to aim each projectile.
        var result = BattleworkSkillActions.use(actor, null, action, 1);
        helper.assertTrue(result.success(), "Script multicast failed: " + result);
        helper.assertTrue(actor.getYRot() == yaw && actor.getXRot() == pitch,
                "Script cast did not restore facing");
        // cancel returns how many owned effects it removed, so exactly 3 proves that every radial
        // cast was tracked and none extra.
        helper.assertTrue(BattleworkOwnedSkillRuntime.cancel(actor) == 3,
                "Script multicast did not own exactly three cancellable projectiles");
        helper.succeed();
    }

    @GameTest(template = "port_empty", timeoutTicks = 80)
    public static void optionalIronSpellProviderCompletesRealCast(GameTestHelper helper) {
        boolean loaded = ModList.get().isLoaded("irons_spellbooks");
        // Provider availability is checked against the mod list even when the mod is absent, so
        // the registry must report false in that case.
        helper.assertTrue(MagicProviderRegistry.isAvailable("irons_spellbooks") == loaded,
                "Optional spell provider does not match the loaded mods");
        if (!loaded) {
            helper.succeed();
            return;
        }
        OptionalIronCheck.cast(helper);
    }

    /**
     * Holds the real-cast path, which runs only after the mod-loaded check above has passed.
     */
    private static final class OptionalIronCheck {
        private static void cast(GameTestHelper helper) {
            EntityCustomNpc actor = npc(helper);
            actor.setNoAi(true);
            // The pig stands three blocks from the NPC along x, and AI and gravity are off so it
            // stays in line as a stable target.
            Pig target = helper.spawn(EntityType.PIG, new BlockPos(6, 2, 3));
            target.setNoAi(true);
            target.setNoGravity(true);
            NpcSpellConfig config = new NpcSpellConfig();
            config.enabled = true;
            // Zero windup and no casting animation let the cast start at once, so it can complete
            // inside the 25-tick wait.
            config.windupTicks = 0;
            config.showCastingAnimation = false;
            AtomicReference<NpcSpellCaster.CastReport> completion = new AtomicReference<>();
            // The completion report arrives later through the callback, so it is kept in an
            // AtomicReference and read in the delayed check.
            var report = NpcSpellCastController.requestCast(actor, target, config, true, completion::set);
            helper.assertTrue(report.success, "Real Iron's spell failed to start: " + report.code + " " + report.message);
            helper.runAfterDelay(25L, () -> {
                var result = completion.get();
                helper.assertTrue(result != null && result.success,
                        "Real Iron's spell failed to complete: "
                                + (result == null ? "missing callback" : result.message));
                helper.assertTrue(!NpcSpellCastController.isCasting(actor), "Spell session did not finish");
                helper.succeed();
            });
        }
    }

    @GameTest(template = "port_empty", timeoutTicks = 80)
    public static void missingRegistryEntityDoesNotSpawnDefaultPig(GameTestHelper helper) {
        EntityCustomNpc actor = npc(helper);
        // The context has only the actor; target and other fields are null and the tick is 0,
        // which the spawn action must tolerate.
        MobActionContext context = new MobActionContext(actor, null, null, null, 0);
        MobProfileDocument.MobAction action = new MobProfileDocument.MobAction();
        action.type = "drm:spawn_registered_entity";
        action.params.put("entityId", "minecraft:pig");
        helper.assertTrue(MobActionRegistry.execute(context, action), "Valid entity action failed");
        // The entity registry is defaulted, so an unknown id looks up as pig; the action must
        // detect the missing key and return false instead of spawning one.
        action.params.put("entityId", "missing_port_test:absent_entity");
        helper.assertTrue(!MobActionRegistry.execute(context, action),
                "Missing entity ID silently resolved to the registry's default pig");
        helper.succeed();
    }

    @GameTest(template = "port_empty", timeoutTicks = 80)
    public static void hitboxAppliesDamageKnockbackAndEffect(GameTestHelper helper) {
        EntityCustomNpc actor = npc(helper);
        // The target is one block from the actor, well inside the 4-block sphere radius.
        Pig target = helper.spawn(EntityType.PIG, new BlockPos(4, 2, 3));
        target.setNoGravity(true);
        target.setNoAi(true);
        MobHitboxExecutor.HitboxSpec spec = new MobHitboxExecutor.HitboxSpec();
        spec.shapeType = "sphere";
        spec.radius = 4.0D;
        spec.damage = 2.0D;
        spec.knockback = 0.5D;
        // With lockedOnly set, the hit should be limited to the target passed in, so the result
        // must be exactly one hit.
        spec.lockedOnly = true;
        spec.effectId = "minecraft:slowness";
        spec.effectDurationTicks = 60;

        float health = target.getHealth();
        int hits = MobHitboxExecutor.executeHitbox(actor, target, spec);
        helper.assertTrue(hits == 1 && target.getHealth() < health, "Hitbox did not damage the selected target");
        helper.assertTrue(target.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "1.21 effect holder was not applied");
        // The pig has no AI or gravity, so any horizontal motion here came from the hitbox
        // knockback.
        helper.assertTrue(target.getDeltaMovement().horizontalDistanceSqr() > 0.0D,
                "Hitbox knockback was lost");
        helper.succeed();
    }

    @GameTest(template = "port_empty", timeoutTicks = 80)
    public static void combatGoalSurvivesCustomNpcAiRebuild(GameTestHelper helper) throws Exception {
        EntityCustomNpc actor = npc(helper);
        // updateTasks is not public, so reflection is used to force the CustomNPC AI rebuild that
        // the combat goal must survive.
        Method update = EntityNPCInterface.class.getDeclaredMethod("updateTasks");
        update.setAccessible(true);
        update.invoke(actor);
        // goalSelector is a protected field on Mob, so it is read through reflection to inspect
        // the installed goals.
        Field field = Mob.class.getDeclaredField("goalSelector");
        field.setAccessible(true);
        GoalSelector goals = (GoalSelector) field.get(actor);
        helper.assertTrue(goals.getAvailableGoals().stream()
                        .filter(g -> g.getGoal() instanceof BattleworkCombatGoal).count() == 1L,
                "CustomNPC AI rebuild did not install exactly one Battleworks goal");
        helper.assertTrue(actor.getMoveControl() instanceof NpcMoveControlAccess,
                "MoveControl reset mixin did not apply");
        // A wanted position five blocks away is set first so that clearing it is observable
        // through hasWanted.
        actor.getMoveControl().setWantedPosition(actor.getX() + 5.0D, actor.getY(), actor.getZ(), 1.0D);
        ((NpcMoveControlAccess) actor.getMoveControl()).lorvifenBattleworks$clearMovement();
        helper.assertTrue(!actor.getMoveControl().hasWanted(),
                "MoveControl still has a stale navigation command");
        Pig target = helper.spawn(EntityType.PIG, new BlockPos(4, 2, 3));
        // Saving a document and giving the NPC a target is what should make the runtime take over
        // its native AI.
        BattleworkStore.save(actor, document());
        actor.setTarget(target);
        helper.assertTrue(BattleworkRuntimeController.ownsNativeAi(actor),
                "Managed NPC failed to acquire combat AI ownership");
        // A fresh native melee goal is checked against the policy; while the runtime owns the NPC
        // it must be suppressed and refuse to start.
        EntityAIAttackTarget melee = new EntityAIAttackTarget(actor);
        helper.assertTrue(BattleworkNativeGoalPolicy.shouldSuppress(melee) && !melee.canUse(),
                "Native melee competes with the active Battleworks runtime");
        // Once the document is removed, the same goal must no longer be suppressed, so unmanaged
        // NPCs keep their normal melee AI.
        BattleworkStore.clear(actor);
        helper.assertTrue(!BattleworkNativeGoalPolicy.shouldSuppress(melee),
                "Unmanaged NPC native AI must remain available");
        helper.succeed();
    }
}
