// Stand-in for Minecraft 1.20.1 net.minecraft.resources.ResourceLocation: only what the symbioses mod calls.
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace, path;
    private static final java.util.regex.Pattern NAMESPACE = java.util.regex.Pattern.compile("[a-z0-9_.-]+"), PATH = java.util.regex.Pattern.compile("[a-z0-9/._-]+");
    public ResourceLocation(String namespace, String path) {
        // Minecraft throws ResourceLocationException here and accepts an empty namespace or path;
        // this stub throws IllegalArgumentException and rejects both.
        if (!valid(namespace, path)) throw new IllegalArgumentException("Non [a-z0-9/._-] character in location: " + namespace + ":" + path);
        this.namespace = namespace; this.path = path;
    }
    public ResourceLocation(String id) { this(id.indexOf(':') < 0 ? "minecraft" : id.substring(0, id.indexOf(':')), id.substring(id.indexOf(':') + 1)); }
    private static boolean valid(String namespace, String path) { return NAMESPACE.matcher(namespace).matches() && PATH.matcher(path).matches(); }
    public static ResourceLocation m_135820_(String id) { int i = id.indexOf(':'); return valid(i < 0 ? "minecraft" : id.substring(0, i), id.substring(i + 1)) ? new ResourceLocation(id) : null; }
    public String m_135815_() { return path; }
    public String m_135827_() { return namespace; }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(ResourceLocation o) { int c = path.compareTo(o.path); return c != 0 ? c : namespace.compareTo(o.namespace); }
}
