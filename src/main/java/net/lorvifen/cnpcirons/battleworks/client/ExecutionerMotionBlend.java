/*
 * Cross-fades a mob's pose for three ticks when its animation clip changes. Each mob keeps state
 * between calls, so every frame's motion can be compared with the last one. sample returns null
 * whenever no blend is active.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMob;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkModelGeometry;

final class ExecutionerMotionBlend {
	private static final double TRANSITION_TICKS = 3.0D;
	private static final WeakHashMap<BattleworkMob, State> STATES = new WeakHashMap<>();

	private ExecutionerMotionBlend() {
	}

	static BattleworkModelGeometry.Pose sample(
		BattleworkMob mob,
		BattleworkMobModelClient.Model model,
		BattleworkMobModelClient.Motion motion,
		double now
	) {
		if (!mob.usesExecutionerGait() || mob.getId() < 0) {
			return null;
		}
		var state = STATES.computeIfAbsent(mob, ignored -> new State());
		var locomotion = "loop".equals(motion.playback())
			&& (model.walk().equals(motion.clip()) || model.idle().equals(motion.clip()));
		// History is dropped when the model changed, time ran backwards, or more than five units
		// passed since the last sample, so a stale pose is never blended in.
		if (state.model != model || now < state.lastTick || now - state.lastTick > 5.0D) {
			state.from = null;
		} else if (!motion.clip().equals(state.motion.clip())) {
			// Only a switch into or out of a looping walk or idle clip starts a blend. It starts
			// from the pose returned last time if one was mid-blend, or else from the old clip
			// sampled at its own time.
			state.from = locomotion || state.locomotion
				? state.rendered != null ? state.rendered : pose(model, state.motion)
				: null;
			state.transitionStart = now;
		}
		BattleworkModelGeometry.Pose blended = null;
		if (state.from != null) {
			// Example: 1.5 units after the switch, progress is 0.5 and the eased weight is 0.25 *
			// (3 - 1) = 0.5. At 3 units the blend ends.
			var progress = (float) ((now - state.transitionStart) / TRANSITION_TICKS);
			if (progress >= 1.0F) {
				state.from = null;
			} else {
				// smoothstep easing of the transition weight
				blended = state.from.toward(
					pose(model, motion),
					progress * progress * (3.0F - 2.0F * progress)
				);
			}
		}
		state.model = model;
		state.motion = motion;
		state.locomotion = locomotion;
		state.lastTick = now;
		state.rendered = blended;
		return blended;
	}

	private static BattleworkModelGeometry.Pose pose(
		BattleworkMobModelClient.Model model,
		BattleworkMobModelClient.Motion motion
	) {
		return model.geometry().samplePose(motion.clip(), motion.seconds(), motion.playback());
	}

	private static final class State {
		BattleworkMobModelClient.Model model;
		BattleworkMobModelClient.Motion motion;
		BattleworkModelGeometry.Pose from;
		BattleworkModelGeometry.Pose rendered;
		double transitionStart;
		double lastTick;
		boolean locomotion;
	}
}
