// Stand-in for Minecraft 1.20.1 net.minecraft.server.packs.resources.Resource: one found asset, opened as a stream.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    private final IoSupplier<InputStream> streamSupplier;

    public Resource(IoSupplier<InputStream> streamSupplier) { this.streamSupplier = streamSupplier; }

    public InputStream m_215507_() throws IOException { return streamSupplier.get(); }

    @FunctionalInterface
    public interface IoSupplier<T> { T get() throws IOException; }
}
