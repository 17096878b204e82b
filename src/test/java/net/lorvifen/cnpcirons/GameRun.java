package net.lorvifen.cnpcirons;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import net.minecraft.locale.Language;

/**
 * Starts the stand-in game with the mod the way ./play does (the launcher, in a JVM of its own,
 * because Mixin lives once per JVM) and plays input lines as a player would.
 */
final class GameRun {
    private GameRun() {
    }

    record Result(String output, Path gameDir) {
        boolean has(String text) {
            return output.contains(text);
        }

        List<String> lines(String prefix) {
            return output.lines().filter(line -> line.startsWith(prefix)).toList();
        }

        /** What the game printed from the input line `from` up to the next line `to` (or the end, for null). */
        String between(String from, String to) {
            int start = output.indexOf("> " + from + "\n");
            int end = to == null ? -1 : output.indexOf("> " + to + "\n", start + 1);
            return output.substring(start, end < 0 ? output.length() : end);
        }

        /** The lines each `dump` printed, in order. */
        List<List<String>> dumps() {
            List<List<String>> dumps = new ArrayList<>();
            List<String> current = null;
            for (String line : output.lines().toList()) {
                if (line.startsWith("> ")) {
                    current = null;
                    if (line.equals("> dump")) dumps.add(current = new ArrayList<>());
                } else if (current != null) current.add(line);
            }
            return dumps;
        }
    }

    /** A key as the screens show it: its English text once the language file has it, else the key. */
    static String tr(String key) {
        return Language.getInstance().getOrDefault(key);
    }

    /** The three payloads BattleworkNetwork.sendUpload sends for one JSON file (in one chunk). */
    static List<String> upload(String id, String kind, int entityId, String path, String file) {
        String net = "send lorvifen_battleworks:battleworks/";
        return List.of(net + "upload_start u:" + id + " s:" + kind + " i:" + entityId + " s:" + path
                        + " len:@" + file + " gzlen:@" + file + " i:1",
                net + "upload_chunk u:" + id + " i:0 gz:@" + file, net + "upload_finish u:" + id);
    }

    /** The launcher in a JVM of its own with the test class path, playing in the game folder. */
    private static List<String> command(Path gameDir) {
        return List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.launch.knot.Knot",
                "--gameDir", gameDir.toString());
    }

    /** Plays the lines in a game whose folder is dir/game; extra files for `@FILE` values go in dir. */
    static Result play(Path dir, String... lines) throws IOException, InterruptedException {
        return play(dir, List.of(), lines);
    }

    static Result play(Path dir, List<String> options, String... lines) throws IOException, InterruptedException {
        Path script = dir.resolve("script.txt");
        Files.writeString(script, String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
        Path gameDir = dir.resolve("game");
        List<String> command = new ArrayList<>(command(gameDir));
        command.add("--script");
        command.add(script.toString());
        command.addAll(options);
        Path log = dir.resolve("output.txt");
        Files.createDirectories(gameDir);
        // The game runs inside its game folder, as the real game does.
        Process process = new ProcessBuilder(command).directory(gameDir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        if (!process.waitFor(180, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("the game did not stop:\n" + Files.readString(log));
        }
        String output = Files.readString(log, StandardCharsets.UTF_8);
        if (process.exitValue() != 0) throw new IllegalStateException("the game failed:\n" + output);
        return new Result(output, gameDir);
    }

    /** Starts the game reading its input lines as they come, so a test can look at what one step printed before choosing the next. */
    static Session start(Path dir) throws IOException {
        Path gameDir = dir.resolve("game");
        Files.createDirectories(gameDir);
        Process process = new ProcessBuilder(command(gameDir)).directory(gameDir.toFile()).redirectErrorStream(true).start();
        return new Session(process, gameDir);
    }

    static final class Session implements AutoCloseable {
        private final Process process;
        private final Path gameDir;
        private final Writer in;
        private final BufferedReader out;
        private final StringBuilder output = new StringBuilder();

        private Session(Process process, Path gameDir) {
            this.process = process;
            this.gameDir = gameDir;
            this.in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            this.out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            // A game that hangs is stopped, so the test fails instead of waiting for ever.
            Thread watchdog = new Thread(() -> {
                try {
                    if (!process.waitFor(300, TimeUnit.SECONDS)) process.destroyForcibly();
                } catch (InterruptedException ignored) {
                }
            });
            watchdog.setDaemon(true);
            watchdog.start();
        }

        /** Plays the lines and returns what the game printed for them. */
        String play(String... lines) throws IOException {
            for (String line : lines) in.write(line + "\n");
            // A last "screen" line fences the answer: its [screen] line is the last one printed for these lines.
            in.write("screen\n");
            in.flush();
            int fences = 1 + (int) List.of(lines).stream().filter(line -> line.strip().equals("screen")).count();
            StringBuilder step = new StringBuilder();
            for (String line = out.readLine(); line != null; line = out.readLine()) {
                output.append(line).append('\n');
                step.append(line).append('\n');
                if (line.equals("> screen")) fences--;
                else if (fences == 0 && line.startsWith("[screen] ")) return step.toString();
            }
            throw new IllegalStateException("the game stopped:\n" + output);
        }

        /** All the game has printed so far. */
        String output() {
            return output.toString();
        }

        /** Quits the game and returns all it printed. */
        Result finish() throws IOException, InterruptedException {
            in.write("quit\n");
            in.close();
            for (String line = out.readLine(); line != null; line = out.readLine()) output.append(line).append('\n');
            if (process.waitFor() != 0) throw new IllegalStateException("the game failed:\n" + output);
            return new Result(output.toString(), gameDir);
        }

        @Override
        public void close() {
            process.destroyForcibly();
        }
    }
}
