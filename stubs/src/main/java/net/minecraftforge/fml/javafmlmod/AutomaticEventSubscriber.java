// Stand-in for Forge 47 net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber: registers an @EventBusSubscriber class on its bus.
package net.minecraftforge.fml.javafmlmod;

import java.util.Arrays;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

public class AutomaticEventSubscriber {
    /** Registers the class's static listeners on its bus when it is annotated for the given side. */
    public static void inject(Class<?> type, Dist side) {
        Mod.EventBusSubscriber s = type.getAnnotation(Mod.EventBusSubscriber.class);
        if (s != null && Arrays.asList(s.value()).contains(side)) s.bus().bus().get().register(type);
    }
}
