/*
 * Points a timeline action at a skill id, dropping parameters tied to a previous skill.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;

final class BattleworkSkillSelection {
	private BattleworkSkillSelection() {}

	static void assign(BattleworkDocument.Action action, String id) {
		// A different id clears options, spellId and damageMultiplier and resets level to 1; the
		// same id keeps them.
		if (!id.equals(action.text("skillId", ""))) {
			action.params.remove("options"); action.params.remove("spellId");
			action.params.remove("damageMultiplier"); action.params.put("level", 1);
		}
		action.type = "lorvifen_battleworks:skill";
		action.params.put("skillId", id);
	}

	static void replace(BattleworkDocument.TimelineEvent event,
			BattleworkDocument.Action original, String id) {
		// Ignored unless the action belongs to the event and the id is non-blank.
		if (!event.actions.contains(original) || id == null || id.isBlank()) return;
		assign(original, id);
	}
}
