/*
 * Turns battlework timeline actions into server-side effects: a sound at the NPC, title and
 * subtitle screens sent to chosen players, or a command run as the NPC or its target.
 * playDefaultMobAttack decides whether a timeline event still needs the mob's built-in attack
 * sound, and execute carries out one action. Title and command text passes through
 * BattleworkFx.expand with a Context built from the NPC, the target and the receiving player. A
 * runtime or linkage failure inside an action is logged with the NPC UUID and action type instead
 * of reaching the caller.
 */
package net.lorvifen.cnpcirons.battleworks;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMob;
import net.lorvifen.cnpcirons.foundation.popup.PopupPresentationContext;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

final class BattleworkFxRuntime {
    private BattleworkFxRuntime() {
    }

    /**
     * Plays the pattern attack sound only for a BattleworkMob whose event holds a hitbox action
     * and no sound action. Actions [hitbox, sound] return at the sound entry without playing
     * anything, while [hitbox, title] plays the default sound once after the loop.
     */
    static void playDefaultMobAttack(LivingEntity npc, BattleworkDocument.TimelineEvent event) {
        if (!(npc instanceof BattleworkMob mob)) {
            return;
        }
        boolean hasHitbox = false;
        for (BattleworkDocument.Action action : event.actions) {
            if ("lorvifen_battleworks:sound".equals(action.type)) {
                // An explicit sound action anywhere in the event overrides the default, even when
                // a hitbox came before it.
                return;
            }
            hasHitbox |= "lorvifen_battleworks:hitbox".equals(action.type)
                    || "lorvifen_battleworks:hitbox_at_position".equals(action.type);
        }
        if (hasHitbox) {
            mob.playPatternAttackSound();
        }
    }

    static void execute(LivingEntity npc, LivingEntity target, BattleworkDocument.Action action) {
        // Sounds, the player list and command dispatch all need a server level, so on a
        // client-side entity the action does nothing.
        if (!(npc.level() instanceof ServerLevel level)) {
            return;
        }
        try {
            BattleworkFx.clamp(action);
            if ("lorvifen_battleworks:sound".equals(action.type)) {
                // An unparsable ID throws so the catch below logs it; a parsed ID missing from the
                // sound registry still plays, as a variable-range event built from that ID.
                Identifier id = Identifier.tryParse(action.text("soundId", ""));
                SoundEvent sound = id == null ? null : BuiltInRegistries.SOUND_EVENT.getValue(id);
                if (id == null) {
                    throw new IllegalArgumentException("Invalid sound ID");
                }
                if (sound == null) {
                    sound = SoundEvent.createVariableRangeEvent(id);
                }
                level.playSound(null, npc.blockPosition(), sound, SoundSource.HOSTILE,
                        (float) action.decimal("volume", 1.0), (float) action.decimal("pitch", 1.0));
            } else if ("lorvifen_battleworks:title".equals(action.type)) {
                // Audience "nearby" selects every player within radius blocks of the NPC, compared
                // squared, so radius 32 admits squared distances up to 1024. Any other value,
                // including the default "target", sends only to the target player.
                for (ServerPlayer player : level.players()) {
                    boolean nearby = "nearby".equals(action.text("audience", "target"));
                    double radius = action.decimal("radius", 32.0);
                    if (nearby ? npc.distanceToSqr(player) <= radius * radius : player == target) {
                        // The Context is built per receiving player, so player placeholders
                        // resolve to that player's name and UUID.
                        BattleworkFx.Context context = context(npc, target, player);
                        // Timing goes out before the two texts; fadeIn, stay and fadeOut default
                        // to 5, 40 and 5 ticks.
                        player.connection.send(new ClientboundSetTitlesAnimationPacket(
                                action.integer("fadeIn", 5), action.integer("stay", 40), action.integer("fadeOut", 5)));
                        player.connection.send(new ClientboundSetSubtitleTextPacket(CnpcIronsText.literal(
                                BattleworkFx.expand(action.text("subtitle", ""), context))));
                        player.connection.send(new ClientboundSetTitleTextPacket(CnpcIronsText.literal(
                                BattleworkFx.expand(action.text("title", ""), context))));
                    }
                }
            } else if ("lorvifen_battleworks:command".equals(action.type)) {
                // A missing target with executor "target" throws, and the catch below logs it
                // instead of running the command as the NPC.
                LivingEntity executor = "target".equals(action.text("executor", "npc")) ? target : npc;
                if (executor == null) {
                    throw new IllegalArgumentException("Command executor target is missing");
                }
                // The player part of the context is filled only when the target is a ServerPlayer;
                // otherwise those fields are empty strings.
                String command = BattleworkFx.expand(action.text("command", ""),
                        context(npc, target, target instanceof ServerPlayer p ? p : null));
                if (!command.isBlank()) {
                    // Keeps the NPC's name and UUID as the current popup presentation context
                    // while the command runs; try-with-resources closes the scope even when
                    // dispatch throws.
                    try (PopupPresentationContext.Scope ignored = PopupPresentationContext.push(
                            npc.getName().getString(), npc.getUUID().toString())) {
                        // The command runs at the executor's position, rotation and level with
                        // owner-level permission, and suppressed output keeps its feedback out of
                        // chat.
                        level.getServer().getCommands().performPrefixedCommand(
                                level.getServer().createCommandSourceStack()
                                        .withEntity(executor).withPosition(executor.position())
                                        .withRotation(executor.getRotationVector()).withLevel(level)
                                        .withPermission(LevelBasedPermissionSet.OWNER).withSuppressedOutput(),
                                command);
                    }
                }
            }
        } catch (RuntimeException | LinkageError error) {
            CnpcIronsSpellBridgeMod.log("Battleworks FX failed: npc=" + npc.getUUID()
                    + " action=" + action.type + " reason=" + error.getMessage());
        }
    }

    /**
     * A missing target or player becomes an empty string rather than null, so expand always
     * receives four strings.
     */
    private static BattleworkFx.Context context(LivingEntity npc, LivingEntity target, ServerPlayer player) {
        return new BattleworkFx.Context(npc.getUUID().toString(), target == null ? "" : target.getUUID().toString(),
                player == null ? "" : player.getName().getString(), player == null ? "" : player.getUUID().toString());
    }
}
