/*
 * Stand-in for CustomNPCs' DataScript: an NPC's scripts, one source text per script type, saved
 * with the NPC. The stand-in has no script engine: running a script logs the run.
 */
package noppes.npcs.entity.data;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import noppes.npcs.api.event.Event;
import noppes.npcs.constants.EnumScriptType;
import noppes.npcs.entity.EntityNPCInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataScript {
    private static final Logger LOGGER = LoggerFactory.getLogger("CustomNPCs");
    private EntityNPCInterface npc;
    private boolean enabled = true;
    private final Map<EnumScriptType, String> scripts = new EnumMap<>(EnumScriptType.class);

    public DataScript(EntityNPCInterface npc) {
        this.npc = npc;
    }

    public void setScript(EnumScriptType type, String source) {
        if (source == null || source.isBlank()) scripts.remove(type);
        else scripts.put(type, source);
    }

    /** Runs the script of this type, if scripts are on and the type has a script. */
    public void runScript(EnumScriptType type, Event event) {
        if (!enabled || !scripts.containsKey(type) || npc.level() == null || npc.level().isClientSide()) return;
        LOGGER.info("Script {} ran for NPC {} '{}'", type.name(), npc.getId(), npc.getName().getString());
    }

    public void save(CompoundTag compound) {
        CompoundTag saved = new CompoundTag();
        scripts.forEach((type, source) -> saved.putString(type.name(), source));
        compound.put("Scripts", saved);
        compound.putBoolean("ScriptEnabled", enabled);
    }

    public void load(CompoundTag compound) {
        scripts.clear();
        CompoundTag saved = compound.getCompoundOrEmpty("Scripts");
        for (EnumScriptType type : EnumScriptType.values()) {
            saved.getString(type.name()).ifPresent(source -> setScript(type, source));
        }
        enabled = compound.getBooleanOr("ScriptEnabled", true);
    }

}
