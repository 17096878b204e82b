/* Stand-in for PlayerAnimLib's RenderUtil: moves a vanilla model part's pose into a bone and back. */
package com.zigythebird.playeranim.util;

import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public final class RenderUtil {
    private RenderUtil() {
    }

    /** The bone takes the part's rotation and scale, and its offset from its initial position (y up). */
    public static void copyVanillaPart(ModelPart part, PlayerAnimBone bone) {
        PartPose initial = part.getInitialPose();
        bone.setPosX(part.x - initial.x());
        bone.setPosY(-(part.y - initial.y()));
        bone.setPosZ(part.z - initial.z());
        bone.setRotX(part.xRot);
        bone.setRotY(part.yRot);
        bone.setRotZ(part.zRot);
        bone.setScaleX(part.xScale);
        bone.setScaleY(part.yScale);
        bone.setScaleZ(part.zScale);
    }

    /** The part takes the bone's rotation and scale, placed at the given initial position plus the bone's offset. */
    public static void translatePartToBone(ModelPart part, PlayerAnimBone bone, PartPose initialPose) {
        part.x = initialPose.x() + bone.getPosX();
        part.y = initialPose.y() - bone.getPosY();
        part.z = initialPose.z() + bone.getPosZ();
        part.xRot = bone.getRotX();
        part.yRot = bone.getRotY();
        part.zRot = bone.getRotZ();
        part.xScale = bone.getScaleX();
        part.yScale = bone.getScaleY();
        part.zScale = bone.getScaleZ();
    }
}
