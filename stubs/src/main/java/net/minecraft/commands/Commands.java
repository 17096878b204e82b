/*
 * Stand-in for Minecraft's Commands: the server's command dispatcher with a few vanilla commands
 * (/give, /summon [pos] [nbt], /gamemode, /attribute ... base get). Building it fires Fabric's
 * CommandRegistrationCallback, as the game does; commands run with their errors sent back to the
 * source as failures.
 */
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Builds the dispatcher and runs typed commands against it. None of these commands asks for a
 * permission level, so any source can run them, while Minecraft's vanilla commands ask for one.
 */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(CommandSelection selection, CommandBuildContext context) {
        registerVanilla();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, context, selection);
    }

    /** The vanilla commands the stand-in has: /give, /summon, /gamemode survival|creative and /attribute TARGET ID base get. */
    private void registerVanilla() {
        // A target is one word up to the next space: @s, @p, @a or a player name.
        ArgumentType<String> targets = reader -> {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            return reader.getString().substring(start, reader.getCursor());
        };
        dispatcher.register(literal("give").then(argument("targets", targets)
                .then(argument("item", IdentifierArgument.id())
                        .executes(c -> give(c.getSource(), StringArgumentType.getString(c, "targets"), IdentifierArgument.getId(c, "item"), 1))
                        .then(argument("count", IntegerArgumentType.integer(1, 6400))
                                .executes(c -> give(c.getSource(), StringArgumentType.getString(c, "targets"), IdentifierArgument.getId(c, "item"),
                                        IntegerArgumentType.getInteger(c, "count")))))));
        dispatcher.register(literal("summon").then(argument("entity", IdentifierArgument.id())
                .executes(c -> summon(c.getSource(), IdentifierArgument.getId(c, "entity"), c.getSource().getPosition(), null))
                .then(argument("pos", Vec3Argument.vec3(true))
                        .executes(c -> summon(c.getSource(), IdentifierArgument.getId(c, "entity"), Vec3Argument.getVec3(c, "pos"), null))
                        .then(argument("nbt", StringArgumentType.greedyString())
                                .executes(c -> summon(c.getSource(), IdentifierArgument.getId(c, "entity"), Vec3Argument.getVec3(c, "pos"),
                                        StringArgumentType.getString(c, "nbt")))))));
        dispatcher.register(literal("gamemode")
                .then(literal("survival").executes(c -> gameMode(c.getSource(), false)))
                .then(literal("creative").executes(c -> gameMode(c.getSource(), true))));
        dispatcher.register(literal("attribute").then(argument("target", targets).then(argument("attribute", IdentifierArgument.id())
                .then(literal("base").then(literal("get").executes(c -> baseValue(c.getSource(), StringArgumentType.getString(c, "target"),
                        IdentifierArgument.getId(c, "attribute"))))))));
    }

    /** The target is @s or an entity id (the stand-in has no entity selectors). */
    private static int baseValue(CommandSourceStack source, String target, Identifier id) throws CommandSyntaxException {
        Entity entity = target.equals("@s") ? source.getEntity() : target.matches("\\d+") ? source.getLevel().getEntity(Integer.parseInt(target)) : null;
        if (entity == null) throw new SimpleCommandExceptionType(new LiteralMessage("No entity was found")).create();
        Attribute attribute = BuiltInRegistries.ATTRIBUTE.getValue(id);
        AttributeInstance instance = attribute == null || !(entity instanceof LivingEntity living) ? null
                : living.getAttribute(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute));
        if (instance == null) throw new SimpleCommandExceptionType(new LiteralMessage("Entity " + entity.getName().getString() + " has no attribute " + id)).create();
        source.sendSuccess(() -> Component.literal("Base value of attribute " + id + " for entity " + entity.getName().getString() + " is " + instance.getBaseValue()), false);
        return (int) instance.getBaseValue();
    }

    private static int give(CommandSourceStack source, String targets, Identifier id, int count) throws CommandSyntaxException {
        Item item = BuiltInRegistries.ITEM.getValue(id);
        if (item == null || item == Items.AIR) throw new SimpleCommandExceptionType(new LiteralMessage("Unknown item '" + id + "'")).create();
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : source.getServer().getPlayers()) {
            boolean self = player == source.getEntity();
            // @s and @p both mean only the player running the command, so a source that is not a
            // player matches nobody; Minecraft's @p picks the nearest player instead.
            if (targets.equals("@a") || (targets.equals("@s") || targets.equals("@p")) && self || player.getScoreboardName().equals(targets)) players.add(player);
        }
        if (players.isEmpty()) throw new SimpleCommandExceptionType(new LiteralMessage("No player was found")).create();
        for (ServerPlayer player : players) player.getInventory().add(new ItemStack(item, count));
        source.sendSuccess(() -> Component.literal("Gave " + count + " [" + item.getName().getString() + "] to "
                + (players.size() == 1 ? players.get(0).getName().getString() : players.size() + " players")), true);
        return players.size();
    }

    /** nbt (SNBT, optional) is merged over the new entity's saved data, e.g. {MotionZ:-0.5d}. */
    private static int summon(CommandSourceStack source, Identifier id, Vec3 pos, String nbt) throws CommandSyntaxException {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
        Entity entity = type == null ? null : type.create(source.getLevel(), EntitySpawnReason.COMMAND);
        if (entity == null) throw new SimpleCommandExceptionType(new LiteralMessage("Unable to summon entity")).create();
        entity.snapTo(pos.x, pos.y, pos.z, entity.getYRot(), entity.getXRot());
        if (nbt != null) {
            TagValueOutput saved = TagValueOutput.createWithoutContext();
            entity.saveWithoutId(saved);
            try {
                entity.load(TagValueInput.create(saved.buildResult().merge(TagParser.parseCompoundFully(nbt))));
            } catch (IllegalArgumentException e) {
                throw new SimpleCommandExceptionType(new LiteralMessage("Invalid NBT: " + e.getMessage())).create();
            }
        }
        if (!source.getLevel().addFreshEntity(entity)) throw new SimpleCommandExceptionType(new LiteralMessage("Unable to summon entity")).create();
        source.sendSuccess(() -> Component.literal("Summoned new " + entity.getName().getString()), true);
        return 1;
    }

    private static int gameMode(CommandSourceStack source, boolean creative) {
        // A source that is not a player gets 0 and no message here, where Minecraft's /gamemode
        // fails with an error. Only the ability flags change, while Minecraft sets the player's
        // game mode.
        if (!(source.getEntity() instanceof Player player)) return 0;
        player.getAbilities().instabuild = creative;
        player.getAbilities().mayfly = creative;
        player.getAbilities().invulnerable = creative;
        source.sendSuccess(() -> Component.literal("Set own game mode to " + (creative ? "Creative" : "Survival") + " Mode"), true);
        return 1;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a command typed with or without its leading slash. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String text = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(text, source), text);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }

    public enum CommandSelection {
        INTEGRATED
    }
}
