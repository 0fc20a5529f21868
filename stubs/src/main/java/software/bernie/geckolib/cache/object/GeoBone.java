// Stand-in for GeckoLib 4 software.bernie.geckolib.cache.object.GeoBone: a named model bone with its rotation (radians) and cubes.
package software.bernie.geckolib.cache.object;

import software.bernie.geckolib.core.state.BoneSnapshot;

public class GeoBone {
    private final String name;
    private float rotX, rotY, rotZ;
    private final BoneSnapshot initialSnapshot;
    /** The bone's cubes from the geometry file, each {origin x, y, z, size x, y, z} in model pixels. */
    public final java.util.List<float[]> cubes = new java.util.ArrayList<>();

    public GeoBone(String name, float rotX, float rotY, float rotZ) {
        this.name = name;
        this.rotX = rotX; this.rotY = rotY; this.rotZ = rotZ;
        this.initialSnapshot = new BoneSnapshot(rotX, rotY, rotZ);
    }

    public String getName() { return name; }
    public BoneSnapshot getInitialSnapshot() { return initialSnapshot; }
    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public void setRotX(float v) { rotX = v; }
    public void setRotY(float v) { rotY = v; }
    public void setRotZ(float v) { rotZ = v; }
}
