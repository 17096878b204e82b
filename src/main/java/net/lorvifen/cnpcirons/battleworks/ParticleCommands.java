/*
 * Registers /drm particle play when the server builds its command tree; it plays a stored particle
 * JSON at the caller's position or at a given one. The file argument is a quoted string because
 * particle paths hold slashes. Every layer's particle is resolved before playback starts, so a bad
 * file fails in chat instead of playing part of an effect.
 */
package net.lorvifen.cnpcirons.battleworks;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;

import net.lorvifen.cnpcirons.fabric.FabricEvents;
import net.lorvifen.cnpcirons.foundation.compat.DrmMinecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public final class ParticleCommands {
    private ParticleCommands() {
    }

    public static void register(FabricEvents.RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Vec3Argument.vec3(false) keeps "10 64 10" exactly as typed instead of centring it.
        RequiredArgumentBuilder<CommandSourceStack, String> file = Commands
                .argument("file", StringArgumentType.string())
                .executes(context -> play(context, context.getSource().getPosition()))
                .then(Commands.argument("position", Vec3Argument.vec3(false))
                        .executes(context -> play(context,
                                Vec3Argument.getVec3(context, "position"))));
        dispatcher.register(Commands.literal("drm")
                .then(Commands.literal("particle")
                        .then(Commands.literal("play")
                                .requires(source -> DrmMinecraft.permission(source, 2))
                                .then(file))));
    }

    /**
     * Returns 1 once the effect is playing and 0 on failure; every failure becomes a chat message.
     * The effect faces the source's y rotation.
     */
    private static int play(CommandContext<CommandSourceStack> context, Vec3 position) {
        CommandSourceStack source = context.getSource();
        try {
            String reference = ParticleFiles.reference(StringArgumentType.getString(context, "file"));
            ParticleDocument document = ParticleFiles.load(reference);
            for (BattleworkParticleEffect.Layer layer : document.effect.layers) {
                ParticleTypes.resolve(layer.emission);
            }
            if (!ParticlePlayback.play(source.getLevel(), document.effect, position, source.getRotation().y)) {
                throw new IllegalStateException("Too many particle effects are playing here.");
            }
            source.sendSuccess(() -> Component.literal("Playing particle JSON " + reference + "."), true);
            return 1;
        } catch (IOException | RuntimeException failed) {
            source.sendFailure(Component.literal(failed.getMessage() == null
                    ? "BattleWorks particle playback failed." : failed.getMessage()));
            return 0;
        }
    }
}
