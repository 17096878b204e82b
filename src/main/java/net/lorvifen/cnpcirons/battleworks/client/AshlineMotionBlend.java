/*
 * Eases pose changes for mobs that AshlineMarshal.applies accepts, and returns null for all other
 * mobs. Per-mob State lives in a weak map, so an entry goes away with its mob. Each call samples
 * the target pose, may start a short blend from the last rendered pose, and stores what it
 * returned for the next call.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.battleworks.AshlineMarshal;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMob;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkModelGeometry;

/** Short visual-only transitions for the Ashline marshal's continuous motion. */
final class AshlineMotionBlend {
	private static final double TRANSITION_TICKS = 4.0;
	private static final WeakHashMap<BattleworkMob, State> STATES = new WeakHashMap<>();

	private AshlineMotionBlend() {
	}

	static BattleworkModelGeometry.Pose sample(BattleworkMob mob, BattleworkMobModelClient.Model model,
			BattleworkMobModelClient.Motion motion, double now) {
		if (!AshlineMarshal.applies(mob)) return null;
		State state = STATES.computeIfAbsent(mob, ignored -> new State());
		BattleworkModelGeometry.Pose target = model.geometry().samplePose(motion.clip(), motion.seconds(), motion.playback());
		// The motion counts as continuous only with the same model, a prior motion, and a time
		// that has neither gone backwards nor jumped 8 or more ticks. Otherwise the pose snaps
		// straight to the target.
		boolean continuous = state.model == model && state.motion != null && !(now < state.lastTick) && !(now - state.lastTick >= 8.0);
		if (!continuous) state.from = null;
		else if (!state.motion.clip().equals(motion.clip()) || !state.motion.playback().equals(motion.playback())
				|| state.motion.seconds() > motion.seconds() + 0.06F) {
			state.from = state.rendered;
			state.transitionStart = now;
		}
		if (state.from != null) {
			float t = (float) ((now - state.transitionStart) / TRANSITION_TICKS);
			if (t >= 1.0F) {
				state.from = null;
			} else {
				// Smoothstep easing: at 1 tick in, t = 0.25 gives 0.0625 × 2.5 = 0.15625; at 2
				// ticks in, t = 0.5 gives 0.5.
				float eased = t * t * (3.0F - 2.0F * t);
				target = state.from.toward(target, eased);
			}
		}
		state.lastTick = now;
		state.motion = motion;
		state.model = model;
		state.rendered = target;
		return target;
	}

	private static final class State {
		BattleworkMobModelClient.Model model;
		BattleworkMobModelClient.Motion motion;
		BattleworkModelGeometry.Pose from;
		BattleworkModelGeometry.Pose rendered;
		double transitionStart;
		double lastTick;
	}
}
