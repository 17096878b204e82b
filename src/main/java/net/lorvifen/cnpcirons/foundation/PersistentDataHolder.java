/*
 * Lets an entity supply its own persistent CompoundTag to LorvifenPersistentData.
 */
package net.lorvifen.cnpcirons.foundation;

import net.minecraft.nbt.CompoundTag;

public interface PersistentDataHolder {
    CompoundTag battleworks$persistentData();
}
