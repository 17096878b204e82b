/* Stand-in for Minecraft's HumanoidRenderState: an armed two-legged entity, crouching or not. */
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends ArmedEntityRenderState {
    public boolean isCrouching;
}
