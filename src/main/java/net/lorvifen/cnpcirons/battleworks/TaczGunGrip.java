/*
 * Describes where a gun sits on a model: a bone name plus a position offset and pitch, yaw and
 * roll. An empty bone means the bone is chosen automatically by resolve from a fixed priority list
 * of socket and right-hand names. valid bounds every field, and atBone and with return changed
 * copies since the record is immutable.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.Collection;
import java.util.List;

/**
 * Grip offset and rotation of a gun relative to a model bone.
 */
public record TaczGunGrip(String bone,
                          double x, double y, double z,
                          double pitch, double yaw, double roll) {
    /**
     * Empty bone with no offset or rotation, so resolve picks the first known socket the model
     * has.
     */
    public static final TaczGunGrip AUTO = new TaczGunGrip("", 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

    private static final List<String> SOCKETS = List.of(
            "gun_mount", "gun_socket", "weapon_mount", "gun",
            "right_hand_item", "rightHandItem", "right_hand", "rightHand", "hand_right",
            "right_arm", "rightArm", "RightArm", "arm_right");

    public TaczGunGrip {
        // A null bone is stored as an empty string, so the other methods never see null.
        bone = bone == null ? "" : bone;
    }

    public boolean valid() {
        // Bone names may be up to 128 characters with no control characters; offsets up to 256 and
        // angles up to 360 in either sign.
        return bone.length() <= 128 && bone.chars().noneMatch(Character::isISOControl)
                && Math.abs(x) <= 256 && Math.abs(y) <= 256 && Math.abs(z) <= 256
                && Math.abs(pitch) <= 360 && Math.abs(yaw) <= 360 && Math.abs(roll) <= 360;
    }

    public String resolve(Collection<String> bones) {
        // An explicit bone missing from the model resolves to an empty string rather than falling
        // back to a socket.
        if (!bone.isEmpty()) return bones.contains(bone) ? bone : "";
        // The first list entry present wins, so for bones {rightArm, gun} the result is gun.
        for (String candidate : SOCKETS) if (bones.contains(candidate)) return candidate;
        return "";
    }

    /** Returns whether the bone name is a left or right arm bone. */
    public static boolean arm(String boneName) {
        return boneName.equals("right_arm") || boneName.equals("rightArm")
                || boneName.equals("RightArm") || boneName.equals("arm_right")
                || boneName.equals("left_arm") || boneName.equals("leftArm")
                || boneName.equals("LeftArm") || boneName.equals("arm_left");
    }

    /** Returns whether the bone name is a left-side mount, arm or hand bone. */
    public static boolean left(String boneName) {
        return boneName.equals("left_gun_mount")
                || boneName.equals("left_arm") || boneName.equals("leftArm")
                || boneName.equals("LeftArm") || boneName.equals("arm_left")
                || boneName.equals("left_hand") || boneName.equals("leftHand")
                || boneName.equals("hand_left")
                || boneName.equals("left_hand_item") || boneName.equals("leftHandItem");
    }

    public TaczGunGrip atBone(String nextBone) { return new TaczGunGrip(nextBone, x, y, z, pitch, yaw, roll); }

    public TaczGunGrip with(Axis axis, double value) {
        return switch (axis) {
            case X -> new TaczGunGrip(bone, value, y, z, pitch, yaw, roll);
            case Y -> new TaczGunGrip(bone, x, value, z, pitch, yaw, roll);
            case Z -> new TaczGunGrip(bone, x, y, value, pitch, yaw, roll);
            case PITCH -> new TaczGunGrip(bone, x, y, z, value, yaw, roll);
            case YAW -> new TaczGunGrip(bone, x, y, z, pitch, value, roll);
            case ROLL -> new TaczGunGrip(bone, x, y, z, pitch, yaw, value);
        };
    }

    public enum Axis { X, Y, Z, PITCH, YAW, ROLL }
}
