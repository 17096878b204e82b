/* Stand-in for CustomNPCs' EntityCustomNpc: the standard NPC, drawn as itself or as its model entity. */
package noppes.npcs.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import noppes.npcs.ModelData;

public class EntityCustomNpc extends EntityNPCInterface {
    public final ModelData modelData = new ModelData();

    public EntityCustomNpc(EntityType<? extends EntityNPCInterface> type, Level level) {
        super(type, level);
    }
}
