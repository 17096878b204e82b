/*
 * Stand-in for Minecraft's ServerGamePacketListenerImpl: one player's connection. Payloads,
 * packets and chat sent to the player go to the client side's inbox as frames; the handle methods
 * are where the player's actions arrive: using an item, swinging an arm, attacking or using an
 * entity (firing Fabric's AttackEntityCallback and UseEntityCallback first) and typed commands.
 */
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPunchPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    private final MinecraftServer server;
    private Consumer<Frame> clientInbox;
    private final List<Frame> undelivered = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer getServer() { return server; }

    /** Joins this connection to a client; frames sent before that are delivered at once. */
    public void connectClient(Consumer<Frame> inbox) {
        this.clientInbox = inbox;
        undelivered.forEach(inbox);
        undelivered.clear();
    }

    public void sendPayload(Identifier id, byte[] data) {
        deliver(new Frame(id, data, null, false, null));
    }

    public void sendMessage(Component message, boolean actionBar) {
        deliver(new Frame(null, null, message, actionBar, null));
    }

    public void send(Packet<?> packet) {
        deliver(new Frame(null, null, null, false, packet));
    }

    private void deliver(Frame frame) {
        if (clientInbox != null) clientInbox.accept(frame);
        else undelivered.add(frame);
    }

    /** Right click in the air: the item in that hand is used. */
    public void handleUseItem(ServerboundUseItemPacket packet) {
        ItemStack stack = player.getItemInHand(packet.hand());
        if (!stack.isEmpty()) stack.getItem().use(player.level(), player, packet.hand());
    }

    /** Right click on a block: the stand-in's blocks and items have no use on a block. */
    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
    }

    /** Left click that hits nothing: the arm swings. */
    public void handlePunch(ServerboundPunchPacket packet) {
        player.swing(packet.hand());
    }

    /**
     * An attack goes to AttackEntityCallback, then (on PASS) to the player's melee attack; a use
     * goes to UseEntityCallback, then (on PASS) to the held item's use on a living target.
     */
    public void handleInteract(ServerboundInteractPacket packet) {
        ServerLevel level = player.level();
        Entity target = level.getEntity(packet.entityId());
        if (target == null || target == player) return;
        EntityHitResult hit = new EntityHitResult(target);
        if (packet.attack()) {
            InteractionResult result = AttackEntityCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, target, hit);
            if (result == InteractionResult.PASS) player.attack(target);
            player.swing(InteractionHand.MAIN_HAND);
            return;
        }
        InteractionResult result = UseEntityCallback.EVENT.invoker().interact(player, level, packet.hand(), target, hit);
        if (result == InteractionResult.PASS && target instanceof LivingEntity living) {
            ItemStack stack = player.getItemInHand(packet.hand());
            if (!stack.isEmpty()) stack.getItem().interactLivingEntity(stack, player, living, packet.hand());
        }
    }

    /** A typed command runs as the player. */
    public void handleChatCommand(ServerboundChatCommandPacket packet) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), packet.command());
    }

    /** A payload (id and bytes), a chat message, or a game packet. */
    public record Frame(Identifier payloadId, byte[] data, Component message, boolean actionBar, Packet<?> packet) {
    }
}
