/*
 * Stand-in for CustomNPCs' DataDisplay: how an NPC looks: name, title, skin (a texture, a player's
 * skin or a URL), the entity model it shows as, and when its name shows. Saved with the NPC.
 */
package noppes.npcs.entity.data;

import net.minecraft.nbt.CompoundTag;
import noppes.npcs.entity.EntityNPCInterface;

public class DataDisplay {
    public static final String DEFAULT_TEXTURE = "customnpcs:textures/entity/humanmale/steve.png";

    private final EntityNPCInterface npc;
    private String name = "Noppes";
    private String title = "";
    private String skinTexture = DEFAULT_TEXTURE;
    private String skinUrl = "";
    private String skinPlayer = "";
    /** 0: texture, 1: a player's skin, 2: a URL. */
    private byte skinType;
    private String model = "";
    /** 0: always, 1: never, 2: when attacking. */
    private int showName;

    public DataDisplay(EntityNPCInterface npc) {
        this.npc = npc;
    }

    public String getName() { return name; }
    public String getSkinTexture() { return skinTexture; }
    public String getSkinUrl() { return skinUrl; }
    public int getSkinType() { return skinType; }
    public String getModel() { return model; }

    public void setName(String name) { this.name = name == null ? "" : name; }


    public void setSkinTexture(String texture) {
        this.skinTexture = texture == null || texture.isBlank() ? DEFAULT_TEXTURE : texture;
        this.skinType = 0;
        npc.textureLocation = null;
    }

    public void setSkinUrl(String url) {
        this.skinUrl = url == null ? "" : url;
        this.skinType = 2;
        npc.textureLocation = null;
    }

    public void setSkinPlayer(String player) {
        this.skinPlayer = player == null ? "" : player;
        this.skinType = 1;
        npc.textureLocation = null;
    }

    /** The id of the entity kind the NPC shows as; blank shows the player-like default. */
    public void setModel(String model) { this.model = model == null ? "" : model; }

    public void setShowName(int showName) { this.showName = Math.max(0, Math.min(2, showName)); }

    public void save(CompoundTag compound) {
        compound.putString("Name", name);
        compound.putString("Title", title);
        compound.putString("Texture", skinTexture);
        compound.putString("SkinUrl", skinUrl);
        compound.putString("SkinUsername", skinPlayer);
        compound.putByte("UsingSkinUrl", skinType);
        compound.putString("EntityModel", model);
        compound.putInt("ShowName", showName);
    }

    public void load(CompoundTag compound) {
        name = compound.getStringOr("Name", name);
        title = compound.getStringOr("Title", title);
        skinTexture = compound.getStringOr("Texture", skinTexture);
        skinUrl = compound.getStringOr("SkinUrl", skinUrl);
        skinPlayer = compound.getStringOr("SkinUsername", skinPlayer);
        skinType = compound.getByteOr("UsingSkinUrl", skinType);
        model = compound.getStringOr("EntityModel", model);
        showName = compound.getIntOr("ShowName", showName);
        npc.textureLocation = null;
    }
}
