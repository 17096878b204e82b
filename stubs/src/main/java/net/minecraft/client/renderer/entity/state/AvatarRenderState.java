/* Stand-in for Minecraft's AvatarRenderState: a player-shaped entity. */
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends HumanoidRenderState {
}
