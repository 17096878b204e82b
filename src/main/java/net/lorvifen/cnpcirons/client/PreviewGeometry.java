/*
 * Records 3D draw calls made against a pose stack and vertex consumer so they can be replayed
 * later inside a GUI picture-in-picture texture. Callers draw through add or getBuffer, each of
 * which appends a deferred Submission to one shared list. extract or extractCentered then queues a
 * State that holds a copy of that list together with the camera yaw, pitch, scale and pan. When
 * the GUI renders the texture, Renderer sets up the camera transform and runs every queued
 * submission in order.
 */
package net.lorvifen.cnpcirons.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.cnpcirons.foundation.client.compat.DrmGuiExtraction;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmGuiGeometry;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class PreviewGeometry {
	/**
	 * These offsets are fractions of the preview width and height; Renderer adds them and
	 * extractCentered subtracts them, so the two cancel.
	 */
	private static final double CAMERA_OFFSET_X = -0.04;
	private static final double CAMERA_OFFSET_Y = 0.23;
	private final List<Submission> submissions = new ArrayList<>();

	@FunctionalInterface
	public interface Submission {
		void submit(PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera);
	}

	public void add(PoseStack pose, Submission draw) {
		// The current matrix is copied so that later pushes and pops on the caller's stack do not
		// change what is replayed.
		var transform = new Matrix4f(pose.last().pose());
		submissions.add((nativePose, nodes, camera) -> {
			// The push, then the pop in finally, keep the captured transform from leaking into the
			// submissions that run after this one, even if the draw throws.
			nativePose.pushPose();
			try {
				nativePose.mulPose(transform);
				draw.submit(nativePose, nodes, camera);
			} finally {
				nativePose.popPose();
			}
		});
	}

	public VertexConsumer getBuffer(RenderType type) {
		var batch = new Vertices();
		// The batch is read only when the collector calls back, so vertices written to the
		// returned consumer after this method returns are still drawn.
		submissions.add((pose, nodes, camera) -> nodes.submitCustomGeometry(pose, type, (transform, out) -> batch.replay(transform, out)));
		return batch;
	}

	public void endBatch() {
	}

	public void endBatch(RenderType type) {
	}

	public void submit(PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
		// Iterating a copy means a submission that adds to this list while running cannot break
		// the loop.
		for (var draw : List.copyOf(submissions)) draw.submit(pose, nodes, camera);
	}

	public void extract(GuiGraphicsExtractor g, int x, int y, int width, int height, float yaw, float pitch,
						double zoom, double panX, double panY) {
		extractAtScale(g, x, y, width, height, yaw, pitch,
			MobCombatSceneCamera.pixelsPerBlock(width, height, zoom), panX, panY);
	}

	public void extractCentered(GuiGraphicsExtractor g, int x, int y, int width, int height, float yaw, float pitch,
								float scale, float centerX, float centerY) {
		// Example: with width 200, height 100, scale 10 and center (1, 2), panX = 8 - 10 = -2 and
		// panY = -23 - 20 = -43. Renderer then translates by (-8 - 2) / 10 = -1 and (23 - 43) / 10
		// = -2, which puts the center point at the origin.
		double defaultX = -width * CAMERA_OFFSET_X;
		double defaultY = -height * CAMERA_OFFSET_Y;
		extractAtScale(g, x, y, width, height, yaw, pitch, scale,
			defaultX - centerX * scale, defaultY - centerY * scale);
	}

	private void extractAtScale(GuiGraphicsExtractor g, int x, int y, int width, int height, float yaw, float pitch,
								float scale, double panX, double panY) {
		// The cast throws unless the extractor also implements DrmGuiExtraction. The pose is
		// copied so the queued state keeps the transform as it is now, and the submission list is
		// copied so later adds do not reach an already-queued preview.
		var access = (DrmGuiExtraction) g;
		var matrix = new Matrix3x2f(g.pose());
		var bounds = PictureInPictureRenderState.getBounds(x, y, x + width, y + height, matrix, access.battleworks$scissor());
		// Only queue the picture-in-picture state when it is visible within the scissor area
		if (bounds != null) access.battleworks$guiState().addPicturesInPictureState(new State(
			x, y, x + width, y + height, scale, matrix, access.battleworks$scissor(), bounds,
			List.copyOf(submissions), yaw, pitch, panX, panY));
	}

	/**
	 * A snapshot of everything Renderer needs for one preview, captured when extract or
	 * extractCentered is called.
	 */
	public record State(int x0, int y0, int x1, int y1, float scale, Matrix3x2fc pose, ScreenRectangle scissorArea,
						ScreenRectangle bounds, List<Submission> submissions, float yaw, float pitch,
						double panX, double panY) implements PictureInPictureRenderState {
	}

	public static final class Renderer extends PictureInPictureRenderer<State> {
		public Class<State> getRenderStateClass() {
			return State.class;
		}

		protected float getTranslateY(int height, int guiScale) {
			return height / 2.0F;
		}

		protected String getTextureLabel() {
			return "BattleWorks combat scene";
		}

		@Override
		protected void renderToTexture(State state, PoseStack pose, SubmitNodeCollector nodes) {
			// The pan is divided by the scale so that it shifts the view by a fixed number of
			// pixels, whatever the zoom.
			pose.translate(((state.x1() - state.x0()) * CAMERA_OFFSET_X + state.panX()) / state.scale(),
				((state.y1() - state.y0()) * CAMERA_OFFSET_Y + state.panY()) / state.scale(), 0.0);
			// The X axis is mirrored, then the view is rotated by 180 degrees plus the pitch and
			// the yaw, so zero yaw and pitch still give a half-turn about each axis.
			pose.scale(-1.0F, 1.0F, 1.0F);
			pose.rotate(new Quaternionf().rotationX((float) Math.toRadians(180.0F + state.pitch())));
			pose.rotate(new Quaternionf().rotationY((float) Math.toRadians(180.0F + state.yaw())));
			var camera = new CameraRenderState();
			// Submissions receive a camera whose orientation matches the view's yaw and pitch.
			camera.orientation = MobCombatSceneCamera.billboardOrientation(state.yaw(), state.pitch());
			for (var command : state.submissions()) command.submit(pose, nodes, camera);
		}
	}

	/**
	 * A new vertex defaults to normal (0, 1, 0), line width 1, color -1 with every bit set, and
	 * zero overlay and light.
	 */
	private static final class Vertex {
		float x;
		float y;
		float z;
		float u;
		float v;
		float nx;
		float ny = 1.0F;
		float nz;
		float width = 1.0F;
		int color = -1;
		int overlay;
		int light;
	}

	// Records vertices so they can be replayed later into a real consumer
	public static final class Vertices implements VertexConsumer {
		private final List<Vertex> values = new ArrayList<>();
		private Vertex current;

		@Override
		public VertexConsumer addVertex(float x, float y, float z) {
			// Each setter below writes into the vertex most recently started here, so addVertex
			// must come before any of them.
			current = new Vertex();
			current.x = x;
			current.y = y;
			current.z = z;
			values.add(current);
			return this;
		}

		@Override
		public VertexConsumer setColor(int r, int g, int b, int a) {
			// The channels are packed as ARGB, so r=255, g=128, b=0, a=255 gives 0xFFFF8000.
			return setColor(a << 24 | r << 16 | g << 8 | b);
		}

		@Override
		public VertexConsumer setColor(int color) {
			current.color = color;
			return this;
		}

		@Override
		public VertexConsumer setUv(float u, float v) {
			current.u = u;
			current.v = v;
			return this;
		}

		public VertexConsumer setUv1(int u, int v) {
			// u goes in the low 16 bits and v in the high 16 bits; replay passes the packed value
			// to setOverlay, and setUv2 is packed and passed to setLight the same way.
			current.overlay = u | v << 16;
			return this;
		}

		public VertexConsumer setUv2(int u, int v) {
			current.light = u | v << 16;
			return this;
		}

		public VertexConsumer setUv3(float u, float v) {
			return this;
		}

		@Override
		public VertexConsumer setNormal(float x, float y, float z) {
			current.nx = x;
			current.ny = y;
			current.nz = z;
			return this;
		}

		@Override
		public VertexConsumer setLineWidth(float width) {
			current.width = width;
			return this;
		}

		/**
		 * Positions and normals are transformed by the given pose, and the recording is left
		 * intact, so the same vertices can be replayed on every frame.
		 */
		void replay(PoseStack.Pose pose, VertexConsumer out) {
			for (var v : values)
				out.addVertex(pose, v.x, v.y, v.z).setColor(v.color).setUv(v.u, v.v)
					.setOverlay(v.overlay).setLight(v.light).setNormal(pose, v.nx, v.ny, v.nz)
					.setLineWidth(v.width);
		}

		/**
		 * Every four consecutive vertices form one flat quad made from x, y, u and v, with z and
		 * the normals ignored and the color taken from the first vertex. With 10 vertices, quads
		 * are built from 0–3 and 4–7, and vertices 8 and 9 are dropped.
		 */
		public void guiQuads(GuiGraphicsExtractor g, Identifier texture) {
			for (int i = 0; i + 3 < values.size(); i += 4) {
				var xyuv = new float[16];
				for (int j = 0; j < 4; j++) {
					var v = values.get(i + j);
					xyuv[j * 4] = v.x;
					xyuv[j * 4 + 1] = v.y;
					xyuv[j * 4 + 2] = v.u;
					xyuv[j * 4 + 3] = v.v;
				}
				DrmGuiGeometry.quad(g, texture, g.pose(), xyuv, values.get(i).color);
			}
		}
	}
}
