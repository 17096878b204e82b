/*
 * Stand-in for CustomNPCs' DataScript: an NPC's scripts, one source text per script type, saved
 * with the NPC. The stand-in has no script engine: running a script records the run (type and
 * source), logs it and hands the event to the Java listeners added for that type.
 */
package noppes.npcs.entity.data;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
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
    private final Map<EnumScriptType, List<Consumer<Event>>> listeners = new EnumMap<>(EnumScriptType.class);
    private final List<Run> runs = new ArrayList<>();

    public DataScript(EntityNPCInterface npc) {
        this.npc = npc;
    }

    public EntityNPCInterface getNpc() { return npc; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getScript(EnumScriptType type) { return scripts.getOrDefault(type, ""); }

    public void setScript(EnumScriptType type, String source) {
        if (source == null || source.isBlank()) scripts.remove(type);
        else scripts.put(type, source);
    }

    public void addListener(EnumScriptType type, Consumer<Event> listener) {
        listeners.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
    }

    /** The script runs made so far, oldest first. */
    public List<Run> runs() { return List.copyOf(runs); }

    /** Runs the script of this type, if scripts are on and the type has a script or a listener. */
    public void runScript(EnumScriptType type, Event event) {
        if (!enabled || npc.level() == null || npc.level().isClientSide()) return;
        String source = scripts.get(type);
        List<Consumer<Event>> handlers = listeners.getOrDefault(type, List.of());
        if (source == null && handlers.isEmpty()) return;
        runs.add(new Run(type, source == null ? "" : source, npc.tickCount));
        LOGGER.info("Script {} ran for NPC {} '{}'", type.name(), npc.getId(), npc.getName().getString());
        for (Consumer<Event> handler : List.copyOf(handlers)) handler.accept(event);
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

    /** One script run: its type, the source that ran, and the NPC's age then. */
    public record Run(EnumScriptType type, String source, int tick) {
    }
}
