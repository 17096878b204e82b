/*
 * Stand-in for CustomNPCs' ModelData: the entity an NPC is drawn as when its display model names
 * another entity kind. The model entity is made once per kind and kept.
 */
package noppes.npcs;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import noppes.npcs.entity.EntityNPCInterface;

public class ModelData {
    /** Draw the model without the NPC's extra parts. */
    public boolean simpleRender;
    private String modelKind = "";
    private LivingEntity modelEntity;

    /** The entity to draw the NPC as, or null when it shows as the player-like default. */
    public LivingEntity getEntity(EntityNPCInterface npc) {
        String kind = npc.display.getModel();
        if (kind.isBlank()) return null;
        if (!kind.equals(modelKind)) {
            modelKind = kind;
            modelEntity = null;
            EntityType<?> type = EntityType.byString(kind).orElse(null);
            Entity created = type == null ? null : type.create(npc.level(), EntitySpawnReason.LOAD);
            if (created instanceof LivingEntity living) modelEntity = living;
        }
        if (modelEntity != null) modelEntity.snapTo(npc.getX(), npc.getY(), npc.getZ(), npc.getYRot(), npc.getXRot());
        return modelEntity;
    }
}
