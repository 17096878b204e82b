/*
 * Adds a GeckoLib render layer that draws a grip-tagged gun attached to a named bone. The fields
 * carry one draw's state through a fixed order of calls: preRender picks the owner, gun, grip and
 * bone; renderForBone captures the matrices at that bone; render hands them to
 * BattleworkGunRender.draw and then clears everything. While a preview is active, the preview
 * actor replaces the rendered entity as owner.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lorvifen.cnpcirons.battleworks.TaczGunGrip;
import net.lorvifen.cnpcirons.battleworks.TaczGunGripStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Draws TACZ guns tagged with a model-relative grip on GeckoLib models. */
public final class BattleworkGeckoGunLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
	/**
	 * Bone names for each baked model are collected once, in depth-first order with parents before
	 * children. The weak keys let the cache drop models that are no longer used.
	 */
	private static final WeakHashMap<BakedGeoModel, List<String>> BONE_NAMES = new WeakHashMap<>();

	private LivingEntity owner;
	private ItemStack gun;
	private TaczGunGrip grip;
	private String boneName;
	private PoseStack attachment;

	private BattleworkGeckoGunLayer(GeoRenderer<T> renderer) {
		super(renderer);
	}

	public static void install(Object renderer) {
		GeoRenderer<?> geo = (GeoRenderer<?>)renderer;
		// This check keeps repeated install calls on the same renderer from adding a second layer.
		if (geo.getRenderLayers().stream().anyMatch(BattleworkGeckoGunLayer.class::isInstance)) return;
		if (renderer instanceof GeoEntityRenderer entity) entity.addRenderLayer(new BattleworkGeckoGunLayer<>((GeoRenderer)entity));
		else if (renderer instanceof GeoReplacedEntityRenderer replaced) replaced.addRenderLayer(new BattleworkGeckoGunLayer<>(replaced));
	}

	@Override
	public void preRender(PoseStack pose, T animatable, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, float partial, int light, int overlay) {
		// The reset comes first so that an early return below leaves no gun from the previous
		// entity. boneName is not cleared here, but a null grip makes renderForBone return before
		// it reads boneName.
		attachment = null;
		grip = null;
		owner = null;
		gun = ItemStack.EMPTY;
		LivingEntity preview = BattleworkGunRender.previewOwner();
		Object rendered = getRenderer() instanceof GeoReplacedEntityRenderer<?, ?> replaced
				? replaced.getCurrentEntity()
				: animatable;
		// For replaced-entity renderers, the entity being drawn comes from getCurrentEntity rather
		// than the animatable.
		owner = preview != null ? preview : rendered instanceof LivingEntity living ? living : null;
		if (owner == null) return;
		gun = owner.getMainHandItem();
		grip = TaczGunGripStack.read(gun);
		if (grip == null) return;

		List<String> names = BONE_NAMES.computeIfAbsent(model, key -> {
			List<String> result = new ArrayList<>();
			for (GeoBone bone : key.topLevelBones()) collectNames(bone, result);
			return List.copyOf(result);
		});
		// The names are recorded against the preview actor so BattleworkGunRender.bones can return
		// them for a non-BattleworkMob actor.
		if (preview != null) BattleworkGunRender.previewBones(owner, names);
		boneName = grip.resolve(names);
	}

	private static void collectNames(GeoBone bone, List<String> names) {
		names.add(bone.getName());
		for (GeoBone child : bone.getChildBones()) collectNames(child, names);
	}

	@Override
	public void renderForBone(PoseStack pose, T animatable, GeoBone bone, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, float partial, int light, int overlay) {
		// Only the first bone whose name equals boneName is captured. Once attachment is set,
		// later bones are ignored.
		if (grip == null || attachment != null || !bone.getName().equals(boneName)) return;
		attachment = new PoseStack();
		// The matrices are copied rather than kept by reference, so later bone transforms on the
		// shared pose cannot change the captured attachment.
		attachment.last().pose().set(pose.last().pose());
		attachment.last().normal().set(pose.last().normal());
		// Pivots are in 1/16-unit model space. A pivot of (0, 24, 0) becomes a translation of (0,
		// 1.5, 0).
		attachment.translate(bone.getPivotX() / 16.0F, bone.getPivotY() / 16.0F, bone.getPivotZ() / 16.0F);
	}

	@Override
	public void render(PoseStack pose, T animatable, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, float partial, int light, int overlay) {
		try {
			if (attachment != null) BattleworkGunRender.draw(owner, gun, grip, boneName, attachment, buffers, light);
		} finally {
			attachment = null;
			owner = null;
			gun = ItemStack.EMPTY;
			grip = null;
		}
	}
}
