/*
 * Stand-in for Iron's Spells' MagicData: an entity's casting state. initiateCast starts a cast of
 * a spell at a level for a number of ticks, handleCastDuration counts one tick off, and
 * resetCastingState ends it. A spell may keep data of its own for the running cast (the additional
 * cast data). Each living entity has one MagicData; a new one can be made for a cast of its own.
 */
package io.redspace.ironsspellbooks.api.magic;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.capabilities.magic.SyncedSpellData;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;

public class MagicData {
    private static final Map<LivingEntity, MagicData> BY_ENTITY = new WeakHashMap<>();

    private SyncedSpellData syncedData = new SyncedSpellData(-1);
    private AbstractSpell castingSpell;
    private int castDurationRemaining;
    private Object additionalCastData;

    public MagicData() {
    }

    public static MagicData getPlayerMagicData(LivingEntity entity) {
        return BY_ENTITY.computeIfAbsent(entity, owner -> {
            MagicData data = new MagicData();
            data.setSyncedData(new SyncedSpellData(owner.getId()));
            return data;
        });
    }

    public void setSyncedData(SyncedSpellData syncedData) {
        this.syncedData = syncedData;
    }

    public boolean isCasting() { return castingSpell != null; }

    public void initiateCast(AbstractSpell spell, int spellLevel, int castDuration, CastSource source, String castingEquipmentSlot) {
        castingSpell = spell;
        castDurationRemaining = castDuration;
        syncedData.setIsCasting(true, spell.getSpellId(), spellLevel);
    }

    public void handleCastDuration() {
        if (castDurationRemaining > 0) castDurationRemaining--;
    }

    public int getCastDurationRemaining() { return castDurationRemaining; }

    public void resetCastingState() {
        castingSpell = null;
        castDurationRemaining = 0;
        resetAdditionalCastData();
        syncedData.setIsCasting(false, "", 0);
    }

    public Object getAdditionalCastData() { return additionalCastData; }
    public void setAdditionalCastData(Object data) { this.additionalCastData = data; }
    public void resetAdditionalCastData() { additionalCastData = null; }
}
