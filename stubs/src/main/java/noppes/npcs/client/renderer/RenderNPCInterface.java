/*
 * Stand-in for CustomNPCs' RenderNPCInterface: draws an NPC with the classic player model and the
 * default skin. With no 3D text here, a name tag draws nothing.
 */
package noppes.npcs.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import noppes.npcs.client.model.ModelClassicPlayer;
import noppes.npcs.entity.EntityNPCInterface;

public class RenderNPCInterface<T extends EntityNPCInterface> extends MobRenderer<T, AvatarRenderState, PlayerModel> {
    private static final Identifier SKIN = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");

    public RenderNPCInterface(EntityRendererProvider.Context context) {
        super(context, new ModelClassicPlayer(PlayerModel.createPlayerLayer(false), false), 0.5F);
    }

    @Override
    public AvatarRenderState createRenderState() { return new AvatarRenderState(); }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) { return SKIN; }

    public void renderNameTag(T npc, Component name, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    }
}
