/*
 * Plays scripted game runs through GameRun and checks the payload and chat lines that the
 * Battleworks editor's server side prints in reply. Each script mixes commands, player actions and
 * raw sends prefixed by NET with the lines upload builds to send a file from the temp directory.
 * script joins these groups in argument order, so the replies can be checked in the order the
 * requests were issued. withFiles seeds the directory before play starts, including a file placed
 * directly in the game's patterns folder.
 */
package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Battleworks editor's server side, driven as a player and the editor client would. */
class BattleworkEditorTest {
    /**
     * Prefix of a script line that sends a raw payload on the battleworks channel: the packet name
     * follows it, then any argument, such as s:notes.json or i:2.
     */
    private static final String NET = "send lorvifen_battleworks:battleworks/";
    /**
     * A minimal valid combat document with one hitbox, slash, and one pattern whose 10-tick action
     * fires event hit at tick 3 with a hitbox action naming slash; bad.json is derived from it by
     * turning that reference into nope.
     */
    private static final String EMBER = "{\"schema\":\"lorvifen.battleworks.v1\",\"id\":\"ember\",\"hitboxes\":[{\"id\":\"slash\",\"damage\":4}],"
            + "\"patterns\":[{\"id\":\"swing\",\"action\":{\"ticks\":10,\"events\":[{\"id\":\"hit\",\"at\":3,"
            + "\"actions\":[{\"type\":\"lorvifen_battleworks:hitbox\",\"params\":{\"hitboxId\":\"slash\"}}]}]}}]}";

    /**
     * Turns GameRun.upload's lines into an array for script; entityId -1 is used for requests tied
     * to no entity, and path is what the server sees, while file is the local file in dir.
     */
    private static String[] upload(String name, String kind, int entityId, String path, String file) {
        return GameRun.upload(name, kind, entityId, path, file).toArray(String[]::new);
    }

    /**
     * Flattens the groups in argument order into one script, so literal lines and upload lines can
     * be interleaved.
     */
    private static String[] script(String[]... parts) {
        return java.util.Arrays.stream(parts).flatMap(java.util.Arrays::stream).toArray(String[]::new);
    }

    /**
     * Writes a valid document, one whose root is an array, and one with a dangling hitbox
     * reference; notes.json goes into the game's patterns folder as a file that is present but is
     * not a combat document.
     */
    private static Path withFiles(Path dir) throws IOException {
        Files.writeString(dir.resolve("ember.json"), EMBER);
        Files.writeString(dir.resolve("array.json"), "[1,2]");
        Files.writeString(dir.resolve("bad.json"), EMBER.replace("\"hitboxId\":\"slash\"", "\"hitboxId\":\"nope\""));
        Path patterns = Files.createDirectories(dir.resolve("game/config/lorvifen_rpg_maker/mobs/patterns"));
        Files.writeString(patterns.resolve("notes.json"), "{\"hello\":1}");
        return dir;
    }

    @Test
    void editorItemOpensTheEditorForACreativePlayerOnly(@TempDir Path dir) throws Exception {
        // The two uses run twice: in creative, use opens the editor with no entity (-1) and use
        // nearest opens it on the pig (entity 2); in survival neither opens it, so exactly two
        // download_start payloads are expected.
        GameRun.Result run = GameRun.play(dir, "/give @s lorvifen_battleworks:editor", "/summon minecraft:pig 2 0 0",
                "use", "use nearest", "/gamemode survival", "use", "use nearest");
        List<String> opened = run.lines("[payload] lorvifen_battleworks:battleworks/download_start");
        assertEquals(2, opened.size(), run.output());
        assertTrue(opened.get(0).contains("kind=open_document, entityId=-1, path=@selector"), run.output());
        assertTrue(opened.get(1).contains("kind=open_document, entityId=2, path=@selector"), run.output());
    }

    @Test
    void documentsAreListedLoadedSavedAndRefused(@TempDir Path dir) throws Exception {
        GameRun.Result run = GameRun.play(withFiles(dir), script(new String[] {
                NET + "request_json s:battleworks_default.json",
                NET + "request_json s:notes.json",
                NET + "request_json s:../escape.json"},
                upload("a", "save_json", -1, "bosses/ember.json", "ember.json"),
                upload("b", "save_json", -1, "../ember.json", "ember.json"),
                upload("c", "save_json", -1, "array.json", "array.json"),
                upload("d", "save_json", -1, "bad.json", "bad.json"),
                new String[] {NET + "request_json_list", "/summon minecraft:pig 2 0 0", NET + "request_document i:2"}));
        // The bundled default document is served by name, and the byte count pins its exact
        // uncompressed size, so any edit to it changes this number.
        assertTrue(run.has("kind=json_data, entityId=-1, path=battleworks_default.json, uncompressedBytes=9097"), run.output());
        assertTrue(run.has("[chat] Battleworks: failed to load notes.json"), run.output());
        // A missing file and a path that leaves the patterns folder both fail with the same chat
        // message as notes.json.
        assertTrue(run.has("[chat] Battleworks: failed to load ../escape.json"), run.output());
        assertTrue(run.has("TransferResult[kind=save_json, entityId=-1, path=bosses/ember.json, success=true, message=JSON saved.]"), run.output());
        assertTrue(run.has("[chat] Battleworks: save rejected: Not a combat document path."), run.output());
        assertTrue(run.has("[chat] Battleworks: save rejected: JSON root must be an object."), run.output());
        // The validator names the failing field by its full JSON path from the document root.
        assertTrue(run.has("[chat] Battleworks: save rejected: patterns[0].action.events[0].actions[0].params.hitboxId: Unknown hitbox: nope"), run.output());
        // Matched only by prefix: saved documents are listed after the bundled default, with
        // builtin/ entries following.
        assertTrue(run.has("JsonList[entries=[battleworks_default.json, bosses/ember.json, builtin/"), run.output());
        // The pig has no binding yet, so its document request answers with an empty path.
        assertTrue(run.has("kind=open_document, entityId=2, path=, "), run.output());
        Path saved = run.gameDir().resolve("config/lorvifen_rpg_maker/mobs/patterns/bosses/ember.json");
        // The saved file is pretty-printed, with a space after each colon.
        assertTrue(Files.readString(saved).contains("\"id\": \"ember\""), run.output());
        // The refused ../ember.json wrote nothing one folder above patterns.
        assertTrue(Files.notExists(run.gameDir().resolve("config/lorvifen_rpg_maker/mobs/ember.json")));
    }

    @Test
    void battleworkIsBoundToAnNpcAndRemoved(@TempDir Path dir) throws Exception {
        String act = "/editor_action battleworks ";
        // save_document binds the pig to bosses/ember.json. Removal then clears the binding, apply
        // rebinds it from a path under mobs/patterns, two bad paths are refused, and removal in
        // survival is refused.
        GameRun.Result run = GameRun.play(withFiles(dir), script(new String[] {"/summon minecraft:pig 2 0 0"},
                upload("a", "save_document", 2, "bosses/ember.json", "ember.json"),
                new String[] {
                        act + "remove_battlework 2 {}", NET + "request_document i:2",
                        act + "apply_battlework 2 {\"path\":\"mobs/patterns/bosses/ember.json\"}", NET + "request_document i:2",
                        act + "apply_battlework 2 {\"path\":\"../x.json\"}",
                        act + "apply_battlework 2 {\"path\":\"notes.json\"}",
                        "/gamemode survival", act + "remove_battlework 2 {}"}));
        // The binding is reported relative to the patterns folder, without the mobs/patterns/
        // prefix of the apply argument.
        assertTrue(run.has("BoundPath[entityId=2, path=bosses/ember.json]"), run.output());
        assertTrue(run.has("TransferResult[kind=save_document, entityId=2, path=bosses/ember.json, success=true"), run.output());
        List<String> opened = run.lines("[payload] lorvifen_battleworks:battleworks/download_start");
        assertEquals(2, opened.size(), run.output());
        assertTrue(opened.get(0).contains("entityId=2, path=, "), "removed: " + run.output());
        assertTrue(opened.get(1).contains("entityId=2, path=bosses/ember.json, "), "applied: " + run.output());
        // subList(1, 8) skips the first chat line and takes the next seven, in the order the
        // script issued the actions.
        assertEquals(List.of("[chat] Battleworks: combat work saved to NPC.", "[chat] Battleworks: combat work removed.",
                "[chat] Battleworks: applied ember.", "[chat] Battleworks: apply rejected: Invalid Battlework path.",
                "[chat] Battleworks: apply rejected: Selected file is not a Battlework document.",
                "[chat] Set own game mode to Survival Mode", "[chat] Battleworks: creative mode required."),
                run.lines("[chat] ").subList(1, 8), run.output());
    }
}
