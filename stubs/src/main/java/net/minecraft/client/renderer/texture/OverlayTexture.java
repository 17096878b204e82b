/* Stand-in for Minecraft's OverlayTexture: packs the overlay coordinates (white flash, red hurt tint) a vertex carries. */
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** No flash (u 0) and no hurt tint (v 10). */
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }

    /** u from the white flash amount (0..1), v 3 while hurt and 10 otherwise. */
    public static int pack(float whiteOverlay, boolean hurt) {
        return pack((int) (whiteOverlay * 15.0F), hurt ? 3 : 10);
    }
}
