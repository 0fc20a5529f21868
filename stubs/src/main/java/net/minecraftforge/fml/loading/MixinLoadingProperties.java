// Part of the stand-in game (stand-in for Forge's mod loading/mixin service): the global properties the Mixin library keeps (found through ServiceLoader).
package net.minecraftforge.fml.loading;

import java.util.*;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

public final class MixinLoadingProperties implements IGlobalPropertyService {
    private record Key(String name) implements IPropertyKey {}
    private static final Map<IPropertyKey, Object> VALUES = Collections.synchronizedMap(new HashMap<>());

    @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
    @Override @SuppressWarnings("unchecked") public <T> T getProperty(IPropertyKey key) { return (T) VALUES.get(key); }
    @Override public void setProperty(IPropertyKey key, Object value) { VALUES.put(key, value); }
    @Override @SuppressWarnings("unchecked") public <T> T getProperty(IPropertyKey key, T def) { Object v = VALUES.get(key); return v != null ? (T) v : def; }
    @Override public String getPropertyString(IPropertyKey key, String def) { Object v = VALUES.get(key); return v != null ? v.toString() : def; }
}
