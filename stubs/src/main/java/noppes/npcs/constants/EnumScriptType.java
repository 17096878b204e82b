/* Stand-in for CustomNPCs' EnumScriptType: the moments an NPC's scripts run. */
package noppes.npcs.constants;

public enum EnumScriptType {
    INIT,
    TICK,
    DAMAGED,
    ATTACK,
    DIED
}
