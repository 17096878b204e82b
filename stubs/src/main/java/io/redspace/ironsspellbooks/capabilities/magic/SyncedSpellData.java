/* Stand-in for Iron's Spells' SyncedSpellData: the casting state of one entity (by id) that clients are told about. */
package io.redspace.ironsspellbooks.capabilities.magic;

public class SyncedSpellData {
    private final int entityId;
    private boolean casting;
    private String castingSpellId = "";
    private int castingSpellLevel;

    public SyncedSpellData(int entityId) {
        this.entityId = entityId;
    }

    public void setIsCasting(boolean casting, String spellId, int spellLevel) {
        this.casting = casting;
        this.castingSpellId = spellId == null ? "" : spellId;
        this.castingSpellLevel = spellLevel;
    }
}
