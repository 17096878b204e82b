/*
 * Stand-in for Minecraft's SingleQuadParticle: a particle drawn as one square facing the camera,
 * with a size, a colour, a roll and a region (u0..u1, v0..v1) of its layer's texture atlas.
 */
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll;
    protected float oRoll;
    protected float u0;
    protected float u1 = 1.0F;
    protected float v0;
    protected float v1 = 1.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    @Override
    public void tick() {
        oRoll = roll;
        super.tick();
    }

    /** Adds this particle's square, turned to face the camera, to the state. */
    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        Quaternionf facing = new Quaternionf(camera.rotation());
        if (roll != 0.0F) facing.rotateZ(oRoll + (roll - oRoll) * partialTick);
        Vec3 origin = camera.position();
        float px = (float) (xo + (x - xo) * partialTick - origin.x);
        float py = (float) (yo + (y - yo) * partialTick - origin.y);
        float pz = (float) (zo + (z - zo) * partialTick - origin.z);
        int color = Math.round(alpha * 255.0F) << 24 | Math.round(rCol * 255.0F) << 16
                | Math.round(gCol * 255.0F) << 8 | Math.round(bCol * 255.0F);
        state.add(getLayer(), px, py, pz, facing, getQuadSize(partialTick), u0, u1, v0, v1, color, getLightColor(partialTick));
    }

    public float getQuadSize(float partialTick) { return quadSize; }

    /** Full brightness: the stand-in level is lit everywhere. */
    protected int getLightColor(float partialTick) { return 15728880; }

    public void setColor(float red, float green, float blue) {
        rCol = red;
        gCol = green;
        bCol = blue;
    }

    protected abstract Layer getLayer();

    @Override
    public ParticleRenderType getGroup() { return ParticleRenderType.SINGLE_QUADS; }

    /** Which atlas a quad particle's texture comes from, and whether it is see-through. */
    public record Layer(boolean translucent, Identifier textureAtlasLocation) {
        private static final Identifier BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
        private static final Identifier ITEMS = Identifier.withDefaultNamespace("textures/atlas/items.png");
        private static final Identifier PARTICLES = Identifier.withDefaultNamespace("textures/atlas/particles.png");
        public static final Layer OPAQUE_TERRAIN = new Layer(false, BLOCKS);
        public static final Layer OPAQUE_ITEMS = new Layer(false, ITEMS);
        public static final Layer OPAQUE = new Layer(false, PARTICLES);
        public static final Layer TRANSLUCENT = new Layer(true, PARTICLES);
    }
}
