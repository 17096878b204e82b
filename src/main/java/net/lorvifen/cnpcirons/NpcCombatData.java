/*
 * Server-wide entry point to NPC combat data. files() hands out the JSON file store for the
 * current editor root's mobs/patterns folder and replaces it when that root changes; reset drops
 * the store and the runtime documents cached per NPC, on server start and stop. When a supported
 * NPC joins a server level its Battleworks binding is initialized, which restores hit-region
 * model changes that were pending when it was saved.
 */
package net.lorvifen.cnpcirons;

import java.nio.file.Path;

import net.lorvifen.cnpcirons.battleworks.BattleworkFiles;
import net.lorvifen.cnpcirons.battleworks.BattleworkStore;
import net.lorvifen.cnpcirons.fabric.FabricEvents;
import net.lorvifen.cnpcirons.foundation.LorvifenEditorPaths;
import net.minecraft.world.entity.LivingEntity;

public final class NpcCombatData {
    private static NpcCombatDocuments files;

    private NpcCombatData() {
    }

    public static synchronized NpcCombatDocuments files() {
        Path root = LorvifenEditorPaths.editorRoot().resolve(BattleworkFiles.DOCUMENT_FOLDER)
                .toAbsolutePath().normalize();
        if (files == null || !files.root().equals(root)) {
            files = new NpcCombatDocuments(root);
        }
        return files;
    }

    public static synchronized void reset() {
        files = null;
        BattleworkStore.clearCache();
    }

    public static void onJoin(FabricEvents.EntityJoinLevelEvent event) {
        if (event == null || event.getLevel() == null || event.getLevel().isClientSide()
                || !(event.getEntity() instanceof LivingEntity npc)
                || !CnpcIronsSpellBridgeMod.isSupportedNpc(npc)) {
            return;
        }
        BattleworkStore.initialize(npc);
    }

    public static void onStopped(FabricEvents.ServerStoppedEvent event) {
        reset();
    }

    /**
     * A path from an editor payload as a store path: trimmed, with '/' separators and without a
     * leading "mobs/patterns/", so "mobs/patterns/boss.json" and "boss.json" name the same file.
     */
    public static String payloadPath(String path) {
        String clean = path == null ? "" : path.trim().replace('\\', '/');
        String folder = BattleworkFiles.DOCUMENT_FOLDER + "/";
        return clean.startsWith(folder) ? clean.substring(folder.length()) : clean;
    }
}
