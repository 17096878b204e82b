/*
 * Stand-in for CustomNPCs' NpcAPI: the scripting API's entry point, here the clone store and the
 * world handles. Clones are saved entity data kept in memory by tab and name; spawning one loads a
 * new entity from that data (with a fresh UUID) at the asked position.
 */
package noppes.npcs.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import noppes.npcs.api.entity.IEntity;
import noppes.npcs.api.handler.ICloneHandler;

public abstract class NpcAPI {
    private static final NpcAPI INSTANCE = new Standard();

    /**
     * In this stub this always returns true; in CustomNPCs it reports whether the mod and its API
     * are actually loaded.
     */
    public static boolean IsAvailable() {
        return true;
    }

    public static NpcAPI Instance() {
        return INSTANCE;
    }

    public abstract ICloneHandler getClones();

    public abstract IWorld getIWorld(ServerLevel level);

    private static final class Standard extends NpcAPI {
        /**
         * These clones are lost when the server stops, whereas CustomNPCs writes clones to files
         * under the world so they last between runs.
         */
        private final Map<String, CompoundTag> clones = new HashMap<>();
        private final ICloneHandler cloneHandler = new ICloneHandler() {
            @Override
            public IEntity<?> spawn(double x, double y, double z, int tab, String name, IWorld world) {
                CompoundTag saved = clones.get(tab + "/" + name);
                if (saved == null || world == null) return null;
                ServerLevel level = world.getMCLevel();
                EntityType<?> type = EntityType.byString(saved.getStringOr("id", "")).orElse(null);
                Entity entity = type == null ? null : type.create(level, EntitySpawnReason.COMMAND);
                if (entity == null) return null;
                entity.load(TagValueInput.create(saved));
                entity.setUUID(UUID.randomUUID());
                entity.snapTo(x, y, z, entity.getYRot(), entity.getXRot());
                if (!level.addFreshEntity(entity)) return null;
                return () -> entity;
            }

            @Override
            public void set(int tab, String name, IEntity<?> entity) {
                TagValueOutput output = TagValueOutput.createWithoutContext();
                entity.getMCEntity().save(output);
                clones.put(tab + "/" + name, output.buildResult());
            }
        };

        @Override
        public ICloneHandler getClones() { return cloneHandler; }

        @Override
        public IWorld getIWorld(ServerLevel level) { return () -> level; }
    }
}
