/*
 * Stand-in for Minecraft's ItemInHandRenderer: draws the item an entity holds. With no item
 * models here, an item is a flat 1/2-block square of its item texture, centred on the pose.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    /**
     * The display context and the entity are ignored in this stub, whereas Minecraft resolves the
     * item's model for that context and holder and applies its display transform.
     */
    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, boolean leftHand,
            PoseStack pose, MultiBufferSource buffers, int light) {
        if (stack.isEmpty()) return;
        Identifier item = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (item == null) return;
        Identifier texture = Identifier.fromNamespaceAndPath(item.getNamespace(), "textures/item/" + item.getPath() + ".png");
        VertexConsumer buffer = buffers.getBuffer(RenderTypes.entityCutout(texture));
        PoseStack.Pose last = pose.last();
        float[][] corners = {{-0.25F, -0.25F, 0, 1}, {0.25F, -0.25F, 1, 1}, {0.25F, 0.25F, 1, 0}, {-0.25F, 0.25F, 0, 0}};
        for (float[] corner : corners) {
            float u = leftHand ? 1.0F - corner[2] : corner[2];
            buffer.addVertex(last, corner[0], corner[1], 0.0F).setColor(-1).setUv(u, corner[3])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(last, 0.0F, 0.0F, 1.0F);
        }
    }
}
