/* Stand-in for Minecraft's RemotePlayer: a player on the client that another connection controls. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class RemotePlayer extends Player {
    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level, profile.name());
        setUUID(profile.id());
    }
}
