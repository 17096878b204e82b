/*
 * Stand-in for Minecraft's MoveControl: turns a wanted position (or a strafe) into the mob's
 * facing and walking input for the tick. A wanted position lasts one tick; navigation sets it
 * again each tick while a path is followed.
 */
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected float strafeForwards;
    protected float strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public boolean hasWanted() { return operation == Operation.MOVE_TO; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.operation = Operation.MOVE_TO;
    }

    public void strafe(float forwards, float right) {
        this.operation = Operation.STRAFE;
        this.strafeForwards = forwards;
        this.strafeRight = right;
        this.speedModifier = 0.25;
    }

    public void tick() {
        float walkSpeed = (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        // Unlike Minecraft, a strafe is applied as given, without normalising its inputs or
        // checking for walkable ground ahead.
        if (operation == Operation.STRAFE) {
            mob.setSpeed(walkSpeed);
            mob.setZza(strafeForwards);
            mob.setXxa(strafeRight);
            operation = Operation.WAIT;
        } else if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX();
            double dz = wantedZ - mob.getZ();
            double distance = Math.sqrt(dx * dx + dz * dz);
            // Unlike Minecraft, which measures the 3D distance and switches to JUMPING when the
            // point is a step or more higher, this stub looks only horizontally and never jumps.
            if (distance < 5.0E-4) {
                mob.setZza(0);
                return;
            }
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0F));
            mob.setYBodyRot(mob.getYRot());
            // Never steps past the wanted point.
            mob.setSpeed((float) Math.min(walkSpeed, distance));
            mob.setZza(1.0F);
            mob.setXxa(0);
        } else {
            mob.setZza(0);
            mob.setXxa(0);
        }
    }

    protected float rotlerp(float from, float to, float maxStep) {
        float delta = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        delta = Math.max(-maxStep, Math.min(maxStep, delta));
        float result = from + delta;
        if (result < 0.0F) result += 360.0F;
        else if (result > 360.0F) result -= 360.0F;
        return result;
    }

    protected enum Operation {
        WAIT, MOVE_TO, STRAFE, JUMPING
    }
}
