/* Stand-in for CustomNPCs' script event: what a script run is about (the stand-in runs no scripts that read it). */
package noppes.npcs.api.event;

public class Event {
}
