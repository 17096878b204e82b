/*
 * Stand-in for Minecraft's client main class: the game the stand-in launcher (Knot) runs. It loads
 * the mods Fabric Loader finds, calls their `main` entrypoints and then their `client` entrypoints,
 * starts the integrated server with one player, joins the client to it (Minecraft.getInstance():
 * a window of 854 x 480 pixels at GUI scale 2, so 427 x 240 GUI units, a client level holding
 * copies of the server's entities and the local player) and then plays the input lines a player
 * gives (standard input, or --script FILE):
 *
 *   /<command>          run a chat command as the player
 *   tick [N]            advance N game ticks (default 1) at the game's pace of 20 a second (a
 *                       tick starts 50 ms after the one before): the server ticks (not while a screen
 *                       that pauses the game is open), the client level takes the server's
 *                       entities, what the server sent arrives, the client ticks and draws a frame
 *   use [TARGET]        use the held item on an entity, or in the air without a target
 *   attack TARGET       attack an entity
 *   swing               swing the arm at nothing
 *   send ID VALUE...    what the client's connection sends: a payload of type ID whose fields
 *                       are written in order by the typed VALUEs and read by the payload's codec
 *   entities            list the entities with id, type, name, health and position
 *   files [FOLDER]      list the files under the game folder (or a folder in it)
 *   key NAME            press and release a key by its GLFW name (E, ESCAPE, ENTER, TAB, F3,
 *                       LEFT, KP_ENTER ...), with held modifiers joined by + (CONTROL+Z,
 *                       SHIFT+TAB); it goes to the open screen, else to the key mappings bound to it
 *   click X Y [BUTTON]  press and release a mouse button (left, right or middle; default left) at
 *                       GUI coordinates; a second click of the same button at the same spot
 *                       before 5 ticks pass is a double click; with no screen open the left
 *                       button attacks (Better Combat's attack start, else a swing at nothing)
 *   press X Y [BUTTON]  press a mouse button there       release X Y [BUTTON]  release it there
 *   drag X Y [BUTTON]   move the mouse there with the button held
 *   scroll X Y AMOUNT   turn the mouse wheel there (positive is up)
 *   type TEXT           type the text, character by character, into the focused widget
 *   screen              print the open screen
 *   dump                print the open screen's widgets (class, x, y, width, height, label or
 *                       value, state), the HUD elements, the camera, what the last level frame
 *                       drew (render type, vertex count, bounds) and the texts drawn in the last frame
 *   screenshot FILE     draw the current frame (a plain world backdrop with the level's geometry
 *                       as lines, the HUD, the open screen) at window size into a PNG (relative
 *                       to the game folder)
 *   modmenu             open the mod's config screen as Mod Menu does (its `modmenu` entrypoint)
 *   options             open the game's Music & Sounds options page over the open screen
 *   quit                stop the game (also at the end of the input): the open screen closes,
 *                       the client disconnects, the server stops
 *
 * VALUEs: s:TEXT (string), i:N (int), l:N (long), d:N (double), f:N (float), b:true|false,
 * v:N (var int), u:NAME (the UUID named NAME, or u:random), len:TEXT (UTF-8 byte count of TEXT),
 * gzlen:TEXT (byte count of TEXT gzipped) and gz:TEXT (int byte count, then the gzipped bytes).
 * TEXT may be "quoted" with JSON escapes, or @FILE for a file's contents (relative to the script).
 * TARGET is an entity id or "nearest" (the nearest entity that is not the player). What the
 * server sends the player is printed as it arrives: chat lines, payloads (decoded with their
 * codec, then handed to the client's receiver) and game packets. Options: --gameDir DIR (default
 * run), --script FILE, --player NAME, --survival (the player is not in creative mode), --server
 * (no client: the server side only), --mods a,b (the stand-in mods that count as installed;
 * default customnpcs,geckolib,playeranimator,bettercombat,modmenu,irons_spellbooks).
 */
package net.minecraft.client.main;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.terraformersmc.modmenu.api.ModMenuApi;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;
import net.bettercombat.api.client.BetterCombatClientEvents;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.SoundOptionsScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPunchPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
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
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Main {
    private static final String DEFAULT_MODS = "customnpcs,geckolib,playeranimator,bettercombat,modmenu,irons_spellbooks";
    /** Two clicks of a button at one spot this many ticks apart (250 ms) or fewer make a double click. */
    private static final int DOUBLE_CLICK_TICKS = 5;
    /** The plain world backdrop drawn under the HUD: sky above the horizon, ground below. */
    private static final int SKY = 0xFF7BA4DA;
    private static final int GROUND = 0xFF5B7F3A;
    /** The vertical field of view the level is seen with in a screenshot, in degrees. */
    private static final double FOV = 70.0;
    /** GLFW key names and the native key numbers the stand-in's input events use (with their key codes). */
    private static final Map<String, int[]> KEYS = keys();
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Path gameDir;
    /** The client end of the player's connection; without a client (--server) lines still go through it. */
    private final ClientPacketListener connection;
    /** The client, or null with --server. */
    private final Minecraft client;
    private final List<ServerGamePacketListenerImpl.Frame> inbox = new ArrayList<>();
    private GuiGraphicsExtractor lastFrame;
    private BufferedImage lastImage;
    private double mouseX;
    private double mouseY;
    private long ticks;
    private int lastClickButton = -1;
    private double lastClickX;
    private double lastClickY;
    private long lastClickTick;
    /** When the next tick may start (System.nanoTime): the game ticks 20 times a second. */
    private long nextTickNanos;
    private static Path scriptDir = Path.of("");
    private static final Set<String> REPORTED = new HashSet<>();

    private Main(Path gameDir, String playerName, boolean creative, boolean withClient) {
        this.gameDir = gameDir;
        this.server = new MinecraftServer(gameDir, gameDir.resolve("saves").resolve("world"));
        server.startServer();
        this.player = new ServerPlayer(server, server.overworld(), playerName);
        player.getAbilities().instabuild = creative;
        player.getAbilities().mayfly = creative;
        player.getAbilities().invulnerable = creative;
        // Payloads and packets the client sends are handled on the server thread.
        this.connection = new ClientPacketListener((id, data) -> server.execute(() -> ServerPlayNetworking.receive(player, id, data)),
                packet -> server.execute(() -> handleOnServer(packet)));
        player.connection.connectClient(inbox::add);
        connection.setCommands(server.getCommands().getDispatcher(), player::createCommandSourceStack);
        if (withClient) {
            client = Minecraft.getInstance();
            ClientLevel level = new ClientLevel();
            LocalPlayer localPlayer = new LocalPlayer(level, playerName);
            localPlayer.setId(player.getId());
            level.addEntity(localPlayer);
            client.level = level;
            client.player = localPlayer;
            client.setConnection(connection);
        } else {
            client = null;
        }
        server.placeNewPlayer(player);
        update();
    }

    public static void main(String[] args) throws IOException, ClassNotFoundException {
        System.setProperty("java.awt.headless", "true");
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
        // An installed stand-in mod registers its content, as the mod does at its start.
        if (loader.isModLoaded("customnpcs")) Class.forName("noppes.npcs.CustomEntities", true, Main.class.getClassLoader());
        if (loader.isModLoaded("irons_spellbooks")) Class.forName("io.redspace.ironsspellbooks.registries.EntityRegistry", true, Main.class.getClassLoader());
        loader.invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
        boolean withClient = loader.getEnvironmentType() == EnvType.CLIENT;
        if (withClient) loader.invokeEntrypoints("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
        System.out.println("[game] mods: " + String.join(", ", loader.getModIds()));

        Main game = new Main(gameDir, option(args, "--player", "Dev"), !List.of(args).contains("--survival"), withClient);
        System.out.println("[game] " + game.player.getName().getString() + " joined; game folder " + gameDir);
        if (withClient) {
            Window window = game.client.getWindow();
            System.out.println("[game] client: window " + window.getScreenWidth() + "x" + window.getScreenHeight() + ", GUI "
                    + window.getGuiScaledWidth() + "x" + window.getGuiScaledHeight() + " at scale " + (int) window.getGuiScale());
        }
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
                    // A fault in the game or the mod (not a mistyped line) shows where it happened.
                    if (!(e instanceof IllegalArgumentException || e instanceof IllegalStateException) && REPORTED.add(e.toString())) {
                        e.printStackTrace(System.out);
                    }
                }
            }
        } finally {
            game.stop();
            System.out.println("[game] stopped");
        }
    }

    private static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) return args[i + 1];
        }
        return fallback;
    }

    private void run(String line) {
        String[] words = line.split("\\s+");
        if (line.startsWith("/")) {
            connection.send(new ServerboundChatCommandPacket(line.substring(1)));
            update();
            return;
        }
        switch (words[0]) {
            case "tick" -> {
                int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < count; i++) tick();
                return;
            }
            case "use" -> connection.send(words.length > 1
                    ? new ServerboundInteractPacket(target(words[1]).getId(), false, InteractionHand.MAIN_HAND)
                    : new ServerboundUseItemPacket(InteractionHand.MAIN_HAND));
            case "attack" -> connection.send(new ServerboundInteractPacket(target(words[1]).getId(), true, InteractionHand.MAIN_HAND));
            case "swing" -> connection.send(new ServerboundPunchPacket(InteractionHand.MAIN_HAND));
            case "send" -> {
                List<String> values = values(line.substring(4).strip());
                Identifier id = Identifier.parse(values.get(0));
                FriendlyByteBuf buffer = new FriendlyByteBuf();
                for (String value : values.subList(1, values.size())) write(buffer, value);
                connection.sendPayload(id, buffer.toByteArray());
            }
            case "entities" -> {
                for (Entity entity : server.overworld().entitiesForRendering()) System.out.println("[entity] " + describe(entity));
            }
            case "files" -> listFiles(words.length > 1 ? gameDir.resolve(words[1]).normalize() : gameDir);
            case "key", "click", "press", "release", "drag", "scroll", "type", "screen", "dump", "screenshot", "modmenu", "options" -> {
                if (client == null) throw new IllegalStateException("there is no client (--server)");
                if (clientInput(words, line)) return;
            }
            default -> {
                System.out.println("[error] unknown input: " + words[0]);
                return;
            }
        }
        update();
    }

    /** The server handles a packet the client sent, as its connection's handlers do. */
    private void handleOnServer(Packet<?> packet) {
        ServerGamePacketListenerImpl handler = player.connection;
        switch (packet) {
            case ServerboundChatCommandPacket command -> handler.handleChatCommand(command);
            case ServerboundInteractPacket interact -> handler.handleInteract(interact);
            case ServerboundUseItemPacket use -> handler.handleUseItem(use);
            case ServerboundUseItemOnPacket useOn -> handler.handleUseItemOn(useOn);
            case ServerboundPunchPacket punch -> handler.handlePunch(punch);
            default -> System.out.println("[error] the server has no handler for " + packet);
        }
    }

    /**
     * What follows an input line: the server runs what it was sent, the client level takes the
     * server's entities, what the server sent arrives, the client runs its queued tasks and draws
     * a frame.
     */
    private void update() {
        server.runQueuedTasks();
        syncClientLevel();
        deliverFrames();
        if (client != null) {
            client.runQueuedTasks();
            frame();
        }
    }

    /** One game tick: the server (unless paused), the entity copies, the frames sent, the client tick and a frame. */
    private void tick() {
        // Like the game's loop, a tick waits for its 50 ms slot, so clocks read from the wall
        // (preview playback, request rate limits) see the time the ticks stand for.
        for (long wait; (wait = nextTickNanos - System.nanoTime()) > 0; ) LockSupport.parkNanos(wait);
        nextTickNanos = System.nanoTime() + 50_000_000L;
        ticks++;
        if (client != null && client.isPaused()) server.runQueuedTasks();
        else server.tickServer();
        syncClientLevel();
        deliverFrames();
        if (client == null) return;
        try {
            client.tick();
        } catch (RuntimeException e) {
            error("client tick", e);
        }
        // The client's move packet: the local player's rotation goes to the server player.
        player.setYRot(client.player.getYRot());
        player.setXRot(client.player.getXRot());
        frame();
    }

    /** The client level takes the server's entities, as the game's entity packets bring them. */
    private void syncClientLevel() {
        if (client == null) return;
        try {
            client.level.syncFrom(server.overworld());
        } catch (RuntimeException e) {
            error("client level", e);
        }
    }

    private void stop() {
        if (client != null) {
            try {
                // Leaving the world: the open screen closes, then the client disconnects.
                client.gui.setScreen(null);
                update();
                ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, client);
            } catch (RuntimeException e) {
                error("disconnect", e);
            }
            client.setConnection(null);
            client.player = null;
            client.level = null;
        }
        server.stopServer();
    }

    /** A fault in the client's work is printed; its stack trace only the first time. */
    private static void error(String where, RuntimeException e) {
        System.out.println("[error] " + where + ": " + e);
        if (REPORTED.add(where + e)) e.printStackTrace(System.out);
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

    /** What the server sent the player: each frame is printed, then the client takes it in. */
    private void deliverFrames() {
        while (!inbox.isEmpty()) {
            ServerGamePacketListenerImpl.Frame frame = inbox.remove(0);
            show(frame);
            if (client == null) continue;
            try {
                if (frame.payloadId() != null) ClientPlayNetworking.receive(frame.payloadId(), frame.data());
                else if (frame.packet() instanceof ClientboundLevelParticlesPacket particles) connection.handleParticleEvent(particles);
            } catch (RuntimeException e) {
                error("client " + (frame.payloadId() != null ? "payload " + frame.payloadId() : "packet"), e);
            }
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

    /** The client's input lines; true when the line only looks (no update follows). */
    private boolean clientInput(String[] words, String line) {
        Screen screen = client.gui.screen();
        switch (words[0]) {
            case "key" -> key(words[1]);
            case "click" -> {
                int button = button(words, 3);
                mouseButton(number(words[1]), number(words[2]), button, true);
                mouseButton(number(words[1]), number(words[2]), button, false);
            }
            case "press" -> mouseButton(number(words[1]), number(words[2]), button(words, 3), true);
            case "release" -> mouseButton(number(words[1]), number(words[2]), button(words, 3), false);
            case "drag" -> {
                double x = number(words[1]);
                double y = number(words[2]);
                double dx = x - mouseX;
                double dy = y - mouseY;
                moveMouse(x, y);
                if (screen != null) screen.mouseDragged(new MouseButtonEvent(x, y, new MouseButtonInfo(button(words, 3), 0)), dx, dy);
            }
            case "scroll" -> {
                double x = number(words[1]);
                double y = number(words[2]);
                moveMouse(x, y);
                if (screen != null) screen.mouseScrolled(x, y, 0.0, number(words[3]));
            }
            case "type" -> {
                String text = line.length() > 5 ? line.substring(5) : "";
                text.codePoints().forEach(codePoint -> {
                    Screen open = client.gui.screen();
                    if (open != null) open.charTyped(new CharacterEvent(codePoint));
                });
            }
            case "screen" -> {
                System.out.println("[screen] " + describe(screen));
                return true;
            }
            case "dump" -> {
                dump();
                return true;
            }
            case "screenshot" -> {
                screenshot(gameDir.resolve(line.substring("screenshot".length()).strip()).normalize());
                return true;
            }
            case "modmenu" -> {
                if (!FabricLoaderImpl.INSTANCE.isModLoaded("modmenu")) throw new IllegalStateException("Mod Menu is not installed");
                // Mod Menu opens a mod's config screen from its own list, which stands as the parent.
                FabricLoaderImpl.INSTANCE.invokeEntrypoints("modmenu", ModMenuApi.class,
                        api -> client.gui.setScreen(api.getModConfigScreenFactory().create(client.gui.screen())));
            }
            // The game's Music & Sounds options page (the one options page the stand-in has), over the open screen.
            case "options" -> client.gui.setScreen(new SoundOptionsScreen(screen));
        }
        return false;
    }

    private static double number(String word) {
        return Double.parseDouble(word);
    }

    /** The native mouse button the word names: left 1, middle 2, right 3. */
    private static int button(String[] words, int index) {
        String name = words.length > index ? words[index].toLowerCase(Locale.ROOT) : "left";
        return switch (name) {
            case "left" -> 1;
            case "middle" -> 2;
            case "right" -> 3;
            default -> throw new IllegalArgumentException("a mouse button is left, middle or right, not " + name);
        };
    }

    /** The mouse moves to the GUI position; the window's mouse is kept in pixels. */
    private void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
        double scale = client.getWindow().getGuiScale();
        client.mouseHandler.setPosition(x * scale, y * scale);
        Screen screen = client.gui.screen();
        if (screen != null) screen.mouseMoved(x, y);
    }

    /**
     * A mouse button goes down or up at the GUI position, on the open screen. Without a screen the
     * left button is the attack button in the world: with Better Combat installed its attack
     * starts, otherwise the arm swings at nothing.
     */
    private void mouseButton(double x, double y, int button, boolean down) {
        moveMouse(x, y);
        Screen screen = client.gui.screen();
        if (screen == null) {
            if (!down || button != 1) return;
            if (FabricLoaderImpl.INSTANCE.isModLoaded("bettercombat")) {
                BetterCombatClientEvents.ATTACK_START.invoke(listener -> listener.onPlayerAttackStart(client.player));
            } else {
                connection.send(new ServerboundPunchPacket(InteractionHand.MAIN_HAND));
            }
            return;
        }
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0));
        if (!down) {
            screen.mouseReleased(event);
            return;
        }
        boolean doubleClick = button == lastClickButton && x == lastClickX && y == lastClickY && ticks - lastClickTick <= DOUBLE_CLICK_TICKS;
        lastClickButton = doubleClick ? -1 : button;
        lastClickX = x;
        lastClickY = y;
        lastClickTick = ticks;
        screen.mouseClicked(event, doubleClick);
    }

    /**
     * A key press and release: the key (and the modifiers named before it) are held in the window
     * meanwhile. With a screen open the screen gets the key; otherwise the key mappings bound to
     * it count a click.
     */
    private void key(String spec) {
        String[] names = spec.toUpperCase(Locale.ROOT).split("\\+");
        Window window = client.getWindow();
        int modifiers = 0;
        int[] key = null;
        List<Integer> held = new ArrayList<>();
        for (String name : names) {
            key = KEYS.get(name);
            if (key == null) throw new IllegalArgumentException("unknown key " + name);
            held.add(key[0]);
            modifiers |= key[2];
        }
        KeyEvent event = new KeyEvent(key[0], key[1], modifiers);
        held.forEach(code -> window.setKeyDown(code, true));
        try {
            Screen screen = client.gui.screen();
            if (screen != null) {
                screen.keyPressed(event);
                Screen after = client.gui.screen();
                if (after != null) after.keyReleased(event);
                return;
            }
            List<String> clicked = KeyMapping.click(key[0]).stream().map(KeyMapping::getName).toList();
            System.out.println("[key] " + spec + " -> " + (clicked.isEmpty() ? "no key mapping" : String.join(", ", clicked)));
        } finally {
            held.forEach(code -> window.setKeyDown(code, false));
        }
    }

    /**
     * One frame, as the game renderer draws it: the level (camera, entities and Fabric's
     * level-render listeners), the HUD, then the open screen over it. The frame is kept for dump
     * and screenshot; it is painted into its picture only for a screenshot, over a plain world
     * backdrop with the level's geometry drawn as lines seen from the camera.
     */
    private void frame() {
        Window window = client.getWindow();
        BufferedImage image = new BufferedImage(window.getScreenWidth(), window.getScreenHeight(), BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(image, (int) window.getGuiScale());
        float partialTick = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        try {
            try {
                client.gameRenderer.renderLevel(client.getDeltaTracker());
            } catch (RuntimeException e) {
                error("level", e);
            }
            client.gui.extractRenderState(graphics, client.getDeltaTracker());
            Screen screen = client.gui.screen();
            if (screen != null) {
                graphics.nextStratum();
                screen.extractFrame(graphics, (int) mouseX, (int) mouseY, partialTick);
            }
        } catch (RuntimeException e) {
            error("frame", e);
        }
        lastFrame = graphics;
        lastImage = image;
    }

    private void screenshot(Path file) {
        frame();
        paintLevel(lastImage);
        lastFrame.finish();
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            ImageIO.write(lastImage, "png", file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("[screenshot] " + gameDir.relativize(file).toString().replace('\\', '/') + " (" + lastImage.getWidth() + "x" + lastImage.getHeight() + ")");
    }

    /**
     * The plain world backdrop (sky above the horizon, ground below), then what the last level
     * frame drew as lines in perspective from the camera: line batches as their segments, quads
     * by their edges (textured ones dark, as the texture is not drawn).
     */
    private void paintLevel(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(new Color(SKY, true));
            g.fillRect(0, 0, width, height / 2);
            g.setColor(new Color(GROUND, true));
            g.fillRect(0, height / 2, width, height - height / 2);
            Quaternionf view = new Quaternionf(client.gameRenderer.getMainCamera().rotation()).conjugate();
            double focal = height / 2.0 / Math.tan(Math.toRadians(FOV / 2.0));
            for (SubmitNodeStorage.Submission submission : client.gameRenderer.lastFrame()) {
                List<BufferBuilder.Vertex> vertices = submission.vertices().vertices();
                boolean lines = submission.type().mode() == RenderType.Mode.LINES;
                int size = lines ? 2 : 4;
                for (int first = 0; first + size <= vertices.size(); first += size) {
                    for (int corner = 0; corner < (lines ? 1 : 4); corner++) {
                        BufferBuilder.Vertex from = vertices.get(first + corner);
                        BufferBuilder.Vertex to = vertices.get(first + (corner + 1) % size);
                        Vector3f a = view.transform(new Vector3f(from.x, from.y, from.z));
                        Vector3f b = view.transform(new Vector3f(to.x, to.y, to.z));
                        // The camera looks along -z; a segment reaching behind it is left out.
                        if (a.z > -0.05F || b.z > -0.05F) continue;
                        g.setColor(new Color(submission.type().texture() != null ? 0xFF202020 : from.color, true));
                        g.drawLine((int) Math.round(width / 2.0 - a.x / a.z * focal), (int) Math.round(height / 2.0 + a.y / a.z * focal),
                                (int) Math.round(width / 2.0 - b.x / b.z * focal), (int) Math.round(height / 2.0 + b.y / b.z * focal));
                    }
                }
            }
        } finally {
            g.dispose();
        }
    }

    /**
     * The open screen and its widgets, the HUD elements, the camera, what the last level frame
     * drew (each batch's render type, vertex count and bounds in world coordinates) and the texts
     * the last frame drew.
     */
    private void dump() {
        Screen screen = client.gui.screen();
        System.out.println("[screen] " + describe(screen));
        if (screen != null) {
            for (GuiEventListener child : screen.children()) System.out.println("[widget] " + describe(child));
        }
        for (Identifier id : HudElementRegistry.ids()) System.out.println("[hud] " + id);
        Camera camera = client.gameRenderer.getMainCamera();
        Vec3 eye = camera.position();
        System.out.println(String.format(Locale.ROOT, "[camera] pos=(%.2f, %.2f, %.2f) yaw=%.1f pitch=%.1f", eye.x, eye.y, eye.z, camera.yRot(), camera.xRot()));
        for (SubmitNodeStorage.Submission submission : client.gameRenderer.lastFrame()) {
            float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (BufferBuilder.Vertex vertex : submission.vertices().vertices()) {
                float[] at = {vertex.x, vertex.y, vertex.z};
                for (int axis = 0; axis < 3; axis++) {
                    box[axis] = Math.min(box[axis], at[axis]);
                    box[axis + 3] = Math.max(box[axis + 3], at[axis]);
                }
            }
            System.out.println(String.format(Locale.ROOT, "[level] %s vertices=%d box=(%.2f, %.2f, %.2f)-(%.2f, %.2f, %.2f)", submission.type(),
                    submission.vertices().vertexCount(), eye.x + box[0], eye.y + box[1], eye.z + box[2], eye.x + box[3], eye.y + box[4], eye.z + box[5]));
        }
        for (GuiRenderState.DrawnText text : lastFrame.drawnTexts()) {
            System.out.println("[text] " + text.x() + " " + text.y() + " '" + text.text() + "'");
        }
    }

    private static String describe(Screen screen) {
        return screen == null ? "none" : screen.getClass().getName() + " '" + (screen.getTitle() == null ? "" : screen.getTitle().getString()) + "'";
    }

    private static String describe(GuiEventListener listener) {
        String name = listener.getClass().getName();
        name = name.substring(name.lastIndexOf('.') + 1);
        if (!(listener instanceof AbstractWidget widget)) {
            ScreenRectangle box = listener.getRectangle();
            return String.format(Locale.ROOT, "%s x=%d y=%d w=%d h=%d%s", name, box.x(), box.y(), box.width(), box.height(), listener.isFocused() ? " focused" : "");
        }
        String value = widget instanceof EditBox box ? box.getValue() : widget instanceof MultiLineEditBox box ? box.getValue() : null;
        return String.format(Locale.ROOT, "%s x=%d y=%d w=%d h=%d '%s'%s%s%s%s", name, widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight(),
                widget.getMessage() == null ? "" : widget.getMessage().getString(), value == null ? "" : " value='" + value + "'",
                widget.active ? "" : " inactive", widget.visible ? "" : " hidden", widget.isFocused() ? " focused" : "");
    }

    /**
     * GLFW key names with the native key number (the keyboard's scan code, as the stand-in's input
     * events carry it), the key code (the character, or the scan code with bit 30 set) and the
     * modifier bit the key holds.
     */
    private static Map<String, int[]> keys() {
        Map<String, int[]> keys = new HashMap<>();
        for (char c = 'A'; c <= 'Z'; c++) keys.put(String.valueOf(c), new int[] {4 + c - 'A', Character.toLowerCase(c), 0});
        for (char c = '1'; c <= '9'; c++) keys.put(String.valueOf(c), new int[] {30 + c - '1', c, 0});
        keys.put("0", new int[] {39, '0', 0});
        for (int i = 1; i <= 12; i++) keys.put("F" + i, new int[] {57 + i, (57 + i) | 1 << 30, 0});
        Object[][] named = {
                {"ENTER", 40, 13}, {"ESCAPE", 41, 27}, {"BACKSPACE", 42, 8}, {"TAB", 43, 9}, {"SPACE", 44, ' '},
                {"MINUS", 45, '-'}, {"EQUAL", 46, '='}, {"LEFT_BRACKET", 47, '['}, {"RIGHT_BRACKET", 48, ']'},
                {"BACKSLASH", 49, '\\'}, {"SEMICOLON", 51, ';'}, {"APOSTROPHE", 52, '\''}, {"GRAVE_ACCENT", 53, '`'},
                {"COMMA", 54, ','}, {"PERIOD", 55, '.'}, {"SLASH", 56, '/'}, {"CAPS_LOCK", 57, -1}, {"PRINT_SCREEN", 70, -1},
                {"SCROLL_LOCK", 71, -1}, {"PAUSE", 72, -1}, {"INSERT", 73, -1}, {"HOME", 74, -1}, {"PAGE_UP", 75, -1},
                {"DELETE", 76, 127}, {"END", 77, -1}, {"PAGE_DOWN", 78, -1}, {"RIGHT", 79, -1}, {"LEFT", 80, -1},
                {"DOWN", 81, -1}, {"UP", 82, -1}, {"NUM_LOCK", 83, -1}, {"KP_DIVIDE", 84, -1}, {"KP_MULTIPLY", 85, -1},
                {"KP_SUBTRACT", 86, -1}, {"KP_ADD", 87, -1}, {"KP_ENTER", 88, -1}, {"KP_DECIMAL", 99, -1},
                {"LEFT_CONTROL", 224, -1}, {"LEFT_SHIFT", 225, -1}, {"LEFT_ALT", 226, -1}, {"LEFT_SUPER", 227, -1},
                {"RIGHT_CONTROL", 228, -1}, {"RIGHT_SHIFT", 229, -1}, {"RIGHT_ALT", 230, -1}, {"RIGHT_SUPER", 231, -1}};
        for (Object[] key : named) {
            int code = (Integer) key[1];
            int character = key[2] instanceof Character c ? c : (Integer) key[2];
            keys.put((String) key[0], new int[] {code, character < 0 ? code | 1 << 30 : character, 0});
        }
        for (int i = 1; i <= 9; i++) keys.put("KP_" + i, new int[] {88 + i, (88 + i) | 1 << 30, 0});
        keys.put("KP_0", new int[] {98, 98 | 1 << 30, 0});
        // Modifier keys hold their bit: shift 0x1/0x2, control 0x40/0x80, alt 0x100/0x200, super 0x400/0x800.
        keys.get("LEFT_SHIFT")[2] = 0x0001;
        keys.get("RIGHT_SHIFT")[2] = 0x0002;
        keys.get("LEFT_CONTROL")[2] = 0x0040;
        keys.get("RIGHT_CONTROL")[2] = 0x0080;
        keys.get("LEFT_ALT")[2] = 0x0100;
        keys.get("RIGHT_ALT")[2] = 0x0200;
        keys.get("LEFT_SUPER")[2] = 0x0400;
        keys.get("RIGHT_SUPER")[2] = 0x0800;
        keys.put("SHIFT", keys.get("LEFT_SHIFT"));
        keys.put("CONTROL", keys.get("LEFT_CONTROL"));
        keys.put("CTRL", keys.get("LEFT_CONTROL"));
        keys.put("ALT", keys.get("LEFT_ALT"));
        return keys;
    }
}
