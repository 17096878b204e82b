/*
 * Wires client features at startup and routes server data to editor screens. bootstrapClient and
 * bootstrapLorvifenEditor can both run, so each feature registration sits behind its own boolean
 * flag. These methods are synchronized on the class, so a flag check and the registration it
 * guards happen as one step. The remaining static methods open mob-profile editor screens or hand
 * network payloads to whichever editor screen is showing, and do nothing when another screen is
 * open.
 */
package net.lorvifen.cnpcirons.client;

import java.util.List;
import java.util.Locale;

import net.lorvifen.cnpcirons.CnpcIronsNetwork;
import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.MobEditorGlobalRules;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.NpcSpellCaster;
import net.lorvifen.cnpcirons.NpcSpellConfig;
import net.lorvifen.cnpcirons.battleworks.client.BattleworksClient;
import net.lorvifen.cnpcirons.fabric.FabricCallbacks;
import net.lorvifen.cnpcirons.foundation.api.client.ApplyTargetDescriptor;
import net.lorvifen.cnpcirons.foundation.api.client.ApplyTargetRegistry;
import net.lorvifen.cnpcirons.foundation.api.client.LorvifenClientEditorRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Client bootstrap and client-side helper methods for CNPC Irons.
 */
public final class CnpcIronsClient {
    /**
     * Once-only guards, each set before its registration call, so a registration that throws is
     * not attempted again.
     */
    private static boolean lorvifenEditorRegistered;
    private static boolean deflectInputRegistered;
    private static boolean lockOnRegistered;
    private static boolean hitboxDebugRendererRegistered;

    private CnpcIronsClient() {
    }

    /** Client-only Battleworks feature bootstrap. */
    public static synchronized void bootstrapClient() {
        BattleworksClient.bootstrap();
        registerLockOn();
        registerHitboxDebugRenderer();
        // Deflect input is registered from both bootstrap paths; its flag keeps it to one
        // registration.
        registerDeflectInput();
    }

    public static synchronized void bootstrapLorvifenEditor() {
        if (lorvifenEditorRegistered) {
            return;
        }
        lorvifenEditorRegistered = true;
        // Registers three handlers under the mob_editor id: opening the source screen with a
        // document, choosing a source by mode, and asking the server for the entity's profile when
        // a target is given.
        LorvifenClientEditorRegistry.register("mob_editor", (entityId, sourceDocument) ->
                openMobProfileSourceScreen(entityId, sourceDocument));
        LorvifenClientEditorRegistry.registerSource("mob_editor", CnpcIronsClient::openMobProfileSource);
        LorvifenClientEditorRegistry.registerTarget("mob_editor", (entityId, targetDocument) ->
                CnpcIronsNetwork.requestMobProfile(entityId));
        ApplyTargetRegistry.register(new ApplyTargetDescriptor(
                "mob_profile", "Mob Profile JSON", "Mob Profile", "mob_profile",
                "mob_editor", "apply_mob_profile", "remove_mob_profile", 300));
        registerDeflectInput();
    }

    private static synchronized void registerLockOn() {
        if (lockOnRegistered) {
            return;
        }
        lockOnRegistered = true;
        ClientLockOn.bootstrap();
    }


    private static synchronized void registerDeflectInput() {
        if (deflectInputRegistered) {
            return;
        }
        deflectInputRegistered = true;

        BetterCombatDeflectCompat.bootstrap();
    }


    private static synchronized void registerHitboxDebugRenderer() {
        if (hitboxDebugRendererRegistered) {
            return;
        }
        hitboxDebugRendererRegistered = true;
        FabricCallbacks.WORLD_RENDER.register(HitboxDebugRenderer::onRenderLevelStage);
    }

    public static void openMobProfileSourceScreen(int entityId, Object sourceDocument) {
        Minecraft.getInstance().gui.setScreen(new MobProfileSourceScreen(entityId, sourceDocument));
    }


    /**
     * Applies the facing only when the entity id still resolves to the same UUID and a supported
     * NPC, so a reused id cannot redirect the update to another entity.
     */
    public static void receiveBattleworkFacing(CnpcIronsNetwork.BattleworkFacingPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        Entity entity = level.getEntity(packet.entityId());
        if (entity instanceof LivingEntity living
                && living.getUUID().equals(packet.uuid())
                && CnpcIronsSpellBridgeMod.isSupportedNpc(living)) {
            NpcSpellCaster.receiveBattleworkFacing(living, packet.active(), packet.yaw(), packet.pitch());
        }
    }

    public static void openMobProfileSource(int entityId, Object legacyDocument, String sourceMode) {
        // The mode is trimmed and lower-cased, so " Use_Default " matches. Null, empty or unknown
        // modes fall back to the source screen with the legacy document.
        String normalized = sourceMode == null ? "" : sourceMode.trim().toLowerCase(Locale.ROOT);
        switch (normalized) {
            case "load_existing" -> Minecraft.getInstance().gui.setScreen(MobEditorScreen.openLoadExisting(entityId));
            case "use_default" -> openMobProfileScreen(entityId, MobEditorScreen.defaultProfile());
            case "create_new" -> openMobProfileScreen(entityId, MobProfileDocument.empty());
            case "global_rules" -> Minecraft.getInstance().gui.setScreen(MobEditorScreen.openGlobalRules(entityId));
            default -> openMobProfileSourceScreen(entityId, legacyDocument);
        }
    }

    public static void openMobProfileScreen(int entityId, MobProfileDocument document) {
        Minecraft.getInstance().gui.setScreen(new MobEditorScreen(entityId, document));
    }

    public static void openConfigScreen(int entityId, NpcSpellConfig legacyConfig) {
        openMobProfileScreen(entityId, MobProfileDocument.fromLegacy(legacyConfig));
    }

    /**
     * Replies go to whichever of the two editor screens is open; if the player has closed it, the
     * reply is dropped.
     */
    public static void receiveMobProfileJsonList(List<String> entries) {
        Screen current = Minecraft.getInstance().gui.screen();
        if (current instanceof MobProfileSourceScreen screen) {
            screen.receiveJsonList(entries);
        } else if (current instanceof MobEditorScreen screen) {
            screen.receiveJsonList(entries);
        }
    }

    public static void receiveMobProfileJsonData(String fileName, String json) {
        Screen current = Minecraft.getInstance().gui.screen();
        if (current instanceof MobProfileSourceScreen screen) {
            screen.receiveJsonData(fileName, json);
        } else if (current instanceof MobEditorScreen screen) {
            screen.receiveJsonData(fileName, json);
        }
    }

    public static void receiveGlobalRules(
            boolean magicParryEnabled,
            boolean lockOnEnabled,
            boolean hitboxDebugEnabled) {
        // The mirror is updated before any screen, so lock-on and other client checks see the new
        // rules even when no editor is open.
        MobEditorGlobalRules.setClientMirror(magicParryEnabled, lockOnEnabled, hitboxDebugEnabled);
        Screen current = Minecraft.getInstance().gui.screen();
        if (current instanceof MobEditorScreen screen) {
            screen.receiveGlobalRules(magicParryEnabled, lockOnEnabled, hitboxDebugEnabled);
        }
    }

    public static void handleHitboxDebug(
            CnpcIronsNetwork.HitboxDebugPacket packet) {
        HitboxDebugRenderer.add(packet);
    }

}
