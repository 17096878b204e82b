/*
 * Registers the /dbw mob summon command, which spawns a mob preset through BattleworkMobService
 * and reports the outcome in chat. The mob appears at the caller's position or at a given one. The
 * preset argument suggests ids from BattleworkMobService.presetIds, and both the short and the
 * positioned form end in summon.
 */
package net.lorvifen.cnpcirons.battleworks.mob;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;

import net.lorvifen.cnpcirons.foundation.compat.DrmMinecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public final class BattleworkMobCommands {
    private BattleworkMobCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Vec3Argument.vec3(false) turns off block centring, so "10 64 10" is used exactly as
        // typed.
        RequiredArgumentBuilder<CommandSourceStack, Identifier> preset = Commands
                .argument("preset", IdentifierArgument.id())
                .suggests((context, builder) -> SharedSuggestionProvider
                        .suggest(BattleworkMobService.presetIds(), builder))
                .executes(context -> summon(context,
                        context.getSource().getPosition()))
                .then(Commands.argument("position", Vec3Argument.vec3(false))
                        .executes(context -> summon(context,
                                Vec3Argument.getVec3(context, "position"))));
        dispatcher.register(Commands.literal("dbw")
                .then(Commands.literal("mob")
                        .then(Commands.literal("summon")
                                .requires(source -> DrmMinecraft.permission(source, 2))
                                .then(preset))));
    }

    /**
     * Returns 1 on success and 0 on failure. Both IOException and unchecked exceptions become a
     * chat failure, with a fixed text when the exception has no message, so a bad preset id or
     * asset error does not escape to the dispatcher. The mob faces the source's y rotation.
     */
    private static int summon(
            CommandContext<CommandSourceStack> context, Vec3 position) {
        CommandSourceStack source = context.getSource();
        try {
            String id = IdentifierArgument.getId(context, "preset").toString();
            var mob = BattleworkMobService.spawn(source.getLevel(), id, position,
                    source.getRotation().y);
            source.sendSuccess(() -> Component.translatable(
                    "commands.summon.success", mob.getDisplayName()), true);
            return 1;
        } catch (IOException | RuntimeException failed) {
            source.sendFailure(Component.literal(failed.getMessage() == null
                    ? "BattleWorks mob spawn failed." : failed.getMessage()));
            return 0;
        }
    }
}
