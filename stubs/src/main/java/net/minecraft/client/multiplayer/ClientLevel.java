/* Stand-in for Minecraft's ClientLevel: the client's copy of the world. */
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }

    /** Client particles go to the client's particle engine. */
    public void addParticle(net.minecraft.core.particles.ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        net.minecraft.client.Minecraft.getInstance().particleEngine.createParticle(options, x, y, z, xd, yd, zd);
    }
}
