/* Stand-in for Iron's Spells' CastType: a spell fires at once, after a cast time, or channels for its cast time. */
package io.redspace.ironsspellbooks.api.spells;

public enum CastType {
    INSTANT,
    LONG,
    CONTINUOUS
}
