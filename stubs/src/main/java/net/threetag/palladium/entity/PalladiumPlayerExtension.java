// Stand-in for Palladium net.threetag.palladium.entity.PalladiumPlayerExtension: what Palladium adds to every player (flight handler, accessories).
package net.threetag.palladium.entity;

import com.google.common.collect.MapMaker;
import java.util.Map;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.accessory.AccessoryPlayerData;

/** Added to Player by PlayerMixin; the per-player objects are kept here (by identity), created on first use. */
public interface PalladiumPlayerExtension {
    Map<Object, Object[]> palladium$DATA = new MapMaker().weakKeys().makeMap();

    private Object[] palladium$data() {
        return palladium$DATA.computeIfAbsent(this, p -> new Object[]{new FlightHandler((LivingEntity) p), new AccessoryPlayerData()});
    }

    default FlightHandler palladium$getFlightHandler() { return (FlightHandler) palladium$data()[0]; }
    default AccessoryPlayerData palladium$getAccessories() { return (AccessoryPlayerData) palladium$data()[1]; }
}
