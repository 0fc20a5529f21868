// Stand-in for GeckoLib 4 software.bernie.geckolib.core.animation.AnimatableManager: the controllers an animatable registered, by name.
package software.bernie.geckolib.core.animation;

import java.util.LinkedHashMap;
import java.util.Map;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/**
 * Holds only controllers by name; GeckoLib's manager also keeps bone snapshots and update times.
 */
public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(c -> controllers.put(c.getName(), (AnimationController<T>) c)));
    }

    public Map<String, AnimationController<T>> getAnimationControllers() { return controllers; }

    public record ControllerRegistrar(java.util.function.Consumer<AnimationController<?>> sink) {
        public ControllerRegistrar add(AnimationController<?> controller) { sink.accept(controller); return this; }
    }
}
