/* Stand-in for Minecraft's SyncedDataHolder: what owns a SynchedEntityData and hears its changes. */
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
