/* Stand-in for CustomNPCs' IEntity: the scripting API's handle on a game entity. */
package noppes.npcs.api.entity;

import net.minecraft.world.entity.Entity;

public interface IEntity<T extends Entity> {
    T getMCEntity();
}
