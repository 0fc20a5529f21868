// Stand-in for Forge 47 net.minecraftforge.client.event.RegisterKeyMappingsEvent: adds key bindings to the game's list.
package net.minecraftforge.client.event;

import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> mappings;
    public RegisterKeyMappingsEvent(List<KeyMapping> mappings) { this.mappings = mappings; }
    public void register(KeyMapping mapping) { mappings.add(mapping); }
}
