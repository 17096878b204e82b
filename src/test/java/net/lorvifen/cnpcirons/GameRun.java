package net.lorvifen.cnpcirons;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
    }

    /** Plays the lines in a game whose folder is dir/game; extra files for `@FILE` values go in dir. */
    static Result play(Path dir, String... lines) throws IOException, InterruptedException {
        return play(dir, List.of(), lines);
    }

    static Result play(Path dir, List<String> options, String... lines) throws IOException, InterruptedException {
        Path script = dir.resolve("script.txt");
        Files.writeString(script, String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
        Path gameDir = dir.resolve("game");
        List<String> command = new java.util.ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "net.fabricmc.loader.impl.launch.knot.Knot",
                "--gameDir", gameDir.toString(), "--script", script.toString()));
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
}
