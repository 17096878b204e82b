/* Stand-in for Minecraft's EntityRenderState: what an entity renderer extracted from an entity for one frame. */
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;

public class EntityRenderState {
    /** No outline. */
    public static final int NO_OUTLINE = 0;

    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public boolean isInvisible;
    /** Packed block and sky light; full bright until extracted. */
    public int lightCoords = 15728880;
    public int outlineColor = NO_OUTLINE;
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();
    public Component nameTag;

    /** One block-sized piece of the shadow under the entity, relative to it. */
    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, float alpha) {
    }
}
