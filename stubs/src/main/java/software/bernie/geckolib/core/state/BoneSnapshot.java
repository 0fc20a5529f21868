// Stand-in for GeckoLib 4 software.bernie.geckolib.core.state.BoneSnapshot: a bone's rotation at one moment.
package software.bernie.geckolib.core.state;

public record BoneSnapshot(float getRotX, float getRotY, float getRotZ) {}
