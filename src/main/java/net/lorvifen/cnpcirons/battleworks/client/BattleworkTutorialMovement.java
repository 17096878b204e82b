/*
 * Samples actor and target ground positions at a given tutorial time by wrapping the setup's timed
 * moves in a throwaway pattern and evaluating it with the simulation motion.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkMotion;

/** Computes tutorial actor and target positions from the setup's movement actions. */
public final class BattleworkTutorialMovement {
	private BattleworkTutorialMovement() {}

	public record Positions(double actorX, double actorZ, double targetX, double targetZ) {}

	public static Positions at(BattleworkTutorialSimulation.Setup setup, double time) {
		// With no moves the actor stays at the origin and the target at its setup position.
		if (setup.moves.length == 0) return new Positions(0, 0, setup.targetX, setup.targetZ);
		BattleworkDocument.Pattern pattern = new BattleworkDocument.Pattern();
		// Only an action phase of 1201 ticks, so any time capped at 1200 falls inside it.
		pattern.windup.ticks = 0; pattern.action.ticks = 1_201; pattern.recovery.ticks = 0;
		for (BattleworkTutorialSimulation.Move move : setup.moves) {
			BattleworkDocument.TimelineEvent event = new BattleworkDocument.TimelineEvent();
			event.at = move.at; event.actions.add(move.action); pattern.action.events.add(event);
		}
		// The target starts at the setup's x and z with y zero.
		BattleworkSimulationMotion.Frame frame = BattleworkSimulationMotion.frame(pattern, Math.min(1_200, time), new BattleworkMotion.Point(setup.targetX, 0, setup.targetZ));
		return new Positions(frame.actor().x(), frame.actor().z(), frame.target().x(), frame.target().z());
	}
}
