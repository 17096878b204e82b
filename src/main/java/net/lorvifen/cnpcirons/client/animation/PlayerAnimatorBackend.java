/*
 * Wraps a PlayerAnimator AnimationStack that holds one ModifierLayer with a SpeedModifier, exposed
 * through Object-typed methods. Call tick each game tick and setup with the frame's partial tick
 * before apply or root, because both read the stored partialTick. apply rewrites a part's
 * position, rotation and scale with the animated values.
 */
package net.lorvifen.cnpcirons.client.animation;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.SpeedModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

import net.minecraft.client.model.geom.ModelPart;

/** Keeps PlayerAnimator's public keyframe and layer types out of vanilla-only call sites. */
public final class PlayerAnimatorBackend implements HumanoidAnimationBackend {
	private final AnimationStack stack = new AnimationStack();
	private final ModifierLayer<IAnimation> layer = new ModifierLayer<>();
	private final SpeedModifier speed = new SpeedModifier(1.0F);
	private float partialTick;
	/**
	 * This stays null when the library's TransformType has no SCALE constant; scale then returns
	 * its base unchanged.
	 */
	private static final TransformType SCALE = findScale();

	private static TransformType findScale() {
		try {
			return TransformType.valueOf("SCALE");
		} catch (IllegalArgumentException oldApi) {
			return null;
		}
	}

	public PlayerAnimatorBackend() {
		layer.addModifierLast(speed);
		// The layer is registered at priority 4500, and the speed modifier runs last among its
		// modifiers.
		stack.addAnimLayer(4500, layer);
	}

	@Override
	public Object stack() {
		return stack;
	}

	@Override
	public boolean start(Object animation, float multiplier) {
		// Anything other than a KeyframeAnimation is refused with false, and the current animation
		// is left running.
		if (!(animation instanceof KeyframeAnimation keyframes)) return false;
		// The multiplier is written before the new player is set, so the new animation starts at
		// that speed.
		speed.speed = multiplier;
		layer.setAnimation(new KeyframeAnimationPlayer(keyframes));
		return true;
	}

	@Override
	public void tick() {
		stack.tick();
	}

	@Override
	public void setup(float partial) {
		partialTick = partial;
		stack.setupAnim(partial);
	}

	@Override
	public void apply(String bone, Object raw) {
		ModelPart part = (ModelPart)raw;
		// The part's current values are passed as defaults, so bones the animation does not touch
		// keep their pose.
		Vec3f rotation = stack.get3DTransform(bone, TransformType.ROTATION, partialTick,
				new Vec3f(part.xRot, part.yRot, part.zRot));
		Vec3f position = stack.get3DTransform(bone, TransformType.POSITION, partialTick,
				new Vec3f(part.x, part.y, part.z));
		Vec3f scale = scale(bone, new Vec3f(part.xScale, part.yScale, part.zScale));
		part.x = position.getX();
		part.y = position.getY();
		part.z = position.getZ();
		part.xRot = rotation.getX();
		part.yRot = rotation.getY();
		part.zRot = rotation.getZ();
		part.xScale = scale.getX();
		part.yScale = scale.getY();
		part.zScale = scale.getZ();
	}

	private Vec3f scale(String bone, Vec3f base) {
		return SCALE == null ? base : stack.get3DTransform(bone, SCALE, partialTick, base);
	}

	@Override
	public Pose root() {
		Vec3f rotation = stack.get3DTransform("body", TransformType.ROTATION, partialTick, Vec3f.ZERO);
		Vec3f position = stack.get3DTransform("body", TransformType.POSITION, partialTick, Vec3f.ZERO);
		Vec3f scale = scale("body", new Vec3f(1.0F, 1.0F, 1.0F));
		// Position is multiplied by 16 to convert it to model units. Rotation and scale pass
		// through as they are, and scale defaults to (1, 1, 1).
		return new Pose(position.getX() * 16.0F, position.getY() * 16.0F, position.getZ() * 16.0F,
				rotation.getX(), rotation.getY(), rotation.getZ(), scale.getX(), scale.getY(), scale.getZ());
	}

	@Override
	public boolean active() {
		return stack.isActive();
	}

	@Override
	public void stop() {
		// Clearing the layer's animation stops playback without rebuilding the stack or the speed
		// modifier.
		layer.setAnimation(null);
	}
}
