/*
 * Keeps a single living entity on the client for previewing a Battlework document, and rebuilds it
 * only when its inputs change. resolve compares the client level, the document instance, the
 * source entity id and a string fingerprint of the document's model fields against the cached
 * values. On a change it discards the old actor, creates a new one from a template, the source's
 * type or a default NPC, copies the source's saved state, applies model settings, and places it at
 * the origin. clear undoes the client model and animation state kept for the actor before
 * discarding it, and resets every cache key.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import com.google.gson.JsonObject;

import java.util.UUID;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.client.DrmGeckoScenePreview;
import net.lorvifen.cnpcirons.client.NpcPreviewEntities;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmEntityPreview;
import net.lorvifen.cnpcirons.foundation.client.npcmodel.NpcModelClientState;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/** One client preview actor, reused while level, document, source and model stay the same. */
final class BattleworkPreviewActor {
    /**
     * Cached preview entity; null when none is built or the last build failed.
     */
    private LivingEntity actor;
    /**
     * Held as Object and compared by identity against Minecraft.getInstance().level, so a level
     * change forces a rebuild.
     */
    private Object level;
    private BattleworkDocument document;
    private String modelJson = "";
    /**
     * -1 means no source entity was given; any negative id is treated the same way.
     */
    private int sourceId = -1;

    LivingEntity resolve(int entityId, BattleworkDocument current) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) { clear(); return null; }
        // The three model fields are joined with "|" and null treated as empty, so a document with
        // none of them set fingerprints as "||".
        String currentModel = (current.drmNpcModel == null ? "" : current.drmNpcModel.toString())
                + "|" + (current.previewNpcModel == null ? "" : current.previewNpcModel.toString())
                + "|" + (current.previewTexture == null ? "" : current.previewTexture);
        // The document is compared by reference, so an edited copy with the same content still
        // triggers a rebuild.
        if (actor != null && level == mc.level && document == current && sourceId == entityId
                && modelJson.equals(currentModel)) return actor;
        // Cache keys are stored before creation. If creation returns null, actor stays null and
        // the next call retries.
        clear(); level = mc.level; document = current; sourceId = entityId; modelJson = currentModel;
        Entity source = entityId < 0 ? null : mc.level.getEntity(entityId);
        try {
            JsonObject template = current.authoring != null && current.authoring.has("templatePreview")
                    ? current.authoring.getAsJsonObject("templatePreview") : null;
            // Precedence is an authoring template, then a fresh entity of a living source's type,
            // then the default NPC preview entity.
            Entity created = template != null ? BattleworkTemplatePreviewEntity.create(mc.level, template)
                    : source instanceof LivingEntity ? source.getType().create(mc.level, EntitySpawnReason.COMMAND)
                    : NpcPreviewEntities.create(mc.level);
            if (!(created instanceof LivingEntity living)) return null;
            actor = template != null ? living : DrmEntityPreview.initialize(living);
            // State is copied only when the types match, since a template or default actor may be
            // a different type from the source.
            if (source instanceof LivingEntity original && source.getType() == actor.getType()) {
                TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, mc.level.registryAccess());
                original.saveWithoutId(output);
                CompoundTag snapshot = output.buildResult();
                // The UUID is stripped so the copy does not take over the source's identity; a
                // random one is assigned further down.
                snapshot.remove("UUID");
                // Copy the source entity's saved state into the preview actor, without its UUID.
                actor.load(TagValueInput.create(ProblemReporter.DISCARDING, mc.level.registryAccess(), snapshot));
            }
            // Whether a living source exists is passed as the attached flag, so an attached source
            // without settings does not fall back to the document's preview model.
            NpcModelSettings settings = modelSettings(current,
                    source instanceof LivingEntity original ? NpcModelClientState.settings(original) : null, source instanceof LivingEntity);
            // Apply the resolved model settings to the preview actor.
            if (settings != null && template == null) { NpcModelClientState.previewSettings(actor, settings); NpcModelClientState.receive(actor.getId(), settings.toJson().toString()); }
            actor.setUUID(UUID.randomUUID());
            if (source == null) DrmGeckoScenePreview.previewTexture(actor, current.previewTexture);
            // Without a source, a Mob actor is made right-handed and, when the document has
            // hitboxes, given an iron sword.
            if (source == null && actor instanceof Mob npc) { npc.setLeftHanded(false); if (!current.hitboxes.isEmpty()) npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD)); }
            // The actor sits at the origin with tickCount reset, so animation timing starts from
            // zero after every rebuild.
            actor.setPos(0, 0, 0); actor.tickCount = 0;
            CnpcIronsSpellBridgeMod.log("Battlework preview: document=" + current.id + ", source=" + entityId
                    + ", provider=" + (settings == null ? "native" : settings.provider) + ", model="
                    + (settings == null ? "" : settings.model) + ", animation=" + (settings == null ? "" : settings.animation));
            return actor;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            CnpcIronsSpellBridgeMod.log("Battlework preview actor failed: " + current.id + ": " + unavailable);
            clear(); return null;
        }
    }

    /**
     * A document-bound model overrides the source's settings. Without one, a
     * copy of the source's settings is used; the document's preview model is
     * only used when no source entity is attached.
     */
    static NpcModelSettings modelSettings(BattleworkDocument document, NpcModelSettings source) {
        // With this overload, attached equals source != null, so the preview-model branch is
        // reached whenever the source settings are null.
        return modelSettings(document, source, source != null);
    }

    /**
     * Example: no DRM model, null source settings and attached true gives null, even when
     * previewNpcModel is set.
     */
    static NpcModelSettings modelSettings(BattleworkDocument document, NpcModelSettings source, boolean attached) {
        return document.drmNpcModel != null ? NpcModelSettings.fromJson(document.drmNpcModel)
                : source != null ? source.copy()
                : !attached && document.previewNpcModel != null ? NpcModelSettings.fromJson(document.previewNpcModel) : null;
    }

    static String nativeModelId(NpcModelSettings settings) {
        // Returns the model id only for settings that use a modded entity; native or absent
        // settings give null.
        return settings != null && settings.usesModdedEntity() ? settings.model : null;
    }

    /**
     * Releases the scene preview, preview settings and animation, and sends "{}" for the actor's
     * id before discarding it. The reset keys force the next resolve to rebuild.
     */
    void clear() {
        if (actor != null) {
            DrmGeckoScenePreview.release(actor);
            NpcModelClientState.clearPreviewSettings(actor);
            NpcModelClientState.clearAnimation(actor.getId());
            NpcModelClientState.receive(actor.getId(), "{}");
            actor.discard();
        }
        actor = null; level = null; document = null; modelJson = ""; sourceId = -1;
    }
}
