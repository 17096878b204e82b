/*
 * Turns an edited battlework document into the NPC's active configuration. applyToNpc validates
 * the document, then saves it, or binds a file and reloads it. It then imports the captured DRM
 * model into the NPC and interrupts the running battlework so the next run uses the new document.
 * captureDrmNpcModel is the counterpart that fills the document from the NPC.
 */
package net.lorvifen.cnpcirons.battleworks;

import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelApi;
import net.lorvifen.cnpcirons.platform.BattleworkNpcAccess;
import net.minecraft.world.entity.LivingEntity;

/** Stores an editor document first, then installs its DRM model on the NPC. */
public final class BattleworkApplication {
    private BattleworkApplication() {}

    /** Captures the NPC's DRM model settings (when DRM is available) and its preview texture. */
    public static void captureDrmNpcModel(LivingEntity npc, BattleworkDocument document) {
        if (npc == null || document == null) return;
        // The DRM model is exported only when DRM is present; otherwise any previously captured
        // model stays in the document.
        if (DrmAccess.available()) document.drmNpcModel = NpcModelApi.exportSettingsJson(npc);
        document.previewTexture = previewTexture(npc);
    }

    static String previewTexture(LivingEntity npc) {
        String texture = BattleworkNpcAccess.texture(npc);
        // A blank texture is stored as null.
        return texture.isBlank() ? null : texture;
    }

    /** Validates and saves the document, then imports its DRM model. */
    public static void applyToNpc(LivingEntity npc, BattleworkDocument document) {
        applyToNpc(npc, document, "", false);
    }

    /**
     * Validates, saves the document or binds an existing file, imports the DRM model and
     * interrupts the running battlework.
     */
    public static void applyToNpc(LivingEntity npc, BattleworkDocument document,
                                  String path, boolean bindExistingFile) {
        if (npc == null || document == null) return;
        // Validation runs before any write, so a failing document throws and leaves stored data
        // untouched.
        BattleworkValidation validation = document.validate();
        if (validation.hasErrors()) {
            throw new IllegalArgumentException("Battlework contains "
                    + validation.errorCount() + " validation error(s)");
        }
        if (bindExistingFile) {
            BattleworkStore.bindFile(npc, document, path);
            // After binding, the document loaded from the store replaces the passed one, so the
            // bound file's model is the one imported.
            document = BattleworkStore.load(npc);
        } else {
            BattleworkStore.save(npc, document, path);
        }
        if (document.drmNpcModel != null) {
            // A deep copy is imported, keeping the document's own JSON separate from what the NPC
            // receives.
            NpcModelApi.importSettingsJson(npc, document.drmNpcModel.deepCopy());
        }
        BattleworkRuntimeController.interrupt(npc);
    }
}
