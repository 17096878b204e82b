/*
 * Turns a Bedrock-style geometry JSON into a list of bones with pre-built cube corners and texture
 * coordinates, then replays keyframed animation clips over those bones to emit textured quads. The
 * read factory parses bones, cubes, UVs and clips once, mirroring the X axis, and orders bones so
 * every parent comes before its children. Rendering either samples a clip at a time or applies a
 * blended Pose, multiplies bone transforms down the hierarchy and hands four vertices per cube
 * face to a Vertices sink. Poses must come from samplePose on the same geometry, because they are
 * matched to bones by index.
 */
package net.lorvifen.cnpcirons.battleworks.mob;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Parses and renders a Bedrock geometry subset: one geometry description, bones, rotated cubes, box UV, and per-face
 * UV, together with keyframed bone animations.
 */
public final class BattleworkModelGeometry {
    /**
     * Model coordinates are in sixteenths of a block; draw scales every transformed corner by this
     * factor at the very end.
     */
    private static final float PIXEL = 1f / 16f;
    /**
     * Degrees-to-radians factor used for every rotation read from the file.
     */
    private static final float RAD = 0.017453292F;
    /**
     * A `pre` keyframe value is placed this many seconds before its keyframe, so sampling blends
     * into it and then switches to the `post` value.
     */
    private static final double PRE_FRAME_LEAD_SECONDS = 0.001;
    /**
     * Shared fallbacks returned directly by vector and sample, so no caller may mutate ZERO or
     * ONE.
     */
    private static final Vector3f ZERO = new Vector3f();
    private static final Vector3f ONE = new Vector3f(1f);
    /**
     * Limits that stop oversized models during parsing; MAX_BONES also bounds the parent-chain
     * depth in addParentFirst.
     */
    private static final int MAX_BONES = 128;
    private static final int MAX_CUBES = 768;

    /** Accepts one renderable vertex: position, texture coordinates and unit normal. */
    public interface Vertices {
        /**
         * Called four times in a row per face, in the face's corner order, so consecutive groups
         * of four form one quad.
         */
        void vertex(float x, float y, float z, float u, float v, float normalX, float normalY, float normalZ);
    }

    /**
     * Each face lists four indices into a cube's eight corners, where bit 0 selects max X, bit 1
     * max Y and bit 2 max Z, so NORTH's 2, 3, 1, 0 walks the Z-min face from top-left to
     * bottom-left.
     */
    private enum Face {
        NORTH("north", 2, 3, 1, 0, 0, 0, -1),
        SOUTH("south", 7, 6, 4, 5, 0, 0, 1),
        WEST("west", 6, 2, 0, 4, -1, 0, 0),
        EAST("east", 3, 7, 5, 1, 1, 0, 0),
        UP("up", 6, 7, 3, 2, 0, 1, 0),
        DOWN("down", 0, 1, 5, 4, 0, -1, 0);

        final String key;
        final int[] corners;
        final Vector3f normal;

        Face(String key, int a, int b, int c, int d, int x, int y, int z) {
            this.key = key;
            this.corners = new int[]{a, b, c, d};
            this.normal = new Vector3f(x, y, z);
        }

        /**
         * Mirroring always swaps west and east; up and down swap only for per-face UV, because box
         * UV keeps the vertical faces where they are.
         */
        Face mirrored(boolean boxUv) {
            return switch (this) {
                case WEST -> EAST;
                case EAST -> WEST;
                case UP -> boxUv ? UP : DOWN;
                case DOWN -> boxUv ? DOWN : UP;
                default -> this;
            };
        }
    }

    /**
     * Iteration order matches the ordinal order that both boxUv and faceUv rely on when building
     * their lists.
     */
    private static final List<Face> FACES = List.of(Face.values());

    /**
     * turns counts quarter turns of the texture rectangle; w and h may be negative to flip the
     * image.
     */
    private record Uv(float u, float v, float w, float h, int turns) {
        Uv(float u, float v, float w, float h) { this(u, v, w, h, 0); }
    }

    /**
     * uv holds four u,v pairs already divided by the texture size, one pair per corner in the
     * face's corner order.
     */
    private record Surface(Face face, float[] uv) {}

    /**
     * Corners are in pixel units in bone space; pivot and rotation are applied around them at draw
     * time.
     */
    private record Cube(Vector3f[] corners, Vector3f pivot, Vector3f rotation, List<Surface> surfaces) {}

    private record Bone(String name, String parent, Vector3f pivot, Vector3f rotation, List<Cube> cubes) {}

    /**
     * smooth marks the segment that ends at this frame as using spline rather than linear
     * blending.
     */
    private record Frame(double time, Vector3f value, boolean smooth) {}

    private record Channels(List<Frame> position, List<Frame> rotation, List<Frame> scale) {}

    /**
     * length is at least the time of the last keyframe in any channel, even if animation_length is
     * shorter.
     */
    private record Clip(double length, boolean loop, Map<String, Channels> bones) {}

    /**
     * Parent-first order, so a bone's parent transform is always computed before the bone itself.
     */
    private final List<Bone> bones;

    private final Map<String, Clip> clips;
    /**
     * Vertical extent in blocks, never below 1.
     */
    private final float height;

    private BattleworkModelGeometry(List<Bone> bones, Map<String, Clip> clips, float height) {
        this.bones = bones;
        this.clips = clips;
        this.height = height;
    }

    public float height() { return height; }

    /** The bone names in render order, parents before their children. */
    public List<String> boneNames() { return bones.stream().map(Bone::name).toList(); }

    /** Reads the first geometry in a Bedrock geometry JSON file, along with its animations. */
    public static BattleworkModelGeometry read(JsonObject root) {
        // Missing or wrongly typed sections become empty objects or arrays, so only the
        // empty-geometry check below reports a missing geometry list.
        JsonArray geometries = array(obj(root, "geometry"), "minecraft:geometry");
        if (geometries.isEmpty()) throw new IllegalArgumentException("Missing minecraft:geometry.");
        JsonObject geometry = geometries.get(0).getAsJsonObject();
        JsonObject description = obj(geometry, "description");
        // Dimensions fall back to 64 and must be between 1 and 4096, so the UV division below
        // never divides by zero.
        float textureWidth = number(description.get("texture_width"), 64f);
        float textureHeight = number(description.get("texture_height"), 64f);
        if (textureWidth < 1f || textureHeight < 1f || textureWidth > 4096f || textureHeight > 4096f) {
            throw new IllegalArgumentException("Invalid model texture dimensions.");
        }

        Map<String, Bone> parsed = new LinkedHashMap<>();
        int cubes = 0;
        // Both bounds start at 0, so the height always includes the model origin; a single cube
        // with origin y 0 and size 24 gives 24 / 16 = 1.5 blocks.
        float minY = 0f;
        float maxY = 0f;
        for (JsonElement value : array(geometry, "bones")) {
            JsonObject source = value.getAsJsonObject();
            String name = BattleworkMobPreset.field(source, "name");
            // Bone names must be non-blank and unique, and the count check throws when the 129th
            // bone is reached.
            if (name.isBlank() || parsed.size() >= MAX_BONES || parsed.containsKey(name)) {
                throw new IllegalArgumentException("Invalid or repeated model bone: " + name);
            }
            // Bone pivots are stored with X negated, matching the mirrored cube corners.
            Vector3f pivot = modelPosition(vector(source.get("pivot"), ZERO));
            List<Cube> boneCubes = new ArrayList<>();
            for (JsonElement cubeValue : array(source, "cubes")) {
                if (++cubes > MAX_CUBES) throw new IllegalArgumentException("Model contains too many cubes.");
                JsonObject cube = cubeValue.getAsJsonObject();
                Vector3f origin = vector(cube.get("origin"), ZERO);
                Vector3f size = vector(cube.get("size"), ZERO);
                // A cube's inflate overrides the bone's, which overrides zero; it grows the box
                // outward on every side.
                float inflate = number(cube.get("inflate"), number(source.get("inflate"), 0f));
                // Bounds use the unrotated cube origin in pixels, ignoring bone rotation and
                // animation.
                minY = Math.min(minY, origin.y - inflate);
                maxY = Math.max(maxY, origin.y + size.y + inflate);
                boolean mirror = bool(cube.get("mirror"), false);
                // Negating X turns the cube's far X edge into its new minimum: origin x 2 with
                // size 4 spans 2 to 6 and becomes -6 to -2.
                Vector3f minecraftOrigin = new Vector3f(-origin.x - size.x, origin.y, origin.z);
                boneCubes.add(new Cube(localCorners(minecraftOrigin, size, inflate),
                        modelPosition(vector(cube.get("pivot"), ZERO)),
                        modelRotation(vector(cube.get("rotation"), ZERO)),
                        surfaces(cube.get("uv"), size, mirror, textureWidth, textureHeight)));
            }
            // The parent name is stored as text and resolved later, so a parent may appear after
            // its child in the file.
            parsed.put(name, new Bone(name, BattleworkMobPreset.field(source, "parent"), pivot,
                    modelRotation(vector(source.get("rotation"), ZERO)), boneCubes));
        }
        // At least one cube is required anywhere in the model.
        if (cubes == 0) throw new IllegalArgumentException("The model contains no renderable cubes.");
        Map<String, Bone> ordered = new LinkedHashMap<>();
        // Re-inserts bones so each parent precedes its children; a parent name not found in the
        // map makes the bone a root.
        for (Bone bone : parsed.values()) addParentFirst(bone, parsed, ordered, 0);
        // Clips come from the root's animation object, which may be absent, giving no clips.
        return new BattleworkModelGeometry(List.copyOf(ordered.values()), animation(obj(root, "animation")),
                Math.max(1f, (maxY - minY) * PIXEL));
    }

    /**
     * Recursion visits the parent chain first; depth counts chain length, so a chain of 128 links
     * is taken as a cycle.
     */
    private static void addParentFirst(Bone bone, Map<String, Bone> all, Map<String, Bone> ordered, int depth) {
        if (ordered.containsKey(bone.name())) return;
        // Reject cycles rather than recursing until the stack overflows.
        if (depth == MAX_BONES) throw new IllegalArgumentException("The model has a cyclic bone hierarchy.");
        // A missing or unknown parent name yields null and ends the recursion.
        Bone parent = all.get(bone.parent());
        if (parent != null) addParentFirst(parent, all, ordered, depth + 1);
        ordered.put(bone.name(), bone);
    }

    /**
     * Corner i takes the min or max on each axis from its bits, widened by inflate on both sides.
     */
    private static Vector3f[] localCorners(Vector3f origin, Vector3f size, float inflate) {
        Vector3f[] result = new Vector3f[8];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Vector3f(
                    origin.x + ((i & 1) == 0 ? -inflate : size.x + inflate),
                    origin.y + ((i & 2) == 0 ? -inflate : size.y + inflate),
                    origin.z + ((i & 4) == 0 ? -inflate : size.z + inflate));
        }
        return result;
    }

    private static List<Surface> surfaces(JsonElement uvValue, Vector3f size, boolean mirror, float textureWidth, float textureHeight) {
        // Any uv value that is not a JSON object, including none, means box UV, read as a u,v
        // offset.
        boolean boxUv = uvValue == null || !uvValue.isJsonObject();
        List<Uv> faces = boxUv ? boxUv(vector(uvValue, ZERO), size) : faceUv(uvValue.getAsJsonObject());
        List<Surface> surfaces = new ArrayList<>(FACES.size());
        for (Face face : FACES) {
            Uv uv = faces.get(face.ordinal());
            if (uv == null) continue;
            float[] values = new float[8];
            for (int i = 0; i < 4; i++) {
                // Addition binds tighter than the mask, so this is (i + turns) mod 4; a negative
                // turn count of -1 gives 3 through two's complement.
                int rotated = i + uv.turns() & 3;
                boolean right = rotated == 1 || rotated == 2;
                // Corners 0 and 3 are the left pair and 1 and 2 the right; without mirroring the
                // left pair takes u + w and the right pair u, because X was negated, and mirroring
                // reverses that. With u 0, w 4 and width 64, corner 0 gets 4 / 64 = 0.0625.
                values[i * 2] = (uv.u() + (right == mirror ? uv.w() : 0f)) / textureWidth;
                // The bottom pair (rotated 2 and 3) takes v + h; a negative h, as in box UV's down
                // face, flips the image vertically.
                values[i * 2 + 1] = (uv.v() + (rotated >= 2 ? uv.h() : 0f)) / textureHeight;
            }
            // The face is swapped after its UV was computed, so a mirrored cube shows the other
            // side's texture on this side.
            surfaces.add(new Surface(mirror ? face.mirrored(boxUv) : face, values));
        }
        return surfaces;
    }

    /**
     * Returns one entry per face in ordinal order, with null for any face lacking both a
     * two-element uv and uv_size, and such faces are not drawn.
     */
    private static List<Uv> faceUv(JsonObject source) {
        List<Uv> result = new ArrayList<>(FACES.size());
        for (Face face : FACES) {
            JsonObject side = obj(source, face.key);
            JsonArray uv = array(side, "uv");
            JsonArray uvSize = array(side, "uv_size");
            // uv_rotation is in degrees and rounded to quarter turns, so 90 gives 1 and 180 gives
            // 2.
            int turns = Math.round(number(side.get("uv_rotation"), 0f) / 90f);
            result.add(uv.size() < 2 || uvSize.size() < 2 ? null : new Uv(number(uv.get(0), 0f),
                    number(uv.get(1), 0f), number(uvSize.get(0), 0f), number(uvSize.get(1), 0f), turns));
        }
        return result;
    }

    /**
     * Standard box layout from a u,v origin, listed in NORTH, SOUTH, WEST, EAST, UP, DOWN order.
     * Size 4, 8, 2 at 0, 0 gives north 2,2 4x8, south 8,2, west 6,2 2x8, east 0,2, up 2,0 4x2 and
     * down 6,2 with height -2.
     */
    private static List<Uv> boxUv(Vector3f source, Vector3f size) {
        // Sizes are floored, so a cube 4.5 wide uses a 4-pixel-wide texture strip.
        float x = (float) Math.floor(size.x);
        float y = (float) Math.floor(size.y);
        float z = (float) Math.floor(size.z);
        float u = source.x;
        float v = source.y;
        return List.of(
                new Uv(u + z, v + z, x, y),
                new Uv(u + x + 2f * z, v + z, x, y),
                new Uv(u + x + z, v + z, z, y),
                new Uv(u, v + z, z, y),
                new Uv(u + z, v, x, z),
                new Uv(u + x + z, v + z, x, -z));
    }

    /** Animation names are accepted both qualified and short. */
    public boolean hasClip(String name) { return resolve(name) != null; }

    /**
     * Unknown clips report length 0.
     */
    public double clipLength(String name) {
        Clip clip = resolve(name);
        return clip == null ? 0.0 : clip.length();
    }

    /**
     * An exact key wins; otherwise the first clip, in file order, whose key ends in a dot plus the
     * name, so "walk" finds "animation.mob.walk".
     */
    private Clip resolve(String name) {
        Clip exact = clips.get(name);
        // A blank name never reaches the suffix search, which would otherwise match any key ending
        // in a dot.
        if (exact != null || name.isBlank()) return exact;
        for (Map.Entry<String, Clip> entry : clips.entrySet()) {
            if (entry.getKey().endsWith("." + name)) return entry.getValue();
        }
        return null;
    }

    private record LocalPose(Vector3f offset, Quaternionf rotation, Vector3f scale) {
        /**
         * Position and scale are interpolated linearly and rotation spherically; alpha 0 keeps
         * this pose and 1 gives the target.
         */
        LocalPose toward(LocalPose target, float alpha) {
            return new LocalPose(new Vector3f(offset).lerp(target.offset, alpha),
                    new Quaternionf(rotation).slerp(target.rotation, alpha), new Vector3f(scale).lerp(target.scale, alpha));
        }
    }

    /** Sampled per-bone local transforms that can be blended toward another pose. */
    public static final class Pose {
        private final List<LocalPose> bones;

        private Pose(List<LocalPose> bones) { this.bones = bones; }

        /**
         * Pairs bones by index, so both poses must come from the same geometry.
         */
        public Pose toward(Pose target, float alpha) {
            ArrayList<LocalPose> blended = new ArrayList<>(bones.size());
            for (int i = 0; i < bones.size(); i++) blended.add(bones.get(i).toward(target.bones.get(i), alpha));
            return new Pose(blended);
        }
    }

    /**
     * Produces one LocalPose per bone in render order; bones without a channel in the clip, or all
     * bones for an unknown clip, keep the rest rotation, zero offset and unit scale.
     */
    public Pose samplePose(String requestedClip, float seconds, String loop) {
        Clip clip = resolve(requestedClip);
        double time = sampleTime(clip, seconds, loop);
        ArrayList<LocalPose> poses = new ArrayList<>(bones.size());
        for (Bone bone : bones) {
            Channels channel = clip == null ? null : clip.bones().get(bone.name());
            Vector3f rotation = new Vector3f(bone.rotation());
            if (channel != null) rotation.add(modelRotation(sample(channel.rotation(), time, ZERO)));
            // Animated rotation is added to the rest rotation in degrees before becoming a
            // quaternion.
            poses.add(new LocalPose(channel == null ? ZERO : modelPosition(sample(channel.position(), time, ZERO)),
                    new Quaternionf().rotationZYX(rotation.z * RAD, rotation.y * RAD, rotation.x * RAD),
                    channel == null ? ONE : sample(channel.scale(), time, ONE)));
        }
        return new Pose(poses);
    }

    /**
     * Negative times clamp to 0; with length 2 and 5 seconds, looping gives 1 and otherwise 2,
     * where "auto" loops only if the clip sets loop.
     */
    private static double sampleTime(Clip clip, float seconds, String loop) {
        double time = Math.max(0f, seconds);
        if (clip == null || clip.length() <= 0.0) return time;
        boolean repeat = "loop".equals(loop) || "auto".equals(loop) && clip.loop();
        return repeat ? time % clip.length() : Math.min(time, clip.length());
    }

    public void render(String requestedClip, float seconds, String loop, Vertices output) {
        render(requestedClip, seconds, loop, output, Set.of());
    }

    public void render(String requestedClip, float seconds, String loop, Vertices output, Set<String> hiddenBones) {
        Clip clip = resolve(requestedClip);
        render(clip, sampleTime(clip, seconds, loop), null, output, hiddenBones);
    }

    public void render(Pose pose, Vertices output, Set<String> hiddenBones) {
        render(null, 0.0, pose, output, hiddenBones);
    }

    /**
     * Exactly one of clip or pose drives the bones; with neither, each bone uses only its rest
     * rotation.
     */
    private void render(Clip clip, double time, Pose pose, Vertices output, Set<String> hiddenBones) {
        DrawBuffer draw = new DrawBuffer();
        Map<String, Matrix4f> transforms = new LinkedHashMap<>();
        int bonePose = 0;
        for (Bone bone : bones) {
            // The pose index advances for every bone, hidden ones included, so later bones stay
            // aligned with the pose list.
            LocalPose localPose = pose == null ? null : pose.bones.get(bonePose++);
            // A hidden bone stores a null transform, and any bone whose parent key holds null is
            // hidden too; since parents come first, a whole subtree disappears. A key with null is
            // told apart from an absent parent with containsKey.
            if (!hiddenBones.isEmpty() && (hiddenBones.contains(bone.name())
                    || transforms.containsKey(bone.parent()) && transforms.get(bone.parent()) == null)) {
                transforms.put(bone.name(), null);
                continue;
            }
            // Root bones and bones whose parent is unknown start from identity.
            Matrix4f parent = transforms.get(bone.parent());
            Matrix4f transform = parent == null ? new Matrix4f() : new Matrix4f(parent);
            Channels channel = clip == null ? null : clip.bones().get(bone.name());
            if (localPose != null) {
                // Transform is parent times offset, then rotate and scale around the pivot, all
                // still in pixels.
                transform.translate(localPose.offset()).translate(bone.pivot())
                        .rotate(localPose.rotation()).scale(localPose.scale())
                        .translate(-bone.pivot().x, -bone.pivot().y, -bone.pivot().z);
            } else if (channel == null) {
                rotate(transform, bone.pivot(), bone.rotation(), ONE);
            } else {
                Vector3f position = modelPosition(sample(channel.position(), time, ZERO));
                Vector3f rotation = modelRotation(sample(channel.rotation(), time, ZERO));
                Vector3f scale = sample(channel.scale(), time, ONE);
                transform.translate(position);
                // Same order as the pose path: the animated offset comes first, then rest plus
                // animated rotation and scale about the pivot.
                rotate(transform, bone.pivot(), new Vector3f(bone.rotation()).add(rotation), scale);
            }
            // Stored before the cubes are drawn so children later in the loop can build on it.
            transforms.put(bone.name(), transform);
            for (Cube cube : bone.cubes()) draw(cube, transform, output, draw);
        }
    }

    /** Reuses the matrix and corner objects across all cubes of one render pass. */
    private static final class DrawBuffer {
        /**
         * One buffer per render call, so render is not reentrant through a shared buffer.
         */
        final Matrix4f transform = new Matrix4f();
        final Matrix3f normals = new Matrix3f();
        final Vector3f normal = new Vector3f();
        final Vector3f[] corners = new Vector3f[8];

        DrawBuffer() {
            for (int i = 0; i < corners.length; i++) corners[i] = new Vector3f();
        }
    }

    /**
     * Every vertex of a cube shares one normal per face, taken from the full bone and cube
     * transform.
     */
    private void draw(Cube cube, Matrix4f parent, Vertices output, DrawBuffer draw) {
        // Copies the bone matrix into the buffer so the cube's own rotation does not leak into the
        // bone's stored transform.
        Matrix4f transform = draw.transform.set(parent);
        rotate(transform, cube.pivot(), cube.rotation(), ONE);
        for (int i = 0; i < draw.corners.length; i++) {
            // Corners are transformed in pixel units and only then converted to blocks.
            transform.transformPosition(cube.corners()[i], draw.corners[i]).mul(PIXEL);
        }
        // The normal matrix comes from the inverse transpose, so non-uniform scale still gives
        // perpendicular normals.
        Matrix3f normalMatrix = transform.normal(draw.normals);
        for (Surface surface : cube.surfaces()) {
            float[] uv = surface.uv();
            Face face = surface.face();
            Vector3f normal = normalMatrix.transform(face.normal, draw.normal);
            // A zero scale makes the matrix singular and the normal non-finite; the untransformed
            // face normal is used instead.
            if (!normal.isFinite()) normal.set(face.normal);
            normal.normalize();
            for (int i = 0; i < 4; i++) {
                Vector3f target = draw.corners[face.corners[i]];
                output.vertex(target.x, target.y, target.z, uv[i * 2], uv[i * 2 + 1], normal.x, normal.y, normal.z);
            }
        }
    }

    /** Mirrors the Bedrock X axis into the renderer's coordinate space. */
    private static Vector3f modelPosition(Vector3f source) { return new Vector3f(-source.x, source.y, source.z); }

    /**
     * Negates the X and Y rotation angles and keeps Z, matching the X-mirrored positions.
     */
    private static Vector3f modelRotation(Vector3f source) { return new Vector3f(-source.x, -source.y, source.z); }

    /**
     * Rotations are multiplied Z, then Y, then X, so a vertex is turned about X first; scale
     * applies about the pivot as well.
     */
    private static void rotate(Matrix4f transform, Vector3f pivot, Vector3f rotation, Vector3f scale) {
        transform.translate(pivot).rotateZYX(rotation.z * RAD, rotation.y * RAD, rotation.x * RAD).scale(scale)
                .translate(-pivot.x, -pivot.y, -pivot.z);
    }

    /**
     * Clips keep file order, which decides which clip wins a suffix match in resolve.
     */
    private static Map<String, Clip> animation(JsonObject animations) {
        LinkedHashMap<String, Clip> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> clipEntry : obj(animations, "animations").entrySet()) {
            JsonObject clip = clipEntry.getValue().getAsJsonObject();
            LinkedHashMap<String, Channels> channels = new LinkedHashMap<>();
            // animation_length is only a lower bound: 1.0 with a last rotation key at 1.5 gives
            // 1.5.
            double length = number(clip.get("animation_length"), 0f);
            for (Map.Entry<String, JsonElement> boneEntry : obj(clip, "bones").entrySet()) {
                JsonObject data = boneEntry.getValue().getAsJsonObject();
                List<Frame> position = frames(data.get("position"), ZERO);
                List<Frame> rotation = frames(data.get("rotation"), ZERO);
                List<Frame> scale = frames(data.get("scale"), ONE);
                channels.put(boneEntry.getKey(), new Channels(position, rotation, scale));
                length = Math.max(length, Math.max(last(position), Math.max(last(rotation), last(scale))));
            }
            result.put(clipEntry.getKey(), new Clip(length, bool(clip.get("loop"), false), channels));
        }
        return result;
    }

    /**
     * Empty channels contribute 0 to the clip length.
     */
    private static double last(List<Frame> frames) { return frames.isEmpty() ? 0.0 : frames.get(frames.size() - 1).time(); }

    /** Reads a channel given either as one constant vector or as a map of timestamped keyframes. */
    private static List<Frame> frames(JsonElement source, Vector3f fallback) {
        // An absent channel yields no frames, and sample then returns its fallback.
        if (source == null || source.isJsonNull()) return List.of();
        // A bare number, an array or an object with a vector becomes one frame at time 0, which
        // sample returns at every time.
        if (!source.isJsonObject() || source.getAsJsonObject().has("vector")) {
            Vector3f value = vector(source, fallback);
            return List.of(new Frame(0.0, value, false));
        }
        List<Frame> result = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : source.getAsJsonObject().entrySet()) {
            double time;
            // Keys that are not numbers, or are negative or non-finite, are skipped rather than
            // failing the whole clip.
            try { time = Double.parseDouble(entry.getKey()); } catch (NumberFormatException ignored) { continue; }
            if (!Double.isFinite(time) || time < 0.0) continue;
            JsonElement value = entry.getValue();
            JsonObject timeline = value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
            if (timeline.has("pre")) {
                // A pre value at time 0 stays at 0; the stable sort below then keeps it before the
                // post frame that shares that time.
                result.add(new Frame(time == 0.0 ? 0.0 : time - PRE_FRAME_LEAD_SECONDS,
                        vector(timeline.get("pre"), fallback), false));
                // A keyframe with only `pre` contributes just that frame.
                if (!timeline.has("post")) continue;
            }
            String mode = BattleworkMobPreset.field(timeline, "lerp_mode");
            // Either lerp_mode or easing can mark the frame smooth.
            boolean catmullRom = "catmullrom".equals(mode)
                    || "catmullrom".equals(BattleworkMobPreset.field(timeline, "easing"));
            // Without a post value the whole entry is read as the vector, so a plain array works
            // as a keyframe.
            result.add(new Frame(time, vector(timeline.has("post") ? timeline.get("post") : value, fallback), catmullRom));
        }
        // JSON key order does not matter; frames are sorted by time before sampling.
        result.sort(Comparator.comparingDouble(Frame::time));
        return result;
    }

    /**
     * Returns a stored frame vector or the fallback itself, never a copy, so callers must copy
     * before changing it.
     */
    private static Vector3f sample(List<Frame> frames, double time, Vector3f fallback) {
        if (frames.isEmpty()) return fallback;
        // Times before the first key hold the first value, and times past the last key fall
        // through to the last value.
        if (time < frames.get(0).time()) return frames.get(0).value();
        for (int i = 1; i < frames.size(); i++) {
            Frame next = frames.get(i);
            if (time < next.time()) {
                Frame current = frames.get(i - 1);
                // Frames at 0 with 0 and at 2 with 10, sampled at 0.5, give t 0.25 and the value
                // 2.5.
                double t = (time - current.time()) / (next.time() - current.time());
                Vector3f a = current.value();
                Vector3f b = next.value();
                if (!next.smooth()) return new Vector3f(a).lerp(b, (float) t);
                // The frame after the segment shapes the curve; at the last segment the end value
                // stands in for it.
                Vector3f extra = i + 1 < frames.size() ? frames.get(i + 1).value() : b;
                return new Vector3f(spline(a.x, b.x, extra.x, t), spline(a.y, b.y, extra.y, t), spline(a.z, b.z, extra.z, t));
            }
        }
        return frames.get(frames.size() - 1).value();
    }

    /**
     * The curve equals previous at alpha 0 and current at alpha 1; with 0, 10 and 10 at alpha 0.5
     * it gives 5.
     */
    private static float spline(double previous, double current, double next, double alpha) {
        double left = current - previous;
        double right = next - previous;
        return (float) (previous + alpha * 0.5 * (left + alpha * (4.0 * left - right + alpha * (right - 3.0 * left))));
    }

    /**
     * A number is copied to all three axes, so scale 2 becomes 2, 2, 2; a two-element array takes
     * Z from the fallback.
     */
    private static Vector3f vector(JsonElement source, Vector3f fallback) {
        if (source == null) return fallback;
        if (source.isJsonObject()) return vector(source.getAsJsonObject().get("vector"), fallback);
        if (source.isJsonPrimitive()) {
            float value = number(source, fallback.x);
            return new Vector3f(value);
        }
        // Arrays shorter than two and any other form return the fallback; each axis also falls
        // back on its own if unreadable.
        if (!source.isJsonArray() || source.getAsJsonArray().size() < 2) return fallback;
        JsonArray values = source.getAsJsonArray();
        return new Vector3f(number(values.get(0), fallback.x), number(values.get(1), fallback.y),
                values.size() >= 3 ? number(values.get(2), fallback.z) : fallback.z);
    }

    /**
     * Non-numeric text, non-finite values and any magnitude of 32768 or more all become the
     * fallback.
     */
    private static float number(JsonElement value, float fallback) {
        if (value == null || !value.isJsonPrimitive()) return fallback;
        try {
            float parsed = value.getAsFloat();
            return Float.isFinite(parsed) && Math.abs(parsed) < 32768f ? parsed : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static boolean bool(JsonElement value, boolean fallback) {
        return value == null || !value.isJsonPrimitive() ? fallback : value.getAsBoolean();
    }

    /**
     * Both helpers return a fresh empty container for a missing or mistyped field, so chained
     * lookups need no null checks.
     */
    private static JsonObject obj(JsonObject source, String field) {
        JsonElement value = source.get(field);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray array(JsonObject source, String field) {
        JsonElement value = source.get(field);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }
}
