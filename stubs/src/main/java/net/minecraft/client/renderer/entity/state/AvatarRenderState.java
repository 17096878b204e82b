/* Stand-in for Minecraft's AvatarRenderState: a player-shaped entity, with slim or wide arms. */
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends HumanoidRenderState {
    public boolean slim;
}
