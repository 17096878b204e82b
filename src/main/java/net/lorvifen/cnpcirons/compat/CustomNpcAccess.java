/*
 * Gives the rest of the mod one guarded entry point to CustomNPCs entities. Each public method
 * first checks that the mod is available and that the entity is an EntityCustomNpc, then hands off
 * to the nested Native class, which holds every direct CustomNPCs reference. Queries return null
 * and setters do nothing when either check fails, so callers need no checks of their own. Texture
 * lookup first consults ProviderNpcAccess, and clone spawning also requires NpcAPI to report
 * itself available.
 */
package net.lorvifen.cnpcirons.compat;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import noppes.npcs.CustomEntities;
import noppes.npcs.ModelData;
import noppes.npcs.api.NpcAPI;
import noppes.npcs.api.entity.IEntity;
import noppes.npcs.entity.EntityCustomNpc;
import noppes.npcs.entity.EntityNPCInterface;

public final class CustomNpcAccess {

    private CustomNpcAccess() {
    }

    public static boolean isNpc(Entity entity) {
        // The && chain short-circuits, so Native is reached only for a non-null entity once
        // CustomNpcAvailability reports the mod present; only EntityCustomNpc instances give true.
        return entity != null && CustomNpcAvailability.available() && Native.isNpc(entity);
    }

    public static LivingEntity create(Level level) {
        return level != null && CustomNpcAvailability.available() ? Native.create(level) : null;
    }

    public static String texture(LivingEntity npc) {
        // ProviderNpcAccess wins when it claims the entity, even if it is also a CustomNPCs NPC;
        // otherwise the native skin texture is read, and an entity neither side recognises gives
        // null.
        return ProviderNpcAccess.isNpc(npc) ? ProviderNpcAccess.texture(npc) : isNpc(npc) ? Native.texture(npc) : null;
    }

    public static Identifier textureLocation(LivingEntity npc) {
        // Unlike the texture query, this ignores ProviderNpcAccess, so an NPC known only to the
        // provider gives null.
        return isNpc(npc) ? Native.textureLocation(npc) : null;
    }

    public static void model(LivingEntity npc, String model) {
        // Like the other setters below, a non-NPC entity or an absent CustomNPCs makes this a
        // silent no-op.
        if (isNpc(npc)) {
            Native.model(npc, model);
        }
    }

    public static void texture(LivingEntity npc, String texture) {
        if (isNpc(npc)) {
            Native.texture(npc, texture);
        }
    }

    public static void skinPlayer(LivingEntity npc, String texture) {
        if (isNpc(npc)) {
            Native.skinPlayer(npc, texture);
        }
    }

    public static void skinUrl(LivingEntity npc, String texture) {
        if (isNpc(npc)) {
            Native.skinUrl(npc, texture);
        }
    }

    public static void name(LivingEntity npc, String name) {
        if (isNpc(npc)) {
            Native.name(npc, name);
        }
    }

    public static void showName(LivingEntity npc, int showName) {
        if (isNpc(npc)) {
            Native.showName(npc, showName);
        }
    }

    public static void updateClient(LivingEntity npc) {
        if (isNpc(npc)) {
            Native.updateClient(npc);
        }
    }

    public static LivingEntity modelEntity(LivingEntity npc) {
        // Non-NPCs come back unchanged rather than null, so callers can use the result in place of
        // the argument.
        return isNpc(npc) ? Native.modelEntity(npc) : npc;
    }

    public static void simpleRender(LivingEntity npc, boolean simpleRender) {
        if (isNpc(npc)) {
            Native.simpleRender(npc, simpleRender);
        }
    }

    public static boolean cloneApiAvailable() {
        return CustomNpcAvailability.available() && Native.cloneApiAvailable();
    }

    public static Entity spawnClone(ServerLevel level, double x, double y, double z, int type, String name) {
        // Gives null when the clone API is unavailable or when the spawn itself yields no entity.
        return cloneApiAvailable() ? Native.spawnClone(level, x, y, z, type, name) : null;
    }

    // Direct CustomNPCs references; only reached after the availability checks above.
    private static final class Native {

        static LivingEntity modelEntity(LivingEntity npc) {
            return npc(npc).modelData.getEntity(npc(npc));
        }

        static void updateClient(LivingEntity npc) {
            npc(npc).updateClient();
        }

        static void showName(LivingEntity npc, int showName) {
            npc(npc).display.setShowName(showName);
        }

        static void name(LivingEntity npc, String name) {
            npc(npc).display.setName(name);
        }

        static void skinUrl(LivingEntity npc, String texture) {
            npc(npc).display.setSkinUrl(texture);
        }

        static void skinPlayer(LivingEntity npc, String texture) {
            npc(npc).display.setSkinPlayer(texture);
        }

        static void texture(LivingEntity npc, String texture) {
            npc(npc).display.setSkinTexture(texture);
        }

        static void model(LivingEntity npc, String model) {
            npc(npc).display.setModel(model);
        }

        static Identifier textureLocation(LivingEntity npc) {
            return npc(npc).textureLocation;
        }

        static boolean isNpc(Entity entity) {
            return entity instanceof EntityCustomNpc;
        }

        static EntityCustomNpc npc(LivingEntity entity) {
            // This is an unchecked cast that throws ClassCastException for anything but
            // EntityCustomNpc, which is why every public caller tests isNpc first.
            return (EntityCustomNpc) entity;
        }

        static LivingEntity create(Level level) {
            // The cast to EntityNPCInterface throws ClassCastException if the created entity is
            // not of that type.
            return (EntityNPCInterface) CustomEntities.entityCustomNpc.create(level, EntitySpawnReason.COMMAND);
        }

        static String texture(LivingEntity npc) {
            EntityCustomNpc entity = npc(npc);
            // A missing display object gives null instead of a NullPointerException.
            return entity.display == null ? null : entity.display.getSkinTexture();
        }

        static void simpleRender(LivingEntity npc, boolean simpleRender) {
            ModelData data = npc(npc).modelData;
            // The field is set reflectively; if it cannot be found or set, nothing happens.
            try {
                // getField sees only public fields, inherited ones included, so a non-public
                // simpleRender counts as not found.
                data.getClass().getField("simpleRender").setBoolean(data, simpleRender);
            } catch (ReflectiveOperationException ignored) {
            }
        }

        static boolean cloneApiAvailable() {
            return NpcAPI.IsAvailable();
        }

        static Entity spawnClone(ServerLevel level, double x, double y, double z, int type, String name) {
            NpcAPI API = NpcAPI.Instance();
            // The ServerLevel is wrapped through getIWorld because the clone spawner takes the
            // API's world type; type and name pass through unchecked.
            IEntity clone = API.getClones().spawn(x, y, z, type, name, API.getIWorld(level));
            return clone == null ? null : clone.getMCEntity();
        }
    }
}
