/*
 * Draws a grip-tagged gun at a bone-relative offset and tracks preview rendering. While preview
 * runs, previewOwner names the actor being drawn, and the Gecko layer reads it. renderingGrip lets
 * suppressOrdinaryHand hide tagged stacks everywhere except inside draw's own item render.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.List;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lorvifen.cnpcirons.battleworks.TaczGunGrip;
import net.lorvifen.cnpcirons.battleworks.TaczGunGripStack;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMob;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

/** TACZ gun drawing for models whose held gun carries a grip tag. */
public final class BattleworkGunRender {
	/**
	 * Converts degrees to radians (π/180).
	 */
	private static final float DEGREES = 0.017453292F;
	private static final WeakHashMap<LivingEntity, List<String>> PREVIEW_BONES = new WeakHashMap<>();
	private static LivingEntity previewOwner;
	private static boolean renderingGrip;

	private BattleworkGunRender() {
	}

	public static boolean preview(LivingEntity actor, BooleanSupplier draw) {
		if (!TaczGunGripStack.tagged(actor.getMainHandItem())) return draw.getAsBoolean();
		// The previous owner is saved and restored in finally, so nested previews unwind correctly
		// and an exception cannot leave a stale owner.
		LivingEntity previous = previewOwner;
		previewOwner = actor;
		try {
			return draw.getAsBoolean();
		} finally {
			previewOwner = previous;
		}
	}

	static LivingEntity previewOwner() {
		return previewOwner;
	}

	static void previewBones(LivingEntity actor, List<String> names) {
		PREVIEW_BONES.put(actor, names);
	}

	static List<String> bones(LivingEntity actor) {
		if (actor instanceof BattleworkMob mob) return BattleworkMobModelClient.find(mob).geometry().boneNames();
		// Non-BattleworkMob actors return the names recorded during preview, or an empty list if
		// none were recorded.
		return PREVIEW_BONES.getOrDefault(actor, List.of());
	}

	public static void releasePreview(LivingEntity actor) {
		PREVIEW_BONES.remove(actor);
	}

	public static boolean suppressOrdinaryHand(ItemStack stack) {
		return !renderingGrip && TaczGunGripStack.tagged(stack);
	}

	static void draw(LivingEntity owner, ItemStack gun, TaczGunGrip grip, String bone,
			PoseStack pose, MultiBufferSource buffers, int light) {
		boolean left = TaczGunGrip.left(bone);
		pose.pushPose();
		boolean previous = renderingGrip;
		try {
			// Grip offsets are in 1/16 units, so x = 8 moves 0.5 along x.
			pose.translate(grip.x() / 16.0, grip.y() / 16.0, grip.z() / 16.0);
			pose.mulPose(new Quaternionf().rotationZYX(
					(float)grip.roll() * DEGREES, (float)grip.yaw() * DEGREES, (float)grip.pitch() * DEGREES));
			// Arm bones get an extra flip of X and Y, a −90° turn about X, a 180° turn about Y,
			// and a sideways shift of 1/16 whose sign depends on left.
			if (TaczGunGrip.arm(bone)) {
				pose.scale(-1.0F, -1.0F, 1.0F);
				pose.mulPose(new Quaternionf().rotationX(-1.5707964F).rotateY((float)Math.PI));
				pose.translate((left ? -1 : 1) / 16.0F, 0.125F, -0.625F);
			}
			// The flag is set just before the item render so that render's own
			// suppressOrdinaryHand check returns false for this gun. It is restored rather than
			// cleared, which keeps nesting correct.
			renderingGrip = true;
			Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer()
					.renderItem(owner, gun, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false, pose, buffers, light);
		} finally {
			renderingGrip = previous;
			pose.popPose();
		}
	}
}
