/*
 * Wires the Battlework client once into the shared editor, apply-target and tutorial registries,
 * then serves as the landing point for server replies. Editor sources map a mode string to an
 * initial document and flags, then replace the current screen with a new editor. Most replies are
 * routed to whichever matching screen is showing when they arrive and are dropped when none is.
 * Particle data, hit regions, humanoid animations and BGM always reach their dedicated handlers.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkNetwork;
import net.lorvifen.cnpcirons.battleworks.ParticleDocument;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMobDrm;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMobService;
import net.lorvifen.cnpcirons.client.animation.StandaloneHumanoidAnimations;
import net.lorvifen.cnpcirons.foundation.api.client.ApplyTargetDescriptor;
import net.lorvifen.cnpcirons.foundation.api.client.ApplyTargetRegistry;
import net.lorvifen.cnpcirons.foundation.api.client.LorvifenClientEditorRegistry;
import net.lorvifen.cnpcirons.foundation.client.BattleworkMobPresetScreen;
import net.lorvifen.cnpcirons.foundation.client.EditorAccess;
import net.lorvifen.cnpcirons.tutorial.client.Tutorials;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Client entry point for opening Battlework editors and receiving their results. */
public final class BattleworksClient {
    private static boolean bootstrapped;

    /**
     * Hit region and animation messages skip any screen check and go straight to their handlers.
     */
    public static void receiveHitRegions(int id, String uuid, String bones) {
        BattleworkHitRegionClient.receive(id, uuid, bones);
    }

    public static void receiveHumanoidAnimation(int id, String uuid, String json) {
        StandaloneHumanoidAnimations.receive(id, uuid, json);
    }

    private BattleworksClient() {}

    /**
     * The flag is set before any registration, so a repeated call returns at once, and
     * synchronized keeps two threads from both entering.
     */
    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        BattleworkTutorials.register();
        BattleworkMobDrm.registerBasicEditor(BattleworkMobPresetScreen::openCoreBasic);
        LorvifenClientEditorRegistry.register("battleworks_mob_preset",
                (id, item) -> BattleworkMobPresetScreen.openFor(id));
        LorvifenClientEditorRegistry.register("battleworks_tutorial",
                (id, item) -> Tutorials.open(Minecraft.getInstance().gui.screen(), "lorvifen_battleworks:welcome"));
        LorvifenClientEditorRegistry.register("particle_maker",
                (id, document) -> openParticleSource("create_new"));
        LorvifenClientEditorRegistry.registerSource("particle_maker",
                (id, document, mode) -> openParticleSource(mode));
        LorvifenClientEditorRegistry.register("battleworks", (entityId, document) ->
                openEditor(entityId, BattleworkDocument.empty(), "", false, false));
        LorvifenClientEditorRegistry.registerSource("battleworks", BattleworksClient::openSource);
        LorvifenClientEditorRegistry.registerTarget("battleworks", (entityId, document) ->
                BattleworkNetwork.requestDocument(entityId));
        ApplyTargetRegistry.register(new ApplyTargetDescriptor("battlework", "Battlework JSON",
                "Battlework", "battlework", "battleworks", "apply_battlework", "remove_battlework", 300));
        BattleworksClientConfig.load();
        BattleworkBgmClient.bootstrap();
        BattleworksClientConfigTab.register();
        BetterCombatMotionTrailOverlay.bootstrap();
    }

    /**
     * Null becomes empty, and the mode is trimmed and lowercased, so " Create_New " matches
     * create_new, while unknown or empty modes fall to a blank editor. Build assist is computed
     * for every mode but passed on only for create_new. Load_existing differs from the default
     * case only by opening with loadOpen set.
     */
    private static void openSource(int entityId, Object item, String sourceMode) {
        String mode = sourceMode == null ? "" : sourceMode.trim().toLowerCase(Locale.ROOT);
        boolean buildAssistEnabled = BattleworkBuildAssistAccess.enabledForSource(mode);
        switch (mode) {
            case "load_existing" -> openEditor(entityId, BattleworkDocument.empty(), "", true, false);
            case "use_default" -> openEditor(entityId, BattleworkDocument.defaults(), "", false, false);
            case "create_new" -> openEditor(entityId, BattleworkDocument.empty(), "", false,
                    buildAssistEnabled);
            default -> openEditor(entityId, BattleworkDocument.empty(), "", false, false);
        }
    }

    /**
     * Unlike openSource, this compares the mode as given, without trimming or lowercasing.
     * Use_default seeds the example document, and load_existing sets the load flag.
     */
    private static void openParticleSource(String mode) {
        ParticleDocument document = "use_default".equals(mode)
                ? ParticleDocument.example() : new ParticleDocument();
        Minecraft.getInstance().gui.setScreen(
                BattleworkEditorScreen.particleEditor(null, document, "",
                        "load_existing".equals(mode), null));
    }

    public static void receiveParticle(String operation, String path, String json) {
        // Particle data goes to the preview particle files before the screen check, so it is
        // handed over whether or not an editor is open.
        if ("particle_data".equals(operation)) {
            BattleworkPreviewParticleFiles.receive(path, json);
        }
        if (Minecraft.getInstance().gui.screen() instanceof BattleworkEditorScreen editor) {
            editor.receiveParticle(operation, path, json);
        }
    }

    public static void openDocument(int entityId, String path, String json) {
        // @selector is a reserved path that opens the selector screen instead of parsing JSON into
        // an editor.
        if ("@selector".equals(path)) {
            EditorAccess.openSelector(Minecraft.getInstance().gui.screen(), entityId);
            return;
        }
        openEditor(entityId, BattleworkDocument.fromJson(json), path, false, false);
    }

    public static void receiveBoundPath(int entityId, String path) {
        if (Minecraft.getInstance().gui.screen() instanceof BattleworkEditorScreen editor) {
            editor.receiveBoundPath(entityId, path);
        }
    }

    public static void receiveJsonList(List<String> entries) {
        var screen = Minecraft.getInstance().gui.screen();
        if (screen instanceof BattleworkEditorScreen editor) editor.receiveJsonList(entries);
    }

    public static void receiveTools(int entityId, String operation, String json) {
        // Model and render payloads are parsed first. On failure the preset screen, if shown, gets
        // the error and routing stops. On success the same operation continues to the screen
        // routing below.
        if ("native_mob_model".equals(operation) || "native_mob_render".equals(operation)) try {
            BattleworkMobModelClient.receive(json);
        } catch (IOException | RuntimeException error) {
            if (Minecraft.getInstance().gui.screen() instanceof BattleworkMobPresetScreen preset) {
                preset.failure(operation, error.getMessage());
            }
            return;
        }
        // While a preset screen is open, operations the mob service handles never reach the
        // editor, even when the preset rejects the entity and operation pair.
        if (Minecraft.getInstance().gui.screen() instanceof BattleworkMobPresetScreen preset
                && BattleworkMobService.handles(operation)) {
            if (preset.accepts(entityId, operation)) preset.receive(operation, json);
            return;
        }
        if (Minecraft.getInstance().gui.screen() instanceof BattleworkEditorScreen editor)
            editor.receiveTools(entityId, operation, json);
    }

    public static void receiveJson(String fileId, String json) {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen instanceof BattleworkEditorScreen editor) editor.receiveJson(fileId, json);
    }

    public static void receiveTransferResult(String operation, int entityId, String path,
            boolean success, String message) {
        // Here path is passed to accepts and failure where receiveTools passes the operation.
        if (!success && "tools_request".equals(operation)
                && Minecraft.getInstance().gui.screen() instanceof BattleworkMobPresetScreen preset
                && preset.accepts(entityId, path)) {
            preset.failure(path, message);
        }
        if (!success && "particle_data".equals(operation)) {
            BattleworkPreviewParticleFiles.failure(path);
        }
        // The editor receives every transfer result, success or failure, after the preset and
        // particle side effects have run.
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen instanceof BattleworkEditorScreen editor) {
            editor.receiveTransferResult(operation, entityId, path, success, message);
        }
    }

    public static void receiveBgm(UUID owner, String soundId, float volume, float pitch) {
        BattleworkBgmClient.receive(owner, soundId, volume, pitch);
    }

    /**
     * Replaces the current screen outright, and no parent screen is handed to the editor.
     */
    private static void openEditor(int entityId, BattleworkDocument document, String sourceLabel,
            boolean loadOpen, boolean buildAssistEnabled) {
        Minecraft.getInstance().gui.setScreen(
                new BattleworkEditorScreen(entityId, document, sourceLabel, loadOpen,
                        buildAssistEnabled));
    }
}
