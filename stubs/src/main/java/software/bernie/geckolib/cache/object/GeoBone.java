/*
 * Stand-in for GeckoLib's GeoBone: one bone of a baked model: its pivot (1/16 blocks, x mirrored
 * from the file), its boxes and child bones, and the rotation (radians) it was baked with.
 */
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;

public class GeoBone {
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    /** The bone's boxes in model space, 1/16 blocks. */
    private final List<ModelPart.Cube> cubes = new ArrayList<>();
    private final float pivotX;
    private final float pivotY;
    private final float pivotZ;
    private final float rotX;
    private final float rotY;
    private final float rotZ;

    public GeoBone(String name, float pivotX, float pivotY, float pivotZ, float rotX, float rotY, float rotZ) {
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;
    }

    public String getName() { return name; }

    public List<GeoBone> getChildBones() { return children; }

    public List<ModelPart.Cube> getCubes() { return cubes; }

    public float getPivotX() { return pivotX; }

    public float getPivotY() { return pivotY; }

    public float getPivotZ() { return pivotZ; }

    public float getRotX() { return rotX; }

    public float getRotY() { return rotY; }

    public float getRotZ() { return rotZ; }
}
