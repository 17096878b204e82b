/*
 * Stand-in for Minecraft's ClientLevel: the client's copy of the world. It holds a copy of each
 * server entity (same id, UUID and type) that syncFrom keeps in step with the server, as the
 * game's entity packets do.
 */
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }

    /** Client particles go to the client's particle engine. */
    public void addParticle(net.minecraft.core.particles.ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        net.minecraft.client.Minecraft.getInstance().particleEngine.createParticle(options, x, y, z, xd, yd, zd);
    }

    /** Puts an entity into the client's world under its id. */
    public void addEntity(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
    }

    /**
     * Brings the client's copies up to the server level: the game time, a new copy for each new
     * entity, then each copy's position, motion, rotation (not the local player's), synced data,
     * custom name, health (and a player's abilities and inventory); a copy whose entity is gone is
     * removed.
     */
    public void syncFrom(Level server) {
        gameTime = server.getGameTime();
        for (Entity source : server.entitiesForRendering()) {
            Entity copy = getEntity(source.getId());
            if (copy == null) {
                copy = source.getType().create(this, EntitySpawnReason.LOAD);
                if (copy == null) continue;
                copy.setId(source.getId());
                copy.setUUID(source.getUUID());
                addEntity(copy);
            }
            copyState(source, copy);
        }
        for (Entity copy : List.copyOf(entities.values())) {
            Entity source = server.getEntity(copy.getId());
            if (source == null || source.isRemoved()) copy.remove(Entity.RemovalReason.DISCARDED);
        }
    }

    private static void copyState(Entity source, Entity copy) {
        copy.setPos(source.getX(), source.getY(), source.getZ());
        copy.xo = source.xo;
        copy.yo = source.yo;
        copy.zo = source.zo;
        if (copy instanceof LocalPlayer) {
            // The client owns its player's rotation (Main sends it to the server each client tick).
            copy.yRotO = copy.getYRot();
            copy.xRotO = copy.getXRot();
        } else {
            copy.setYRot(source.getYRot());
            copy.setXRot(source.getXRot());
            copy.yRotO = source.yRotO;
            copy.xRotO = source.xRotO;
        }
        copy.setDeltaMovement(source.getDeltaMovement());
        copy.setOnGround(source.onGround());
        copy.tickCount = source.tickCount;
        copy.getEntityData().assignValues(source.getEntityData());
        copy.setCustomName(source.getCustomName());
        if (source instanceof LivingEntity from && copy instanceof LivingEntity to) {
            AttributeInstance maxHealth = to.getAttribute(Attributes.MAX_HEALTH);
            if (maxHealth != null && to.getMaxHealth() != from.getMaxHealth()) maxHealth.setBaseValue(from.getMaxHealth());
            to.setHealth(from.getHealth());
            to.yHeadRot = from.yHeadRot;
            to.yHeadRotO = from.yHeadRotO;
            to.yBodyRot = from.yBodyRot;
            to.yBodyRotO = from.yBodyRotO;
            to.hurtTime = from.hurtTime;
            to.deathTime = from.deathTime;
        }
        if (source instanceof Player from && copy instanceof Player to) {
            to.getAbilities().instabuild = from.getAbilities().instabuild;
            to.getAbilities().mayfly = from.getAbilities().mayfly;
            to.getAbilities().invulnerable = from.getAbilities().invulnerable;
            for (int slot = 0; slot < from.getInventory().getContainerSize(); slot++) {
                to.getInventory().setItem(slot, from.getInventory().getItem(slot).copy());
            }
            to.getInventory().setSelectedSlot(from.getInventory().getSelectedSlot());
        }
    }
}
