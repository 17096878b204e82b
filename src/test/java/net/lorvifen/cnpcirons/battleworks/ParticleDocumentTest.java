/*
 * Checks how ParticleDocument parses, clamps, copies and writes JSON. parse refuses any text that
 * is not a particle-schema object holding an effect object, and otherwise clamps the effect. of
 * copies an effect, and toJson writes a form that parse reads back unchanged.
 */
package net.lorvifen.cnpcirons.battleworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ParticleDocumentTest {
    @Test
    void parseRefusesAnythingButAParticleDocument() {
        // Null, malformed text, an array, the battle schema, a missing effect, an effect given as
        // an array and a non-numeric duration each throw IllegalArgumentException.
        for (String bad : new String[] {null, "{broken", "[1]",
                "{\"schema\":\"lorvifen.battleworks.v1\",\"effect\":{}}",
                "{\"schema\":\"lorvifen.battleworks.particle.v1\"}",
                "{\"schema\":\"lorvifen.battleworks.particle.v1\",\"effect\":[]}",
                "{\"schema\":\"lorvifen.battleworks.particle.v1\",\"effect\":{\"durationTicks\":\"long\"}}"}) {
            assertThrows(IllegalArgumentException.class, () -> ParticleDocument.parse(bad), String.valueOf(bad));
        }
    }

    @Test
    void parseClampsTheEffect() {
        // Clamping on parse: the id is lower-cased and its space becomes an underscore, and
        // duration 9000 drops to 600. The null layer is dropped and end tick 5000 drops to 599. An
        // unknown emission type becomes the shape emitter, and the particleFile parameter is
        // removed.
        ParticleDocument document = ParticleDocument.parse("{\"schema\":\"lorvifen.battleworks.particle.v1\",\"effect\":"
                + "{\"id\":\"Ring FX\",\"durationTicks\":9000,\"layers\":[null,{\"endTick\":5000,"
                + "\"emission\":{\"type\":\"x\",\"params\":{\"particleFile\":\"a.json\",\"shape\":\"ring\"}}}]}}");
        BattleworkParticleEffect effect = document.effect;
        assertEquals("ring_fx", effect.id);
        assertEquals(600, effect.durationTicks);
        assertEquals(1, effect.layers.size());
        assertEquals(599, effect.layers.get(0).endTick);
        assertEquals("lorvifen_battleworks:particle_shape", effect.layers.get(0).emission.type);
        assertFalse(effect.layers.get(0).emission.params.containsKey("particleFile"));
    }

    @Test
    void ofCopiesAndToJsonRoundTrips() {
        BattleworkParticleEffect source = ParticleDocument.example().effect;
        ParticleDocument copy = ParticleDocument.of(source);
        // Changing the source after of leaves the copy's layers and parameters untouched, so of
        // makes a deep copy.
        source.layers.get(0).emission.params.put("radius", 9.0);
        source.layers.clear();
        assertEquals(2, copy.effect.layers.size());
        assertEquals(2.0, copy.effect.layers.get(0).emission.decimal("radius", 0));

        // toJson resets the schema on the document itself, and a duration of -4 comes back from
        // parse as 1.
        copy.schema = "other";
        copy.effect.durationTicks = -4;
        ParticleDocument again = ParticleDocument.parse(copy.toJson());
        assertEquals(ParticleDocument.SCHEMA, copy.schema);
        assertEquals(1, again.effect.durationTicks);
        // A second round trip gives the same text.
        assertEquals(copy.toJson(), again.toJson());
        // of(null) gives an effect with no layers.
        assertTrue(ParticleDocument.of(null).effect.layers.isEmpty());
    }
}
