/*
 * Stand-in for Minecraft's PlayerModel: the humanoid model with its outer layer (jacket, sleeves,
 * pants) as parts of their own, and slim or wide arms.
 */
package net.minecraft.client.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    public final ModelPart jacket;

    /** Slim or wide arms are already in the parts (see createPlayerLayer). */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.leftSleeve = root.getChild("left_sleeve");
        this.rightSleeve = root.getChild("right_sleeve");
        this.leftPants = root.getChild("left_pants");
        this.rightPants = root.getChild("right_pants");
        this.jacket = root.getChild("jacket");
    }

    /** The outer layer follows the limbs it covers. */
    @Override
    public void setupAnim(AvatarRenderState state) {
        super.setupAnim(state);
        leftSleeve.copyFrom(leftArm);
        rightSleeve.copyFrom(rightArm);
        leftPants.copyFrom(leftLeg);
        rightPants.copyFrom(rightLeg);
        jacket.copyFrom(body);
    }

    /** A player body: the humanoid parts plus an outer layer half a unit larger; slim arms are 3 wide. */
    public static ModelPart createPlayerLayer(boolean slim) {
        ModelPart humanoid = HumanoidModel.createBodyLayer();
        Map<String, ModelPart> parts = new HashMap<>();
        for (String name : new String[] {"head", "body", "right_leg", "left_leg"}) parts.put(name, humanoid.getChild(name));
        float arm = slim ? 3 : 4;
        parts.put("right_arm", part(PartPose.offset(-5, 2, 0), box(1 - arm, -2, -2, arm, 12, 4)));
        parts.put("left_arm", part(PartPose.offset(5, 2, 0), box(-1, -2, -2, arm, 12, 4)));
        parts.put("right_sleeve", part(PartPose.offset(-5, 2, 0), box(1 - arm - 0.25F, -2.25F, -2.25F, arm + 0.5F, 12.5F, 4.5F)));
        parts.put("left_sleeve", part(PartPose.offset(5, 2, 0), box(-1.25F, -2.25F, -2.25F, arm + 0.5F, 12.5F, 4.5F)));
        parts.put("right_pants", part(PartPose.offset(-1.9F, 12, 0), box(-2.25F, -0.25F, -2.25F, 4.5F, 12.5F, 4.5F)));
        parts.put("left_pants", part(PartPose.offset(1.9F, 12, 0), box(-2.25F, -0.25F, -2.25F, 4.5F, 12.5F, 4.5F)));
        parts.put("jacket", part(PartPose.ZERO, box(-4.25F, -0.25F, -2.25F, 8.5F, 12.5F, 4.5F)));
        return root(parts);
    }

    private static ModelPart part(PartPose pose, ModelPart.Cube cube) {
        return part(pose, cube, Map.of());
    }
}
