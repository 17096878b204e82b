/*
 * Client-side counterpart of the server initializer. It sets up payload receivers, the renderer
 * for the battlework mob type and the picture-in-picture preview renderer, then runs the client
 * bootstrap. Each client hook is then bridged into the matching FabricCallbacks signal with a
 * FabricEvents wrapper.
 */
package net.lorvifen.cnpcirons.fabric;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lorvifen.cnpcirons.battleworks.client.BattleworkMobRenderer;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMobRegistry;
import net.lorvifen.cnpcirons.client.CnpcIronsClient;
import net.lorvifen.cnpcirons.client.PreviewGeometry;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.resources.Identifier;

public final class BattleworksFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Payload setup is done before the renderers are registered and before the client
        // bootstrap runs.
        FabricPayloads.initializeClient();
        EntityRendererRegistry.register(BattleworkMobRegistry.TYPE, BattleworkMobRenderer::new);
        PictureInPictureRendererRegistry.register(context -> new PreviewGeometry.Renderer());
        CnpcIronsClient.bootstrapClient();
        CnpcIronsClient.bootstrapLorvifenEditor();
        ClientTickEvents.END_CLIENT_TICK.register(c -> FabricCallbacks.CLIENT_TICK.fire(new FabricEvents.ClientTickEvent.Post()));
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> FabricCallbacks.CLIENT_LOGOUT.fire(new FabricEvents.ClientPlayerNetworkEvent.LoggingOut()));
        // addLast places the overlay after every HUD element registered before it. The tick-delta
        // argument t is discarded.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "overlay"), (g, t) -> FabricCallbacks.HUD.fire(new FabricEvents.RenderGuiEvent.Post(g)));
        // A new PoseStack is made for every collection pass, so each listener starts from an
        // identity pose. The stage the event reports is always AFTER_ENTITIES.
        LevelRenderEvents.COLLECT_SUBMITS.register(c -> FabricCallbacks.WORLD_RENDER.fire(new FabricEvents.RenderLevelStageEvent(new PoseStack(), c.levelState().cameraRenderState, c.submitNodeCollector())));
        // Render hooks have to be attached to each screen, so one is added to the screen's
        // beforeExtract event every time a screen initializes.
        ScreenEvents.BEFORE_INIT.register((c, s, w, h) -> ScreenEvents.beforeExtract(s).register((screen, g, x, y, t) -> FabricCallbacks.SCREEN_RENDER.fire(new FabricEvents.ScreenEvent.Render.Pre(screen, g, x, y, t))));
    }
}
