/*
 * Hides named bones of GeckoLib-rendered entities by linking two moments. While an entity's render
 * state is extracted, between begin and end, capture tags that state with the entity's hidden bone
 * names. Later, apply finds the tag through a render pass and registers a bone updater that skips
 * those bones and their children. GeckoLib types are reached by reflection from the pass's own
 * class loader. Any failure turns the feature off for the rest of the session.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.minecraft.world.entity.LivingEntity;

public final class HitRegionGecko5 {
	/**
	 * Weak keys let tagged render states be collected once nothing else holds them.
	 */
	private static final Map<Object, Set<String>> RENDER_STATES = new WeakHashMap<>();
	private static Set<String> extracting = Set.of();
	private static Api api;
	private static boolean unavailable;

	private HitRegionGecko5() {
	}

	public static void begin(LivingEntity entity) {
		extracting = BattleworkHitRegionClient.hidden(entity);
	}

	public static void end() {
		extracting = Set.of();
	}

	public static void capture(Object renderState) {
		// The set is empty outside begin and end, or when nothing is hidden, and then nothing is
		// tagged.
		if (!extracting.isEmpty() && renderState != null) {
			RENDER_STATES.put(renderState, extracting);
		}
	}

	public static void apply(Object pass) {
		if (RENDER_STATES.isEmpty() || unavailable) {
			return;
		}
		try {
			if (api == null) {
				// Resolved once, from the first pass seen, and reused for every later pass.
				api = Api.load(pass.getClass());
			}
			var hidden = RENDER_STATES.get(api.renderState.invoke(pass));
			if (hidden == null) {
				return;
			}
			var updater = Proxy.newProxyInstance(
				api.updater.getClassLoader(),
				new Class<?>[] {api.updater},
				(proxy, method, args) -> switch (method.getName()) {
					case "run" -> {
						for (var name : hidden) {
							@SuppressWarnings("unchecked")
							var bone = (Optional<Object>) api.get.invoke(args[1], name);
							if (bone.isPresent()) {
								api.skip.invoke(bone.get(), true);
								api.skipChildren.invoke(bone.get(), true);
							}
						}
						yield null;
					}
					case "equals" -> proxy == args[0];
					case "hashCode" -> System.identityHashCode(proxy);
					case "toString" -> "BattleWorks hit-region visibility";
					default -> throw new UnsupportedOperationException(method.getName());
				}
			);
			api.addUpdater.invoke(pass, updater);
		} catch (ReflectiveOperationException | LinkageError failure) {
			unavailable = true;
			RENDER_STATES.clear();
			CnpcIronsSpellBridgeMod.log("BattleWorks GeckoLib bone visibility unavailable: " + failure.getMessage());
		}
	}

	private record Api(
		Class<?> updater,
		Method renderState,
		Method addUpdater,
		Method get,
		Method skip,
		Method skipChildren
	) {
		static Api load(Class<?> pass) throws ReflectiveOperationException {
			var loader = pass.getClassLoader();
			var updater = Class.forName("com.geckolib.renderer.base.RenderPassInfo$BoneUpdater", false, loader);
			var snapshots = Class.forName("com.geckolib.renderer.base.BoneSnapshots", false, loader);
			var snapshot = Class.forName("com.geckolib.animation.state.BoneSnapshot", false, loader);
			return new Api(
				updater,
				pass.getMethod("renderState"),
				pass.getMethod("addBoneUpdater", updater),
				snapshots.getMethod("get", String.class),
				snapshot.getMethod("skipRender", boolean.class),
				snapshot.getMethod("skipChildrenRender", boolean.class)
			);
		}
	}
}
