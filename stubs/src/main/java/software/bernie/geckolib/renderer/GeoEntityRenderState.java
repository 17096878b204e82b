/* Stand-in for what a GeckoLib entity renderer keeps for one frame: the entity, its body yaw and the partial tick. */
package software.bernie.geckolib.renderer;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public class GeoEntityRenderState extends EntityRenderState {
    public Entity entity;
    public float yaw;
    public float partialTick;
}
