/*
 * Bridges living entities to NPC actors found through NpcActorRegistry, accepting only actors
 * whose provider id is one of three fixed ids. Reads fall back to NEUTRAL or an empty texture when
 * no accepted actor or needed capability is present. The texture write works on the server only,
 * insists on the PROVIDER actor, and reads the current texture first so that an unchanged value
 * sends no patch.
 */
package net.lorvifen.cnpcirons.platform;

import com.google.gson.JsonObject;

import net.lorvifen.cnpcirons.foundation.api.npc.NpcActor;
import net.lorvifen.cnpcirons.foundation.api.npc.NpcActorAccess;
import net.lorvifen.cnpcirons.foundation.api.npc.NpcActorRegistry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class BattleworkNpcAccess {
  public static final String PROVIDER = "lorvifen_npc:actor";

  private BattleworkNpcAccess() {}

  /**
   * Reads and relations accept all three ids, but the texture write below accepts only PROVIDER.
   */
  private static boolean supportedProvider(String id) {
    return PROVIDER.equals(id)
        || "lorvifen_battleworks:mob".equals(id)
        || "lorvifen_battleworks:vanilla".equals(id);
  }

  public static boolean supports(Entity entity) {
    return entity instanceof LivingEntity living
        && NpcActorRegistry.find(living)
            .filter(actor -> supportedProvider(actor.providerId()))
            .isPresent();
  }

  /**
   * Both filters must pass before relationTo is asked, so an actor lacking RELATIONS reads as
   * NEUTRAL rather than failing.
   */
  public static NpcActorAccess.Relation relation(LivingEntity entity, LivingEntity other) {
    return NpcActorRegistry.find(entity)
        .filter(actor -> supportedProvider(actor.providerId()))
        .filter(actor -> actor.supports(NpcActorAccess.Capability.RELATIONS))
        .map(actor -> actor.access().relationTo(other))
        .orElse(NpcActorAccess.Relation.NEUTRAL);
  }

  public static String texture(LivingEntity entity) {
    if (entity == null) {
      return "";
    }
    return NpcActorRegistry.find(entity)
        .filter(actor -> supportedProvider(actor.providerId()))
        .filter(actor -> actor.supports(NpcActorAccess.Capability.SETTINGS))
        .map(actor -> actor.access().settings())
        .filter(settings -> settings.has("texture") && settings.get("texture").isJsonPrimitive())
        .map(settings -> settings.get("texture").getAsString())
        .orElse("");
  }

  /**
   * Null, blank or client-side calls return quietly, but a server call on an entity without a
   * PROVIDER actor that has SETTINGS throws, so callers must check first.
   */
  public static void texture(LivingEntity entity, String source) {
    if (entity == null || source == null || source.isBlank() || entity.level().isClientSide()) {
      return;
    }
    NpcActor actor =
        NpcActorRegistry.find(entity)
            .filter(found -> PROVIDER.equals(found.providerId()))
            .filter(found -> found.supports(NpcActorAccess.Capability.SETTINGS))
            .orElse(null);
    if (actor == null) {
      throw new IllegalStateException("battleworks_npc_settings_provider_unavailable");
    }
    if (source.equals(texture(entity))) {
      return;
    }
    JsonObject patch = new JsonObject();
    patch.addProperty("texture", source);
    // Only the texture key goes in the patch; prepareSettings receives just that key and the
    // returned task is run at once.
    actor.access().prepareSettings(patch).run();
  }
}
