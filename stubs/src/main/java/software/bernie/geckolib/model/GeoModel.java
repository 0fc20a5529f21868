// Stand-in for GeckoLib 4 software.bernie.geckolib.model.GeoModel: where an animatable's model, texture and animations live; runs its controllers and keeps its bones.
package software.bernie.geckolib.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.*;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;

public abstract class GeoModel<T extends GeoAnimatable> {
    private final Map<ResourceLocation, Map<String, GeoBone>> bakedModels = new HashMap<>();
    private Map<String, GeoBone> bones = Map.of();

    public abstract ResourceLocation getModelResource(T animatable);
    public abstract ResourceLocation getTextureResource(T animatable);
    public abstract ResourceLocation getAnimationResource(T animatable);

    public Optional<GeoBone> getBone(String name) { return Optional.ofNullable(bones.get(name)); }
    /** The bones of the model last animated, for the renderer. */
    public Collection<GeoBone> getBones() { return bones.values(); }

    /** Resets the model's bones to their initial pose, then runs every controller of this instance. */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> state) {
        bones = bakedModels.computeIfAbsent(getModelResource(animatable), GeoModel::loadBones);
        for (GeoBone bone : bones.values()) {
            bone.setRotX(bone.getInitialSnapshot().getRotX());
            bone.setRotY(bone.getInitialSnapshot().getRotY());
            bone.setRotZ(bone.getInitialSnapshot().getRotZ());
        }
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        // Controllers only pick an animation here and no keyframes are applied, so bones stay at
        // their initial pose; GeckoLib moves the bones by the chosen animation.
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) controller.process(state);
    }

    /** Reads the bones of a Bedrock geometry file (rotations in degrees) and their cubes; a missing or broken file gives no bones. */
    private static Map<String, GeoBone> loadBones(ResourceLocation location) {
        Map<String, GeoBone> result = new LinkedHashMap<>();
        // GeckoLib takes baked models from its resource cache and throws on a missing one; this
        // reads the file on first use.
        try (InputStream in = Minecraft.m_91087_().m_91098_().m_213713_(location).orElseThrow().m_215507_()) {
            JsonObject geometry = JsonParser.parseReader(new InputStreamReader(in)).getAsJsonObject().getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            if (geometry.has("bones")) for (JsonElement element : geometry.getAsJsonArray("bones")) {
                JsonObject bone = element.getAsJsonObject();
                float[] rot = new float[3];
                if (bone.has("rotation")) for (int i = 0; i < 3; i++) rot[i] = (float) Math.toRadians(bone.getAsJsonArray("rotation").get(i).getAsFloat());
                String name = bone.get("name").getAsString();
                // Pivots, parents and UVs, which GeckoLib bakes into each bone, are dropped.
                GeoBone geoBone = new GeoBone(name, -rot[0], -rot[1], rot[2]);
                if (bone.has("cubes")) for (JsonElement cube : bone.getAsJsonArray("cubes")) {
                    float[] box = new float[6];
                    for (int i = 0; i < 3; i++) { box[i] = cube.getAsJsonObject().getAsJsonArray("origin").get(i).getAsFloat(); box[i + 3] = cube.getAsJsonObject().getAsJsonArray("size").get(i).getAsFloat(); }
                    geoBone.cubes.add(box);
                }
                result.put(name, geoBone);
            }
        } catch (Exception ignored) {
        }
        return result;
    }
}
