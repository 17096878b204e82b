/*
 * Stand-in for Minecraft's HumanoidModel: head (with hat), body, two arms and two legs. setupAnim
 * turns the head to the state's look angles and swings the main arm while attacking.
 */
package net.minecraft.client.model;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public class HumanoidModel<T extends HumanoidRenderState> extends EntityModel<T> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    public HumanoidModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.hat = head.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /**
     * Only look angles, the attack swing and crouching move parts in this stub, while Minecraft's
     * HumanoidModel also swings the limbs while walking and applies held-item arm poses.
     */
    @Override
    public void setupAnim(T state) {
        super.setupAnim(state);
        head.yRot = state.yRot * ((float) Math.PI / 180.0F);
        head.xRot = state.xRot * ((float) Math.PI / 180.0F);
        if (state.swingAnimation > 0.0F) {
            float swing = (float) Math.sin(state.swingAnimation * Math.PI);
            // This stub always swings the right arm, while Minecraft picks the arm from the
            // state's attacking arm.
            rightArm.xRot -= swing * 1.2F;
            rightArm.yRot -= swing * 0.4F;
        }
        if (state.isCrouching) {
            body.xRot = 0.5F;
            head.y += 4.2F;
        }
    }

    /** Gives the other model this model's part poses. */
    public void copyPropertiesTo(HumanoidModel<?> other) {
        other.head.copyFrom(head);
        other.hat.copyFrom(hat);
        other.body.copyFrom(body);
        other.rightArm.copyFrom(rightArm);
        other.leftArm.copyFrom(leftArm);
        other.rightLeg.copyFrom(rightLeg);
        other.leftLeg.copyFrom(leftLeg);
    }

    /** The parts of a standard humanoid body (sizes in 1/16 blocks, y down from the top of the head at 0). */
    public static ModelPart createBodyLayer() {
        return root(Map.of(
                "head", part(PartPose.ZERO, box(-4, -8, -4, 8, 8, 8), Map.of("hat", part(PartPose.ZERO, box(-4.5F, -8.5F, -4.5F, 9, 9, 9), Map.of()))),
                "body", part(PartPose.ZERO, box(-4, 0, -2, 8, 12, 4), Map.of()),
                "right_arm", part(PartPose.offset(-5, 2, 0), box(-3, -2, -2, 4, 12, 4), Map.of()),
                "left_arm", part(PartPose.offset(5, 2, 0), box(-1, -2, -2, 4, 12, 4), Map.of()),
                "right_leg", part(PartPose.offset(-1.9F, 12, 0), box(-2, 0, -2, 4, 12, 4), Map.of()),
                "left_leg", part(PartPose.offset(1.9F, 12, 0), box(-2, 0, -2, 4, 12, 4), Map.of())));
    }

    static ModelPart root(Map<String, ModelPart> children) {
        return new ModelPart(List.of(), new java.util.TreeMap<>(children));
    }

    static ModelPart.Cube box(float x, float y, float z, float width, float height, float depth) {
        return new ModelPart.Cube(x, y, z, x + width, y + height, z + depth);
    }

    static ModelPart part(PartPose pose, ModelPart.Cube cube, Map<String, ModelPart> children) {
        ModelPart part = new ModelPart(List.of(cube), children);
        part.setInitialPose(pose);
        part.loadPose(pose);
        return part;
    }
}
