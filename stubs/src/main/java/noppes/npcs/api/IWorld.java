/* Stand-in for CustomNPCs' IWorld: the scripting API's handle on a server level. */
package noppes.npcs.api;

import net.minecraft.server.level.ServerLevel;

public interface IWorld {
    ServerLevel getMCLevel();
}
