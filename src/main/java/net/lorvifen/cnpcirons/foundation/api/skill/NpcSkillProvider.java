/*
 * Contract for a skill source: it reports an id, its readiness and its definitions, and it
 * executes uses.
 */
package net.lorvifen.cnpcirons.foundation.api.skill;

import java.util.Collection;

public interface NpcSkillProvider {

    String id();

    boolean available();

    Collection<NpcSkillDefinition> skills();

    /**
     * An invalid id normalizes to blank, which no definition can hold, so the scan returns null.
     */
    default NpcSkillDefinition skill(String skillId) {
        String normalized = NpcSkillRegistry.normalizeSkillId(skillId);
        for (NpcSkillDefinition skill : skills()) {
            if (skill != null && skill.id().equals(normalized)) {
                return skill;
            }
        }
        return null;
    }

    NpcSkillResult use(NpcSkillContext context);
}
