/*
 * Sends each tools operation as a tools_request upload whose path is the operation name, then
 * pulls each answer out of the run's printed output. A successful request is answered by a
 * tools_data download, and reply takes the gzip-flagged text of its first chunk. A failed request
 * is answered by a transfer_result line with success=false and a short message. The game runs
 * twice on the same temp directory, so the second run sees the preset, library entry and mob that
 * the first run saved.
 */
package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tools requests of the Battleworks editor and the Mob Presets screen, answered as TOOLS_DATA downloads. */
class BattleworkToolsGameTest {
    /**
     * Start of a printed download chunk; the text after data=gzip: is taken as the answer.
     */
    private static final String DATA = "[payload] lorvifen_battleworks:battleworks/download_chunk DownloadChunk[";
    private static final String FAILED = "[payload] lorvifen_battleworks:battleworks/transfer_result TransferResult[kind=tools_request, ";

    /**
     * Appends one request's upload lines; the transfer name is the operation plus the current line
     * count, so it differs even for the same operation sent twice in a row.
     */
    private static void tool(List<String> lines, String operation, int entityId, String file) {
        lines.addAll(GameRun.upload(operation + lines.size(), "tools_request", entityId, operation, file));
    }

    /** The data of the TOOLS_DATA download that follows the request for the operation. */
    private static String reply(GameRun.Result run, String operation) {
        // Requires the tools_data line for this operation to be followed directly by the chunk at
        // index 0. It captures that chunk's data lazily, up to an optional closing bracket at the
        // end of the line, so only the first chunk is read.
        Matcher matcher = Pattern.compile("kind=tools_data, entityId=-?\\d+, path=" + operation + ",.*\\n" + Pattern.quote(DATA)
                + "id=[0-9a-f-]+, index=0, data=gzip:(.*?)]?$", Pattern.MULTILINE).matcher(run.output());
        // find takes the first match in the output, so for an operation answered more than once
        // the earliest data reply is used.
        assertTrue(matcher.find(), operation + "\n" + run.output());
        return matcher.group(1);
    }

    @Test
    void toolsAnswerTemplatesLibraryAndMobPresets(@TempDir Path dir) throws Exception {
        // empty.json is the body for operations that need no arguments.
        Files.writeString(dir.resolve("empty.json"), "{}");
        Files.writeString(dir.resolve("template.json"), "{\"template\":\"lorvifen_npc:actor/guard\"}");
        // library_save keeps only the named pattern: the later library_list entry shows its name
        // Slash and a count of 1.
        Files.writeString(dir.resolve("library.json"), "{\"pattern\":\"slash\",\"document\":{\"schema\":\"lorvifen.battleworks.v1\","
                + "\"patterns\":[{\"id\":\"slash\",\"name\":\"Slash\"},{\"id\":\"unused\"}]}}");
        // The reply namespaces the id as lorvifen_battleworks:guard, turns the integer settings
        // into doubles and fills in speed 1.0 and an empty patrol.
        Files.writeString(dir.resolve("preset.json"), "{\"id\":\"guard\",\"name\":\"Guard\",\"model\":\"builtin\","
                + "\"pattern\":\"battleworks_default.json\",\"settings\":{\"maxHealth\":40,\"mode\":\"wander\",\"radius\":4}}");
        Files.writeString(dir.resolve("spawn.json"), "{\"id\":\"guard\"}");
        Files.writeString(dir.resolve("model.json"), "{\"model\":\"builtin:default_zombie\"}");
        List<String> lines = new ArrayList<>();
        tool(lines, "templates", -1, "empty.json");
        tool(lines, "preview_template", -1, "template.json");
        tool(lines, "library_save", -1, "library.json");
        // Asked twice back to back: one answer carries data and the other is refused with
        // rate_limit.
        tool(lines, "native_mob_catalog", -1, "empty.json");
        tool(lines, "native_mob_catalog", -1, "empty.json");
        tool(lines, "native_mob_save", -1, "preset.json");
        tool(lines, "native_mob_spawn", -1, "spawn.json");
        tool(lines, "native_mob_model", -1, "model.json");
        // Entity 2 is the Guard mob that native_mob_spawn creates.
        tool(lines, "native_mob_read_actor", 2, "empty.json");
        tool(lines, "native_mob_render", 2, "empty.json");
        tool(lines, "unknown", -1, "empty.json");
        lines.add("entities");
        GameRun.Result run = GameRun.play(dir, lines.toArray(String[]::new));

        assertEquals("{\"templates\":[]}", reply(run, "templates"));
        // Without the DNPC template API, preview_template fails, while templates still answers
        // with an empty list.
        assertTrue(run.has(FAILED + "entityId=-1, path=preview_template, success=false, message=DNPC template API unavailable]"), run.output());
        assertTrue(run.has(FAILED + "entityId=-1, path=native_mob_catalog, success=false, message=rate_limit]"), run.output());
        assertTrue(run.has(FAILED + "entityId=-1, path=unknown, success=false, message=operation]"), run.output());
        assertTrue(reply(run, "native_mob_catalog").startsWith("{\"dnpcAvailable\":false,\"models\":[{\"id\":\"builtin:default_zombie\""), run.output());
        assertEquals("{\"id\":\"lorvifen_battleworks:guard\",\"name\":\"Guard\",\"model\":\"builtin\",\"pattern\":\"battleworks_default.json\","
                + "\"entityKind\":\"battleworks\",\"settings\":{\"maxHealth\":40.0,\"radius\":4.0,\"speed\":1.0,\"mode\":\"wander\",\"patrol\":[]}}",
                reply(run, "native_mob_save"));
        assertTrue(reply(run, "native_mob_spawn").startsWith("{\"entityId\":2,\"uuid\":"), run.output());
        assertTrue(run.has("[entity] 2 lorvifen_battleworks:mob 'Guard' health=40.0/40.0"), run.output());
        assertTrue(reply(run, "native_mob_model").startsWith("{\"ref\":\"builtin:default_zombie\",\"geometry\":{"), run.output());
        assertTrue(reply(run, "native_mob_render").startsWith("{\"ref\":\"builtin\",\"geometry\":{"), run.output());
        String actor = reply(run, "native_mob_read_actor");
        assertTrue(actor.startsWith("{\"id\":\"lorvifen_battleworks:guard\",\"name\":\"Guard\""), actor);
        // The actor's uuid and the library entry id are cut out of the replies to build the second
        // run's requests.
        String uuid = actor.replaceAll(".*\"uuid\":\"([0-9a-f-]+)\".*", "$1");
        String library = reply(run, "library_save").replaceAll("\\{\"id\":\"(.*)\"}", "$1");
        // The saved preset is stored under battleworks_presets, in a folder named after its
        // namespace.
        assertTrue(Files.isRegularFile(run.gameDir().resolve("config/lorvifen_rpg_maker/mobs/battleworks_presets/lorvifen_battleworks/guard.json")));

        // After a restart the player's library and the mob (loaded first, so id 1) are still there.
        Files.writeString(dir.resolve("load.json"), "{\"id\":\"" + library + "\"}");
        // Renames the mob, swaps its model and sets patrol mode with one point, and carries the
        // uuid read from the first run.
        Files.writeString(dir.resolve("apply.json"), "{\"id\":\"guard\",\"name\":\"Captain\",\"model\":\"builtin:default_zombie\","
                + "\"pattern\":\"battleworks_default.json\",\"uuid\":\"" + uuid + "\",\"revision\":0,"
                + "\"settings\":{\"maxHealth\":30,\"mode\":\"patrol\",\"patrol\":[{\"x\":3,\"z\":0}]}}");
        lines.clear();
        tool(lines, "library_list", -1, "empty.json");
        tool(lines, "library_load", -1, "load.json");
        tool(lines, "native_mob_apply_actor", 1, "apply.json");
        lines.addAll(List.of("tick 60", "entities"));
        GameRun.Result restarted = GameRun.play(dir, lines.toArray(String[]::new));

        // The library entry survives the restart with its id, its pattern name and one pattern.
        assertEquals("{\"entries\":[{\"id\":\"" + library + "\",\"name\":\"Slash\",\"patterns\":1}]}", reply(restarted, "library_list"));
        assertTrue(reply(restarted, "library_load").matches("\\{\"document\":\\{.*\"schema\":\"lorvifen.battleworks.v1\",.*\"displayName\":\"Slash\".*"),
                restarted.output());
        assertTrue(reply(restarted, "native_mob_apply_actor").contains("\"name\":\"Captain\",\"model\":\"builtin:default_zombie\""), restarted.output());
        // The patrol leads the mob from its home at the player's feet to its one point, 3 blocks east.
        assertTrue(restarted.output().matches("(?s).*\\[entity] 1 lorvifen_battleworks:mob 'Captain' health=30\\.0/30\\.0 pos=\\((2\\.[5-9]|3\\.[0-4]).*"),
                restarted.output());
    }
}
