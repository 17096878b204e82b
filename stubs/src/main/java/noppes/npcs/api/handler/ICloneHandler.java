/* Stand-in for CustomNPCs' ICloneHandler: saved NPC copies (clones), kept by tab and name, to spawn again. */
package noppes.npcs.api.handler;

import noppes.npcs.api.IWorld;
import noppes.npcs.api.entity.IEntity;

public interface ICloneHandler {
    /** Spawns the clone saved under this tab and name at the position; null when there is none. */
    IEntity<?> spawn(double x, double y, double z, int tab, String name, IWorld world);

    /** Saves the entity as the clone under this tab and name. */
    void set(int tab, String name, IEntity<?> entity);
}
