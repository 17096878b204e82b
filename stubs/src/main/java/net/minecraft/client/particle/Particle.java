/*
 * Stand-in for Minecraft's Particle: a client-only speck with a position, a velocity and a life
 * span. Each tick it ages, falls by its gravity, moves (stopping on the flat ground of the level)
 * and slows by its friction; it is removed once its life span is over.
 */
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

public abstract class Particle {
    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
        if (onGround) {
            xd *= 0.7F;
            zd *= 0.7F;
        }
    }

    /** Moves by the amount; with physics on, the particle cannot sink below the level's floor. */
    public void move(double dx, double dy, double dz) {
        double floor = level == null ? Double.NEGATIVE_INFINITY : level.getFloorY();
        double target = y + dy;
        onGround = false;
        if (hasPhysics && target <= floor && dy < 0.0) {
            target = floor;
            yd = 0.0;
            onGround = true;
        }
        setPos(x + dx, target, z + dz);
    }

    public abstract ParticleRenderType getGroup();

    public void remove() { removed = true; }

    public boolean isAlive() { return !removed; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", Pos (" + x + "," + y + "," + z + "), Age " + age;
    }
}
