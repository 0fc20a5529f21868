// Stand-in for Minecraft 1.20.1 net.minecraft.server.packs.resources.ResourceManager: looks up assets; the stand-in reads them from the class path.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceManager {
    /** Assets on the class path, at assets/<namespace>/<path>. */
    ResourceManager CLASSPATH = location -> {
        URL url = ResourceManager.class.getClassLoader().getResource("assets/" + location.m_135827_() + "/" + location.m_135815_());
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    };

    Optional<Resource> m_213713_(ResourceLocation location);
}
