/* Stand-in for Minecraft's ArmedEntityRenderState: a living entity that swings its arms, with how far the swing is (0 to 1). */
package net.minecraft.client.renderer.entity.state;

public class ArmedEntityRenderState extends LivingEntityRenderState {
    public float swingAnimation;
}
