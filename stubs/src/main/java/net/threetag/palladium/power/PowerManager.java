// Stand-in for Palladium net.threetag.palladium.power.PowerManager: the known powers by id (one manager per logical side) and each entity's power handler.
package net.threetag.palladium.power;

import com.google.common.collect.MapMaker;
import java.util.*;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class PowerManager {
    private static final PowerManager SERVER = new PowerManager(), CLIENT = new PowerManager();
    private static final Map<LivingEntity, PowerHandler> HANDLERS = new MapMaker().weakKeys().makeMap();
    private final Map<ResourceLocation, Power> powers = new LinkedHashMap<>();

    public static PowerManager getInstance(Level level) { return level != null && level.f_46443_ ? CLIENT : SERVER; }

    public static Optional<PowerHandler> getPowerHandler(LivingEntity entity) {
        return entity == null ? Optional.empty() : Optional.of(HANDLERS.computeIfAbsent(entity, PowerHandler::new));
    }

    public void register(Power power) { powers.put(power.getId(), power); }
    public Power getPower(ResourceLocation id) { return powers.get(id); }
}
