/*
 * Stand-in for Minecraft's CommandSourceStack: who runs a command, and where: the feedback target,
 * position, rotation, level, permission level, entity, and whether feedback is suppressed. The
 * with* methods return changed copies.
 */
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Each with* method always builds a new stack here, while Minecraft's gives back the same stack
 * when the value does not change.
 */
public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final PermissionSet permissions;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level,
            PermissionSet permissions, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissions = permissions;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public CommandSourceStack withEntity(Entity entity) {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissions, server, entity, silent);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(source, position, rotation, level, permissions, server, entity, silent);
    }

    public CommandSourceStack withRotation(Vec2 rotation) {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissions, server, entity, silent);
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissions, server, entity, silent);
    }

    public CommandSourceStack withPermission(PermissionSet permissions) {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissions, server, entity, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissions, server, entity, true);
    }

    public Vec3 getPosition() { return worldPosition; }
    public Vec2 getRotation() { return rotation; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return server; }
    public Entity getEntity() { return entity; }
    public PermissionSet permissions() { return permissions; }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    /**
     * broadcastToAdmins is ignored here, so feedback only ever goes to the source; Minecraft's
     * also sends it to operators when this is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (!silent) source.sendSystemMessage(message.copy().withStyle(ChatFormatting.RED));
    }
}
