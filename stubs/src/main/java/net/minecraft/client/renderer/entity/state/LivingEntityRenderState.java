/* Stand-in for Minecraft's LivingEntityRenderState: a living entity's body and head angles, hurt and death state for one frame. */
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    /** Body yaw in degrees. */
    public float bodyRot;
    /** Head yaw relative to the body, in degrees. */
    public float yRot;
    /** Head pitch in degrees. */
    public float xRot;
    public float deathTime;
    public boolean hasRedOverlay;
    public float scale = 1.0F;
}
