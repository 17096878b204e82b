/*
 * Renders two named shock-wave particle types as a flat, textured square lying in the horizontal
 * plane. Their fields are read reflectively and each is interpolated for the partial tick.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.particle.Particle;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

final class NativeShockWavePreview {
	static final Identifier TEXTURE = Identifier
		.fromNamespaceAndPath("cataclysm", "textures/particle/em_pulse.png");

	static boolean supports(Particle particle) {
		return particle.getClass().getName()
			.equals("com.github.L_Ender.cataclysm.client.particle.Shock_WaveParticle")
			|| particle.getClass().getName()
			.equals("com.github.L_Ender.cataclysm.client.particle.EM_PulseParticle");
	}

	/**
	 * Maps field names to fields once for each particle class. The walk starts at the subclass and
	 * uses putIfAbsent, so a subclass field wins over a same-named parent field.
	 */
	private static final ClassValue<Map<String, Field>> FIELDS = new ClassValue<>() {
		@Override
		protected Map<String, Field> computeValue(Class<?> type) {
			var fields = new HashMap<String, Field>();
			for (Class<?> c = type; c != null; c = c.getSuperclass()) {
				for (var f : c.getDeclaredFields()) {
					f.setAccessible(true);
					fields.putIfAbsent(f.getName(), f);
				}
			}
			return fields;
		}
	};

	private static double value(Particle p, String name) {
		try {
			return ((Number) FIELDS.get(p.getClass()).get(name).get(p)).doubleValue();
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new IllegalStateException("Shock wave field: " + name, e);
		}
	}

	private static double lerp(Particle p, String before, String after, float t) {
		var a = value(p, before);
		return a + (value(p, after) - a) * t;
	}

	static void render(Particle p, VertexConsumer vertices, Camera camera, float t) {
		Vec3 origin = camera.position();
		var x = lerp(p, "xo", "x", t) - origin.x();
		var y = lerp(p, "yo", "y", t) - origin.y();
		var z = lerp(p, "zo", "z", t) - origin.z();
		var size = lerp(p, "prevSize", "size", t);
		// Alpha is clamped to 0..1 before scaling, so 0.5 gives 127 and 1.3 gives 255.
		var alpha = (int) (255.0D * Math.max(0.0D, Math.min(1.0D, lerp(p, "prevAlpha", "alpha", t))));
		// Each row holds the x and z signs, then u and v. The square spans size on each side of
		// the centre, and the texture covers it once.
		double[][] corners = {
			{-1, -1, 1, 1}, {-1, 1, 1, 0}, {1, 1, 0, 0}, {1, -1, 0, 1}
		};
		for (var c : corners) {
			vertices.addVertex((float) (x + c[0] * size), (float) y, (float) (z + c[1] * size))
				.setUv((float) c[2], (float) c[3]).setColor(255, 255, 255, alpha);
		}
	}
}
