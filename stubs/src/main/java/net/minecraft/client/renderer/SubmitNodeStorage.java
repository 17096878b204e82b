/*
 * Stand-in for Minecraft's SubmitNodeStorage: the collector a frame is submitted into. Each
 * submission is written at once into its own buffer with the pose it was handed in with; with no
 * GPU here, the kept submissions are what the frame drew.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeStorage implements SubmitNodeCollector {
    /** One submitted piece of geometry and the vertices it wrote. */
    public record Submission(RenderType type, BufferBuilder vertices) {
    }

    private final List<Submission> submissions = new ArrayList<>();

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        BufferBuilder vertices = new BufferBuilder();
        renderer.render(pose.last().copy(), vertices);
        submissions.add(new Submission(type, vertices));
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay, int outlineColor) {
        BufferBuilder vertices = new BufferBuilder();
        model.setupAnim(state);
        model.renderToBuffer(pose, vertices, light, overlay, -1);
        submissions.add(new Submission(type, vertices));
    }

    public List<Submission> submissions() {
        return List.copyOf(submissions);
    }

    public void clear() {
        submissions.clear();
    }
}
