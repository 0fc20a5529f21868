// Stand-in for Palladium net.threetag.palladium.entity.FlightHandler: a player's flight type and flight boost (animation value).
package net.threetag.palladium.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.registries.ForgeRegistries;

public class FlightHandler {
    public enum FlightType {
        NONE, NORMAL, LEVITATION;
        public boolean isNull() { return this == NONE; }
        public boolean isNotNull() { return this != NONE; }
    }

    private final LivingEntity entity;
    private FlightType flightType = FlightType.NONE;
    public float flightBoost, prevFlightBoost;

    public FlightHandler(LivingEntity entity) { this.entity = entity; }

    public FlightType getFlightType() { return flightType; }
    public void setFlightType(FlightType type) { this.flightType = type; }

    /** Called once per tick: keeps the previous boost for interpolation and drops flight the entity can no longer do. */
    public void tick() {
        prevFlightBoost = flightBoost;
        if (flightType.isNotNull() && getAvailableFlightType(entity).isNull()) flightType = FlightType.NONE;
    }

    public float getFlightAnimation(float partialTick) {
        return flightType.isNull() ? 0.0F : prevFlightBoost + (flightBoost - prevFlightBoost) * partialTick;
    }

    /** NORMAL when the palladium:flight_speed attribute is above zero, else LEVITATION for palladium:levitation_speed, else NONE. */
    public static FlightType getAvailableFlightType(LivingEntity entity) {
        if (attribute(entity, "flight_speed") > 0) return FlightType.NORMAL;
        return attribute(entity, "levitation_speed") > 0 ? FlightType.LEVITATION : FlightType.NONE;
    }

    private static double attribute(LivingEntity entity, String name) {
        Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("palladium", name));
        AttributeInstance instance = attribute == null ? null : entity.m_21051_(attribute);
        return instance == null ? 0 : instance.m_22135_();
    }
}
