/*
 * Draws BattleWorks mobs in the world and in GUI previews. `extractRenderState` snapshots, once
 * per frame, the cached model, its chosen motion, an optional blended pose, the hidden parts and
 * the interpolated body yaw. `submit` then consumes that snapshot without touching the entity.
 * Both paths feed `submitModel`, which streams the geometry's vertices into a cutout render type
 * using the model's texture.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Set;

import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMob;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkModelGeometry;
import net.lorvifen.cnpcirons.client.PreviewGeometry;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/** Renders BattleWorks mobs with their loaded authored models. */
public final class BattleworkMobRenderer extends
    EntityRenderer<BattleworkMob, BattleworkMobRenderer.State> {
  /** Per-frame snapshot of a mob's model, motion and hidden parts. */
  public static final class State extends EntityRenderState {
    /**
     * These fields are filled only by `extractRenderState` and read by `submit`. `blended` may be
     * null, in which case `motion` alone drives the pose.
     */
    private BattleworkMobModelClient.Model model;
    private BattleworkMobModelClient.Motion motion;
    private BattleworkModelGeometry.Pose blended;
    private float yaw;
    private Set<String> hidden;
  }
  public BattleworkMobRenderer(EntityRendererProvider.Context context) {
    super(context);
    this.shadowRadius = 0.40F; }

  /**
   * Name tags are never drawn for these mobs.
   */
  @Override protected boolean shouldShowName(BattleworkMob entity,
      double distanceSquared) { return false; }

  @Override public State createRenderState() { return new State(); }

  @Override public void extractRenderState(BattleworkMob entity, State state,
      float partialTick) {
    super.extractRenderState(entity, state, partialTick);
    // The order matters here. The motion depends on the model, and the blend sampler needs both,
    // with time as ticks plus partial tick.
    state.model = BattleworkMobModelClient.find(entity);
    state.motion = state.model.motion(entity, partialTick);
    state.blended = ExecutionerMotionBlend.sample(entity, state.model,
        state.motion, entity.tickCount + (double) partialTick);
    state.hidden = BattleworkHitRegionClient.hidden(entity);
    state.yaw = Mth.rotLerp(partialTick, entity.yBodyRotO,
        entity.yBodyRot);
  }

  @Override public void submit(State state, PoseStack pose,
      SubmitNodeCollector collector, CameraRenderState camera) {
    BattleworkMobModelClient.Model model = state.model;
    BattleworkMobModelClient.Motion motion = state.motion;
    int light = state.lightCoords;
    pose.pushPose();
    try {
      // The model faces the negative of the body yaw, offset by 180 degrees. This happens inside
      // push/pop so that `super.submit` afterwards sees an unrotated pose.
      pose.mulPose(new Matrix4f().rotateY((float) Math.toRadians(
          180F - state.yaw)));
      submitModel(pose, collector, model, motion, state.blended, light,
          state.hidden);
    } finally {
      pose.popPose();
    }
    super.submit(state, pose, collector, camera);
  }

  public static void preview(GuiGraphicsExtractor graphics, BattleworkMob mob,
      int x, int y, int width, int height, float yaw, float pitch,
      float partial) {
    BattleworkMobModelClient.Model model = BattleworkMobModelClient.find(mob);
    BattleworkMobModelClient.Motion motion = model.motion(mob, partial);
    // The view mirrors X and turns the model 180 degrees on both axes plus the requested pitch and
    // yaw. `fit` uses this view to measure the projected bounds.
    Matrix4f view = new Matrix4f()
        .scaling(-1F, 1F, 1F)
        .rotateX((float) Math.toRadians(180F + pitch))
        .rotateY((float) Math.toRadians(180F + yaw));
    BattleworkModelPreview.Frame frame = BattleworkModelPreview.fit(model,
        motion, view, width, height);
    // When nothing finite was projected, there is nothing to frame and nothing is drawn.
    if (frame == null) return;
    PreviewGeometry geometry = new PreviewGeometry();
    // Previews are drawn at full brightness.
    geometry.add(new PoseStack(), (pose, collector, camera) ->
        submitModel(pose, collector, model, motion, null,
            15728880, Set.of()));
    // The model is drawn on a fresh stratum, centred and scaled to the frame that `fit` computed.
    graphics.nextStratum();
    geometry.extractCentered(graphics, x, y, width, height, yaw, pitch,
        frame.scale(), frame.centerX(), frame.centerY());
  }

  private static void submitModel(PoseStack pose,
      SubmitNodeCollector collector,
      BattleworkMobModelClient.Model model,
      BattleworkMobModelClient.Motion motion,
      BattleworkModelGeometry.Pose blended, int light, Set<String> hidden) {
    collector.submitCustomGeometry(pose,
        RenderTypes.entityCutout(model.texture()), (last, buffer) -> {
      // Every vertex gets white colour, no overlay and the caller's light, so only the texture and
      // the lighting shade it.
      BattleworkModelGeometry.Vertices vertices = (x, y, z, u, v, nx, ny, nz) ->
          buffer.addVertex(last, x, y, z).setColor(-1).setUv(u, v)
              .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
              .setNormal(last, nx, ny, nz);
      // A blended pose, when present, replaces clip playback. The preview always passes null here.
      if (blended == null) model.geometry().render(motion.clip(),
          motion.seconds(), motion.playback(), vertices, hidden);
      else model.geometry().render(blended, vertices, hidden);
    });
  }
}
