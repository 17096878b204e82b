/*
 * Lists the bundled model rows, expects 31 of them, and for each one reads its data by id and
 * builds its geometry. Each clip key among idle, walk, attack, spawn, hurt and death that the data
 * names must exist as a clip in that geometry.
 */
package net.lorvifen.cnpcirons.battleworks.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

/** Every model the Mob Presets screen lists can be picked: its files read, and its geometry holds the clips it names. */
class BattleworkBundledModelsTest {
    @Test
    void everyListedModelReadsWithItsClips() throws Exception {
        JsonArray rows = new JsonArray();
        BattleworkBundledModels.append(rows);
        assertEquals(31, rows.size());
        for (JsonElement row : rows) {
            String reference = row.getAsJsonObject().get("id").getAsString();
            JsonObject data = BattleworkBundledModels.read(reference);
            BattleworkModelGeometry geometry = BattleworkModelGeometry.read(data);
            for (String clip : new String[] {"idle", "walk", "attack", "spawn", "hurt", "death"}) {
                // Keys absent from the data are skipped; the failure message names the reference
                // and the key.
                if (data.has(clip)) assertTrue(geometry.hasClip(data.get(clip).getAsString()), reference + " " + clip);
            }
        }
    }
}
