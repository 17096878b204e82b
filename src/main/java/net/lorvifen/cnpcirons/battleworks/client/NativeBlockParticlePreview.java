/*
 * Renders the falling-block particle class named in supports as its block's model quads, reading
 * particle fields and calling the game's block renderer through reflection. render interpolates
 * the particle position for the partial tick, takes it relative to the camera, then writes four
 * vertices for each quad into the given consumer. Any reflective failure is rethrown as an
 * IllegalStateException.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.world.phys.Vec3;

final class NativeBlockParticlePreview {
	static boolean supports(Particle particle) {
		return particle.getClass().getName()
			.equals("io.redspace.ironsspellbooks.particle.FallingBlockParticle");
	}

	/**
	 * Walks up the superclass chain so fields declared on a parent class are found.
	 * NoSuchFieldException is thrown only after the top of the chain is passed.
	 */
	static Object field(Object object, String name) throws ReflectiveOperationException {
		Class<?> type = object.getClass();
		while (type != null) {
			try {
				Field f = ReflectionAccess.getDeclaredField(type, name);
				f.setAccessible(true);
				return f.get(object);
			} catch (NoSuchFieldException ignored) {
				type = type.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static double position(Particle p, String before, String after, float partial)
		throws ReflectiveOperationException {
		var a = ((Number) field(p, before)).doubleValue();
		// Linear interpolation: before 10, after 12 and partial 0.25 give 10.5.
		return a + (((Number) field(p, after)).doubleValue() - a) * partial;
	}

	static void render(Particle p, VertexConsumer vertices, Camera camera, float partial) {
		try {
			Vec3 origin = camera.position();
			// Subtracting 0.5 on x and z centres the block model horizontally on the particle.
			var x = position(p, "xo", "x", partial) - origin.x() - 0.5D;
			var y = position(p, "yo", "y", partial) - origin.y();
			var z = position(p, "zo", "z", partial) - origin.z() - 0.5D;
			var state = field(p, "blockState");
			var dispatcher = ReflectionAccess.getMethod(Minecraft.class, "getBlockRenderer")
				.invoke(Minecraft.getInstance());
			var stateType = ReflectionAccess.forName("net.minecraft.world.level.block.state.BlockState");
			var model = ReflectionAccess.getMethod(dispatcher.getClass(), "getBlockModel", stateType)
				.invoke(dispatcher, state);
			var direction = ReflectionAccess.forName("net.minecraft.core.Direction");
			var randomType = ReflectionAccess.forName("net.minecraft.util.RandomSource");
			// A fixed seed makes the same quads come back every frame.
			var random = ReflectionAccess.getMethod(randomType, "create", long.class).invoke(null, 0L);
			Method quads = ReflectionAccess.getMethod(
				ReflectionAccess.forName("net.minecraft.client.resources.model.BakedModel"),
				"getQuads", stateType, direction, randomType
			);
			Object[] sides = direction.getEnumConstants();
			// Side -1 passes a null direction, which asks for the quads without a cull face,
			// before each of the six faces.
			for (var side = -1; side < sides.length; side++) {
				@SuppressWarnings("unchecked")
				var list = (List<Object>) quads.invoke(model, state, side < 0 ? null : sides[side], random);
				for (var quad : list) {
					var data = (int[]) ReflectionAccess.getMethod(quad.getClass(), "getVertices").invoke(quad);
					// Each quad holds four vertices packed in equal slices. The first three ints
					// of a slice are the position and the fifth and sixth are the texture
					// coordinates, all read back as float bits.
					var stride = data.length / 4;
					for (var i = 0; i < 4; i++) {
						var at = i * stride;
						vertices.addVertex(
								(float) x + Float.intBitsToFloat(data[at]),
								(float) y + Float.intBitsToFloat(data[at + 1]),
								(float) z + Float.intBitsToFloat(data[at + 2])
							)
							.setUv(Float.intBitsToFloat(data[at + 4]), Float.intBitsToFloat(data[at + 5]))
							.setColor(220, 220, 220, 255);
					}
				}
			}
		} catch (ReflectiveOperationException failure) {
			throw new IllegalStateException("Native tremor block rendering failed", failure);
		}
	}
}
