/* Stand-in for Iron's Spells' CastSource: where a cast comes from (a mob's own casting, a command). */
package io.redspace.ironsspellbooks.api.spells;

public enum CastSource {
    MOB,
    COMMAND
}
