/* Stand-in for Minecraft's ClientPacketListener: the client end of the connection to the integrated server. */
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.util.RandomSource;
import net.minecraft.resources.Identifier;

public class ClientPacketListener {
    private final BiConsumer<Identifier, byte[]> toServer;
    private final Consumer<Packet<?>> packetsToServer;
    private CommandDispatcher<CommandSourceStack> commands;
    private Supplier<CommandSourceStack> suggestionsProvider = () -> null;

    public ClientPacketListener(BiConsumer<Identifier, byte[]> toServer, Consumer<Packet<?>> packetsToServer) {
        this.toServer = toServer;
        this.packetsToServer = packetsToServer;
    }

    /** Sends a game packet to the server, which handles it on its connection. */
    public void send(Packet<?> packet) {
        packetsToServer.accept(packet);
    }

    public void sendPayload(Identifier id, byte[] data) {
        toServer.accept(id, data);
    }

    /**
     * The commands the server offers the player. The client of the integrated server reads the
     * server's own command tree and suggests with the player's own command source, so its
     * completions are the ones the server would answer.
     */
    public void setCommands(CommandDispatcher<CommandSourceStack> commands, Supplier<CommandSourceStack> suggestionsProvider) {
        this.commands = commands;
        this.suggestionsProvider = suggestionsProvider;
    }

    public CommandDispatcher<CommandSourceStack> getCommands() {
        return commands;
    }

    public CommandSourceStack getSuggestionsProvider() {
        return suggestionsProvider.get();
    }

    /**
     * Particles the server sent: with a count of 0 one particle moving by the spread times the
     * speed, otherwise count particles scattered by the spread with random speeds.
     */
    public void handleParticleEvent(ClientboundLevelParticlesPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        if (packet.count() == 0) {
            double speed = packet.maxSpeed();
            level.addParticle(packet.particle(), packet.x(), packet.y(), packet.z(), speed * packet.xDist(), speed * packet.yDist(), speed * packet.zDist());
            return;
        }
        RandomSource random = level.getRandom();
        for (int i = 0; i < packet.count(); i++) {
            level.addParticle(packet.particle(), packet.x() + random.nextGaussian() * packet.xDist(),
                    packet.y() + random.nextGaussian() * packet.yDist(), packet.z() + random.nextGaussian() * packet.zDist(),
                    random.nextGaussian() * packet.maxSpeed(), random.nextGaussian() * packet.maxSpeed(), random.nextGaussian() * packet.maxSpeed());
        }
    }
}
