/*
 * Handles the two battlework summon actions for an NPC: spawning clones or template NPCs around an
 * anchor point, and dismissing them by group. Each summon is recorded in a per-world
 * BattleworkSummonLedger under its owner's UUID, a group and an expiry tick, and also carries its
 * owner and group in its persistent data. execute dispatches actions, count and the per-owner cap
 * read the ledger, and tick must run regularly for each owner to expire summons, drop dead ones
 * and clean up after a dead owner. Dismissing an unloaded summon only marks its ledger entry
 * cancelled; a later tick discards it once it is found loaded.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.NpcCombatData;
import net.lorvifen.cnpcirons.compat.CustomNpcAccess;
import net.lorvifen.cnpcirons.foundation.LorvifenPersistentData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Spawns and tracks owner-scoped summons.
 */
final class BattleworkSummonController {
    /**
     * Cap on ledger-counted summons per owner; summon subtracts the current count from it, so an
     * owner already at or past 64 gets nothing.
     */
    private static final int MAX_PER_OWNER = 64;
    /**
     * Written into every summon's persistent data: the owner's UUID as text, and the group id
     * after clean.
     */
    private static final String OWNER_KEY = "lorvifen_battleworks.summon_owner";
    private static final String GROUP_KEY = "lorvifen_battleworks.summon_group";

    private BattleworkSummonController() {}

    /**
     * Any other type returns false; supports lists the same two type strings and must stay in step
     * with this switch.
     */
    static boolean execute(LivingEntity npc, LivingEntity target,
                           BattleworkDocument.Action action, Map<String, BattleworkSpatialActions.Anchor> anchors) {
        return switch (action.type) {
            case "lorvifen_battleworks:summon_clone" -> summon(npc, target, action, anchors);
            case "lorvifen_battleworks:dismiss_summons" -> dismiss(npc, action);
            default -> false;
        };
    }

    static boolean supports(String type) {
        return "lorvifen_battleworks:summon_clone".equals(type)
                || "lorvifen_battleworks:dismiss_summons".equals(type);
    }

    /**
     * Expires the owner itself, clears summons of a dead owner, and once per second
     * prunes dead summons and discards cancelled or expired ones.
     */
    static void tick(LivingEntity owner) {
        if (owner == null || !(owner.level() instanceof ServerLevel world)) return;
        BattleworkSummonLedger ledger = BattleworkSummonLedger.get(world);
        // Expiry ticks are absolute times on this same server clock, so stored values compare
        // directly with now whatever dimension the owner is in.
        long now = world.getServer().overworld().getGameTime();
        BattleworkSummonLedger.Entry ownerEntry = ledger.find(owner.getUUID());
        // The owner may itself be a recorded summon; an expiresAt of 0 means it never expires, so
        // only a cancelled flag or a reached positive expiry ends it, after which its own summons
        // go first.
        if (ownerEntry != null && (ownerEntry.cancelled()
                || (ownerEntry.expiresAt() > 0L && now >= ownerEntry.expiresAt()))) {
            cancelAll(owner);
            ledger.remove(owner.getUUID());
            owner.discard();
            return;
        }
        // A dead or removed owner drops its own entry and dismisses all its summons, so none
        // outlive it in the ledger.
        if (!owner.isAlive() || owner.isRemoved()) {
            ledger.remove(owner.getUUID());
            cancelAll(owner);
            return;
        }
        // The full scan runs once every 20 ticks, on the tick whose remainder matches the owner's
        // entity id; an owner with id 45 scans when now % 20 is 5, which spreads owners over
        // different ticks.
        if (Math.floorMod(now, 20) != Math.floorMod(owner.getId(), 20)) return;
        for (BattleworkSummonLedger.Entry entry : ledger.owned(owner.getUUID())) {
            Entity entity = find(world, entry.entity());
            // Summons that are not currently loaded are left in the ledger.
            if (entity == null) continue;
            // Summons that died elsewhere are only dropped from the ledger, while live ones that
            // are cancelled or past expiry are discarded as well.
            if (entity.isRemoved() || !entity.isAlive()) {
                ledger.remove(entry.entity());
            } else if (entry.cancelled() || (entry.expiresAt() > 0L && now >= entry.expiresAt())) {
                entity.discard();
                ledger.remove(entry.entity());
            }
        }
    }

    /**
     * A null or blank group is passed to the ledger as an empty string, a value clean never
     * produces since it turns blank input into main.
     */
    static int count(LivingEntity owner, String groupId) {
        if (owner == null || !(owner.level() instanceof ServerLevel world)) return 0;
        return BattleworkSummonLedger.get(world).count(owner.getUUID(),
                groupId == null || groupId.isBlank() ? "" : clean(groupId),
                world.getServer().overworld().getGameTime());
    }

    static void cancelAll(LivingEntity owner) {
        dismissGroup(owner, null);
    }

    /**
     * A null group matches every entry. Loaded summons are discarded and removed; unloaded ones
     * are only flagged cancelled, so tick removes them later. Returns true when any entry matched,
     * even if none was loaded.
     */
    private static boolean dismissGroup(LivingEntity owner, String group) {
        if (owner == null || !(owner.level() instanceof ServerLevel world)) return false;
        BattleworkSummonLedger ledger = BattleworkSummonLedger.get(world);
        boolean matched = false;
        for (BattleworkSummonLedger.Entry entry : ledger.owned(owner.getUUID())) {
            if (group != null && !entry.group().equals(group)) continue;
            matched = true;
            Entity entity = find(world, entry.entity());
            if (entity != null) {
                entity.discard();
                ledger.remove(entry.entity());
            } else ledger.cancel(entry);
        }
        return matched;
    }

    /**
     * Searches every world on the server, since a summon may be in a different dimension from its
     * owner.
     */
    private static Entity find(ServerLevel world, UUID id) {
        for (ServerLevel candidate : world.getServer().getAllLevels()) {
            Entity found = candidate.getEntity(id);
            if (found != null) return found;
        }
        return null;
    }

    private static boolean summon(LivingEntity owner, LivingEntity target,
                                  BattleworkDocument.Action action,
                                  Map<String, BattleworkSpatialActions.Anchor> anchors) {
        if (owner == null || !(owner.level() instanceof ServerLevel world)) return false;
        boolean template = BattleworkSummonSource.template(action);
        String reference = BattleworkSummonSource.reference(action);
        String cloneName = action.text("cloneName", "");
        // Clone tab is held to 1 through 9; legacy clones also need a non-blank cloneName and the
        // clone API, while template summons need neither.
        int tab = Math.max(1, Math.min(9, action.integer("cloneTab", 1)));
        if (!template && (cloneName.isBlank() || !CustomNpcAccess.cloneApiAvailable())) return false;
        int remaining = MAX_PER_OWNER - count(owner, "");
        // Requested count is limited by 32, by the action's count and by the room left under the
        // cap; with 50 summons and count 20, remaining is 14 and 14 are made.
        int requested = Math.max(0, Math.min(Math.min(32, action.integer("count", 1)), remaining));
        if (requested <= 0) return false;
        Vec3 base = BattleworkSpatialActions.origin(owner, target, action, anchors);
        if (base == null) return false;
        String bound = action.text("battleworkFile", "");
        NpcTemplateSummons.Prepared prepared;
        BattleworkDocument document;
        try {
            // Template preparation and the bound file are loaded once before any spawn, so a
            // failing source or a document with validation errors aborts the whole action with
            // false.
            prepared = template ? NpcTemplateSummons.prepare(world, reference) : null;
            document = bound.isBlank() ? null
                    : NpcCombatData.files().load(bound).battlework.copy();
            if (document != null && document.validate().hasErrors()) return false;
        } catch (Exception | LinkageError error) {
            CnpcIronsSpellBridgeMod.log("Battleworks summon source unavailable: "
                    + reference + ": " + error);
            return false;
        }
        String group = clean(action.text("groupId", "main"));
        double radius = clamp(action.decimal("radius", 0.0D), 0.0D, 32.0D);
        // Lifetime is held to 0 through 72000 ticks, and 0 stores an expiry of 0, which tick
        // treats as never expiring.
        long duration = Math.max(0, Math.min(72000, action.integer("lifetimeTicks", 0)));
        long expires = duration <= 0L ? 0L : world.getServer().overworld().getGameTime() + duration;
        BattleworkSummonLedger ledger = BattleworkSummonLedger.get(world);
        int created = 0;
        for (int index = 0; index < requested; index++) {
            // Summons are spread evenly on a circle around the base; four with radius 3 sit at
            // offsets (3,0), (0,3), (-3,0) and (0,-3), while a single summon sits on the base
            // itself.
            double angle = requested <= 1 ? 0.0D : Math.PI * 2.0D * index / requested;
            double distance = requested <= 1 ? 0.0D : radius;
            double x = base.x() + Math.cos(angle) * distance;
            double z = base.z() + Math.sin(angle) * distance;
            LivingEntity summon = null;
            try {
                Entity entity = template ? prepared.create(world)
                        : CustomNpcAccess.spawnClone(world, x, base.y(), z, tab, cloneName);
                if (!(entity instanceof LivingEntity live)) continue;
                summon = live;
                if (template) {
                    // Each template entity gets a fresh random UUID so ledger entries and lookups
                    // tell copies apart, and it faces the owner's yaw with zero pitch.
                    summon.setUUID(UUID.randomUUID());
                    summon.snapTo(x, base.y(), z, owner.getYRot(), 0.0F);
                }
                LorvifenPersistentData.get(summon).putString(OWNER_KEY, owner.getUUID().toString());
                LorvifenPersistentData.get(summon).putString(GROUP_KEY, group);
                applyStats(summon, action);
                if (action.bool("inheritTarget", true) && target != null
                        && summon instanceof Mob mob) mob.setTarget(target);
                if (document != null) {
                    // Every summon binds its own copy of the document, so no two summons share
                    // mutable battlework state.
                    BattleworkStore.bindFile(summon, document.copy(), bound);
                }
                // Only template entities are added to the world here; one the world refuses is
                // discarded and not counted, while legacy clones are recorded without this check.
                if (template && !world.addFreshEntity(summon)) {
                    summon.discard();
                } else {
                    ledger.add(owner.getUUID(), group, summon.getUUID(), expires);
                    created++;
                }
            } catch (Exception | LinkageError error) {
                // A failure discards any entity already created, logs, and moves on to the next
                // index, so one bad spawn does not stop the rest.
                if (summon != null) summon.discard();
                CnpcIronsSpellBridgeMod.log("Battleworks summon failed: source="
                        + (template ? reference : "legacy clone") + ": " + error);
            }
        }
        return created > 0;
    }

    private static void applyStats(LivingEntity entity,
                                   BattleworkDocument.Action action) {
        // Zero or non-finite input leaves the attribute as it is; a positive max health is capped
        // at 2048 and the entity is then healed to that value.
        double health = clamp(action.decimal("maxHealth", 0.0D), 0.0D, 2048.0D);
        if (health > 0.0D && entity.getAttribute(Attributes.MAX_HEALTH) != null) {
            entity.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
            entity.setHealth((float) health);
        }
        double speed = clamp(action.decimal("movementSpeed", 0.0D), 0.0D, 4.0D);
        if (speed > 0.0D && entity.getAttribute(Attributes.MOVEMENT_SPEED) != null) {
            entity.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(speed);
        }
    }

    private static boolean dismiss(LivingEntity owner,
                                   BattleworkDocument.Action action) {
        // With all set every group is dismissed; otherwise only the cleaned groupId, which
        // defaults to main.
        return dismissGroup(owner, action.bool("all", false) ? null : clean(action.text("groupId", "main")));
    }

    private static String clean(String value) {
        // Lowercases and replaces every character outside a-z, 0-9 and _ . : / - with an
        // underscore; " Wave 1! " becomes "wave_1_". Blank results become main, and longer ones
        // are cut to 96 characters.
        String clean = (value == null ? "" : value.trim().toLowerCase(Locale.ROOT))
                .replaceAll("[^a-z0-9_.:/-]", "_");
        return clean.isBlank() ? "main" : clean.substring(0, Math.min(96, clean.length()));
    }

    private static double clamp(double value, double min, double max) {
        // NaN and infinities fall to min before clamping.
        return Math.max(min, Math.min(max, Double.isFinite(value) ? value : min));
    }
}
