/* Stand-in for CustomNPCs' script event: what a script run is about; a script may cancel it. */
package noppes.npcs.api.event;

import noppes.npcs.constants.EnumScriptType;

public class Event {
    public final EnumScriptType type;
    private boolean canceled;

    public Event(EnumScriptType type) {
        this.type = type;
    }

    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean canceled) { this.canceled = canceled; }
}
