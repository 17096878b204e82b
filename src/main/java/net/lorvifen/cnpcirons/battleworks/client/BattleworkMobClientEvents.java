/*
 * Registers BattleworkMobRenderer as the client renderer for the entity type held in
 * BattleworkMobRegistry.TYPE, running only on the client when the renderer registration event
 * fires.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMobRegistry;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "lorvifen_battleworks", value = Dist.CLIENT)
public final class BattleworkMobClientEvents {
    private BattleworkMobClientEvents() {
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // The raw EntityType cast lets the registry's supplied type fit the renderer factory's
        // generic signature.
        event.registerEntityRenderer(
                (EntityType) BattleworkMobRegistry.TYPE.get(),
                BattleworkMobRenderer::new
        );
    }
}
