/*
 * Stand-in for PlayerAnimLib's PlayerAnimBone: one bone's transform while animations are applied:
 * offset from its rest position (1/16 blocks, y up), rotation (radians) and scale.
 */
package com.zigythebird.playeranimcore.bones;

public class PlayerAnimBone {
    private final String name;
    private float posX;
    private float posY;
    private float posZ;
    private float rotX;
    private float rotY;
    private float rotZ;
    private float scaleX = 1;
    private float scaleY = 1;
    private float scaleZ = 1;

    public PlayerAnimBone(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public float getPosX() { return posX; }

    public float getPosY() { return posY; }

    public float getPosZ() { return posZ; }

    public void setPosX(float posX) { this.posX = posX; }

    public void setPosY(float posY) { this.posY = posY; }

    public void setPosZ(float posZ) { this.posZ = posZ; }

    public float getRotX() { return rotX; }

    public float getRotY() { return rotY; }

    public float getRotZ() { return rotZ; }

    public void setRotX(float rotX) { this.rotX = rotX; }

    public void setRotY(float rotY) { this.rotY = rotY; }

    public void setRotZ(float rotZ) { this.rotZ = rotZ; }

    public float getScaleX() { return scaleX; }

    public float getScaleY() { return scaleY; }

    public float getScaleZ() { return scaleZ; }

    public void setScaleX(float scaleX) { this.scaleX = scaleX; }

    public void setScaleY(float scaleY) { this.scaleY = scaleY; }

    public void setScaleZ(float scaleZ) { this.scaleZ = scaleZ; }
}
