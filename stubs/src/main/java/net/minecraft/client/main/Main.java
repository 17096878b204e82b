/*
 * Stand-in for Minecraft's client main class: the game the stand-in launcher (Knot) runs. It loads
 * the mods Fabric Loader finds, calls their `main` entrypoints, starts the integrated server with
 * one player and then plays the input lines a player gives (standard input, or --script FILE):
 *
 *   /<command>          run a chat command as the player
 *   tick [N]            advance N game ticks (default 1)
 *   use [TARGET]        use the held item on an entity, or in the air without a target
 *   attack TARGET       attack an entity
 *   swing               swing the arm at nothing
 *   send ID VALUE...    what the client's connection sends: a payload of type ID whose fields
 *                       are written in order by the typed VALUEs and read by the payload's codec
 *   entities            list the entities with id, type, name, health and position
 *   files [FOLDER]      list the files under the game folder (or a folder in it)
 *   quit                stop the game (also at the end of the input)
 *
 * VALUEs: s:TEXT (string), i:N (int), l:N (long), d:N (double), f:N (float), b:true|false,
 * v:N (var int), u:NAME (the UUID named NAME, or u:random), len:TEXT (UTF-8 byte count of TEXT),
 * gzlen:TEXT (byte count of TEXT gzipped) and gz:TEXT (int byte count, then the gzipped bytes).
 * TEXT may be "quoted" with JSON escapes, or @FILE for a file's contents (relative to the script).
 * TARGET is an entity id or "nearest" (the nearest entity that is not the player). What the
 * server sends the player is printed as it arrives: chat lines, payloads (decoded with their
 * codec) and game packets. Options: --gameDir DIR (default run), --script FILE, --player NAME,
 * --survival (the player is not in creative mode), --mods a,b (the stand-in mods that count as
 * installed; default customnpcs,geckolib,playeranimator,bettercombat,modmenu).
 */
package net.minecraft.client.main;

import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPunchPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class Main {
    private static final String DEFAULT_MODS = "customnpcs,geckolib,playeranimator,bettercombat,modmenu";
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Path gameDir;
    private static Path scriptDir = Path.of("");

    private Main(Path gameDir, String playerName, boolean creative) {
        this.gameDir = gameDir;
        this.server = new MinecraftServer(gameDir, gameDir.resolve("saves").resolve("world"));
        server.startServer();
        this.player = new ServerPlayer(server, server.overworld(), playerName);
        player.getAbilities().instabuild = creative;
        player.getAbilities().mayfly = creative;
        player.getAbilities().invulnerable = creative;
        player.connection.connectClient(Main::show);
        server.placeNewPlayer(player);
    }

    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of(option(args, "--gameDir", "run")).toAbsolutePath().normalize();
        String script = option(args, "--script", null);
        if (script != null) scriptDir = Path.of(script).toAbsolutePath().getParent();
        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        loader.setGameDir(gameDir);
        loader.setSide(List.of(args).contains("--server") ? EnvType.SERVER : EnvType.CLIENT);
        for (String mod : option(args, "--mods", DEFAULT_MODS).split(",")) {
            if (!mod.isBlank()) loader.addMod(mod.trim());
        }
        Files.createDirectories(gameDir);
        Bootstrap.bootStrap();
        loader.invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
        System.out.println("[game] mods: " + String.join(", ", loader.getModIds()));

        Main game = new Main(gameDir, option(args, "--player", "Dev"), !List.of(args).contains("--survival"));
        System.out.println("[game] " + game.player.getName().getString() + " joined; game folder " + gameDir);
        try (BufferedReader in = script == null
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : Files.newBufferedReader(Path.of(script), StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                if (line.equals("quit")) break;
                try {
                    game.run(line);
                } catch (RuntimeException e) {
                    System.out.println("[error] " + e);
                }
            }
        } finally {
            game.server.stopServer();
            System.out.println("[game] stopped");
        }
    }

    private static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) return args[i + 1];
        }
        return fallback;
    }

    private void run(String line) throws RuntimeException {
        String[] words = line.split("\\s+");
        ServerGamePacketListenerImpl connection = player.connection;
        if (line.startsWith("/")) {
            connection.handleChatCommand(new ServerboundChatCommandPacket(line.substring(1)));
            server.runQueuedTasks();
            return;
        }
        switch (words[0]) {
            case "tick" -> {
                int ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < ticks; i++) server.tickServer();
            }
            case "use" -> {
                if (words.length > 1) connection.handleInteract(new ServerboundInteractPacket(target(words[1]).getId(), false, InteractionHand.MAIN_HAND));
                else connection.handleUseItem(new ServerboundUseItemPacket(InteractionHand.MAIN_HAND));
                server.runQueuedTasks();
            }
            case "attack" -> {
                connection.handleInteract(new ServerboundInteractPacket(target(words[1]).getId(), true, InteractionHand.MAIN_HAND));
                server.runQueuedTasks();
            }
            case "swing" -> connection.handlePunch(new ServerboundPunchPacket(InteractionHand.MAIN_HAND));
            case "send" -> {
                List<String> values = values(line.substring(4).strip());
                Identifier id = Identifier.parse(values.get(0));
                FriendlyByteBuf buffer = new FriendlyByteBuf();
                for (String value : values.subList(1, values.size())) write(buffer, value);
                server.execute(() -> ServerPlayNetworking.receive(player, id, buffer.toByteArray()));
                server.runQueuedTasks();
            }
            case "entities" -> {
                for (Entity entity : server.overworld().entitiesForRendering()) System.out.println("[entity] " + describe(entity));
            }
            case "files" -> listFiles(words.length > 1 ? gameDir.resolve(words[1]).normalize() : gameDir);
            default -> System.out.println("[error] unknown input: " + words[0]);
        }
    }

    /** The words of a send line; a "quoted" part (JSON string syntax) stays one word. */
    private static List<String> values(String text) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            if (Character.isWhitespace(text.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            boolean quoted = false;
            while (i < text.length() && (quoted || !Character.isWhitespace(text.charAt(i)))) {
                char c = text.charAt(i);
                if (c == '\\' && quoted) i++;
                else if (c == '"') quoted = !quoted;
                i++;
            }
            words.add(text.substring(start, Math.min(i, text.length())));
        }
        return words;
    }

    private static void write(FriendlyByteBuf buffer, String value) {
        int colon = value.indexOf(':');
        if (colon < 0) throw new IllegalArgumentException("a value is KIND:VALUE, not " + value);
        String kind = value.substring(0, colon);
        String body = value.substring(colon + 1);
        switch (kind) {
            case "s" -> buffer.writeUtf(text(body), 262144);
            case "i" -> buffer.writeInt(Integer.parseInt(body));
            case "l" -> buffer.writeLong(Long.parseLong(body));
            case "d" -> buffer.writeDouble(Double.parseDouble(body));
            case "f" -> buffer.writeFloat(Float.parseFloat(body));
            case "b" -> buffer.writeBoolean(Boolean.parseBoolean(body));
            case "v" -> buffer.writeVarInt(Integer.parseInt(body));
            case "u" -> buffer.writeUUID(body.equals("random") ? UUID.randomUUID() : UUID.nameUUIDFromBytes(body.getBytes(StandardCharsets.UTF_8)));
            case "len" -> buffer.writeInt(text(body).getBytes(StandardCharsets.UTF_8).length);
            case "gzlen" -> buffer.writeInt(gzip(text(body)).length);
            case "gz" -> {
                byte[] data = gzip(text(body));
                buffer.writeInt(data.length);
                buffer.writeBytes(data);
            }
            default -> throw new IllegalArgumentException("unknown value kind " + kind);
        }
    }

    private static String text(String body) {
        try {
            if (body.startsWith("@")) return Files.readString(scriptDir.resolve(body.substring(1)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return body.startsWith("\"") ? JsonParser.parseString(body).getAsString() : body;
    }

    private static byte[] gzip(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private Entity target(String word) {
        if (word.equals("nearest")) {
            Entity nearest = null;
            for (Entity entity : server.overworld().entitiesForRendering()) {
                if (entity != player && (nearest == null || entity.distanceToSqr(player) < nearest.distanceToSqr(player))) nearest = entity;
            }
            if (nearest == null) throw new IllegalArgumentException("no entity near the player");
            return nearest;
        }
        Entity entity = server.overworld().getEntity(Integer.parseInt(word));
        if (entity == null) throw new IllegalArgumentException("no entity with id " + word);
        return entity;
    }

    private static String describe(Entity entity) {
        String health = entity instanceof LivingEntity living ? String.format(Locale.ROOT, " health=%.1f/%.1f", living.getHealth(), living.getMaxHealth()) : "";
        return String.format(Locale.ROOT, "%d %s '%s'%s pos=(%.2f, %.2f, %.2f)%s", entity.getId(), EntityType.getKey(entity.getType()),
                entity.getName().getString(), health, entity.getX(), entity.getY(), entity.getZ(), entity.isAlive() ? "" : " dead");
    }

    private void listFiles(Path folder) {
        if (!Files.isDirectory(folder)) {
            System.out.println("[error] no folder " + gameDir.relativize(folder));
            return;
        }
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path path : paths.filter(Files::isRegularFile).sorted(Comparator.naturalOrder()).toList()) {
                System.out.println("[file] " + gameDir.relativize(path).toString().replace('\\', '/') + " (" + Files.size(path) + " bytes)");
            }
        } catch (IOException e) {
            System.out.println("[error] " + e);
        }
    }

    /** A payload's fields by name; gzipped bytes are shown as their text, other bytes by their count. */
    private static String fields(Object payload) {
        StringBuilder out = new StringBuilder(payload.getClass().getSimpleName()).append('[');
        try {
            List<String> parts = new ArrayList<>();
            if (payload instanceof Record) {
                for (RecordComponent component : payload.getClass().getRecordComponents()) {
                    component.getAccessor().setAccessible(true);
                    parts.add(component.getName() + "=" + value(component.getAccessor().invoke(payload)));
                }
            } else {
                for (Field field : payload.getClass().getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    field.setAccessible(true);
                    parts.add(field.getName() + "=" + value(field.get(payload)));
                }
            }
            out.append(String.join(", ", parts));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return String.valueOf(payload);
        }
        return out.append(']').toString();
    }

    private static String value(Object value) {
        if (!(value instanceof byte[] bytes)) return String.valueOf(value);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return "gzip:" + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "<" + bytes.length + " bytes>";
        }
    }

    /** What the server sends the player, as the player's client would receive it. */
    private static void show(ServerGamePacketListenerImpl.Frame frame) {
        if (frame.message() != null) {
            System.out.println((frame.actionBar() ? "[actionbar] " : "[chat] ") + frame.message().getString());
        } else if (frame.payloadId() != null) {
            Object payload = PayloadTypeRegistry.clientboundPlay().decode(frame.payloadId(), new FriendlyByteBuf(frame.data()));
            String text = fields(payload);
            System.out.println("[payload] " + frame.payloadId() + " " + (text.length() > 400 ? text.substring(0, 400) + "..." : text));
        } else if (frame.packet() != null) {
            System.out.println("[packet] " + frame.packet());
        }
    }
}
