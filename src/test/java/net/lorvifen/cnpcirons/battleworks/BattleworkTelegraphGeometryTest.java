/*
 * Checks the ground outlines drawn as telegraphs for hitbox shapes: outline takes a hitbox and the
 * owner's facing yaw and returns sampled x/z points. The tests fix the point count for each shape
 * and use the extent helper to measure each outline's bounding box.
 */
package net.lorvifen.cnpcirons.battleworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class BattleworkTelegraphGeometryTest {
    /**
     * offsetZ is set to 0 so that only a test that sets it shifts the outline.
     */
    private static BattleworkDocument.Hitbox hitbox(String shape) {
        BattleworkDocument.Hitbox hitbox = new BattleworkDocument.Hitbox();
        hitbox.shape = shape;
        hitbox.offsetZ = 0;
        return hitbox;
    }

    /**
     * Returns the minimum x, maximum x, minimum z and maximum z, in that order.
     */
    private static double[] extent(List<BattleworkTelegraphGeometry.Point> points) {
        return new double[] {
                points.stream().mapToDouble(BattleworkTelegraphGeometry.Point::x).min().orElseThrow(),
                points.stream().mapToDouble(BattleworkTelegraphGeometry.Point::x).max().orElseThrow(),
                points.stream().mapToDouble(BattleworkTelegraphGeometry.Point::z).min().orElseThrow(),
                points.stream().mapToDouble(BattleworkTelegraphGeometry.Point::z).max().orElseThrow()};
    }

    @Test
    void sphereIsARingAroundTheTurnedOffset() {
        BattleworkDocument.Hitbox sphere = hitbox("sphere");
        sphere.radius = 2;
        // Facing 90 turns the forward offset of 1 onto -x, so the ring centres on (-1, 0), and the
        // hitbox's own yaw of 45 leaves that centre where it is.
        sphere.offsetZ = 1;
        sphere.yaw = 45;
        List<BattleworkTelegraphGeometry.Point> ring = BattleworkTelegraphGeometry.outline(sphere, 90);
        assertEquals(48, ring.size());
        for (BattleworkTelegraphGeometry.Point p : ring) assertEquals(2, Math.hypot(p.x() + 1, p.z()), 1e-9, "centred on (-1, 0), facing -x");
        // A null hitbox gives an empty outline.
        assertTrue(BattleworkTelegraphGeometry.outline(null, 0).isEmpty());
    }

    @Test
    void boxOutlineFollowsItsHullAndTurnsWithYaw() {
        BattleworkDocument.Hitbox box = hitbox("box");
        box.width = 2;
        box.depth = 4;
        // Width 2 and depth 4 at facing 0 span x from -1 to 1 and z from -2 to 2.
        List<BattleworkTelegraphGeometry.Point> ahead = BattleworkTelegraphGeometry.outline(box, 0);
        assertEquals(48, ahead.size(), "four hull edges of twelve samples");
        double[] e = extent(ahead);
        assertEquals(-1, e[0], 1e-9);
        assertEquals(1, e[1], 1e-9);
        assertEquals(-2, e[2], 1e-9);
        assertEquals(2, e[3], 1e-9);
        // Dividing |z| by 2 scales the 2-by-4 rectangle to a unit square, so a point on its edge
        // gives exactly 1.
        for (BattleworkTelegraphGeometry.Point p : ahead)
            assertEquals(1, Math.max(Math.abs(p.x()), Math.abs(p.z()) / 2), 1e-9, "every sample lies on the rectangle");
        // Facing 90 swaps the spans, so x now reaches 2 and z reaches 1.
        double[] turned = extent(BattleworkTelegraphGeometry.outline(box, 90));
        assertEquals(2, turned[1], 1e-9);
        assertEquals(1, turned[3], 1e-9);
    }

    @Test
    void capsuleUsesThicknessAndSweepWidensEachSample() {
        BattleworkDocument.Hitbox capsule = hitbox("capsule");
        capsule.thickness = 0.5;
        capsule.height = 3;
        // Pitch 90 lays the capsule flat, so its z reach is half of height 3 and its x reach
        // equals the thickness 0.5.
        capsule.pitch = 90;
        double[] lying = extent(BattleworkTelegraphGeometry.outline(capsule, 0));
        assertEquals(1.5, lying[3], 1e-6, "a capsule pitched flat reaches its full half-height");
        assertEquals(0.5, lying[1], 1e-6);
        BattleworkDocument.Hitbox sweep = hitbox("sweep");
        sweep.sweepSteps = 3;
        // Three sweep steps give 24 points.
        assertEquals(24, BattleworkTelegraphGeometry.outline(sweep, 0).size(), "eight points per arc sample");
    }
}
