/* Stand-in for Minecraft's WorldBorder: a square border around a centre (the vanilla 59,999,968 wide by default). */
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    public double getSize() { return size; }

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public void setSize(double size) { this.size = size; }

    public boolean isWithinBounds(double x, double z) {
        double half = size / 2.0;
        return x >= centerX - half && x < centerX + half && z >= centerZ - half && z < centerZ + half;
    }

    /** A block is inside when its whole column is. */
    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ()) && isWithinBounds(pos.getX() + 1.0 - 1.0E-7, pos.getZ() + 1.0 - 1.0E-7);
    }
}
