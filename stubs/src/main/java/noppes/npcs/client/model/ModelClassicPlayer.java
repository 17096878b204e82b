/* Stand-in for CustomNPCs' ModelClassicPlayer: the player-shaped model CustomNPCs draws its NPCs with. */
package noppes.npcs.client.model;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

public class ModelClassicPlayer extends PlayerModel {
    public ModelClassicPlayer(ModelPart root, boolean slim) {
        super(root, slim);
    }
}
