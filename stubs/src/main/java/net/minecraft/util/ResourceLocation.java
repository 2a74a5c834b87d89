// Stand-in for Minecraft 1.8.9's net.minecraft.util.ResourceLocation: a resource name "domain:path" (domain "minecraft" when none is given).
package net.minecraft.util;

public class ResourceLocation {
    protected final String resourceDomain;
    protected final String resourcePath;

    public ResourceLocation(String name) {
        this(split(name));
    }

    public ResourceLocation(String domain, String path) {
        this(new String[] { domain, path });
    }

    private ResourceLocation(String[] parts) {
        this.resourceDomain = parts[0] == null || parts[0].isEmpty() ? "minecraft" : parts[0].toLowerCase();
        this.resourcePath = parts[1];
    }

    private static String[] split(String name) {
        int colon = name.indexOf(':');
        // A one-letter domain such as "a:x" is kept here, where Minecraft's split drops a domain
        // shorter than two letters and so gives "minecraft".
        if (colon < 0) return new String[] { null, name };
        return new String[] { name.substring(0, colon), name.substring(colon + 1) };
    }

    public String func_110623_a() { return resourcePath; }

    public String func_110624_b() { return resourceDomain; }

    @Override
    public String toString() { return resourceDomain + ':' + resourcePath; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResourceLocation)) return false;
        ResourceLocation other = (ResourceLocation) o;
        return resourceDomain.equals(other.resourceDomain) && resourcePath.equals(other.resourcePath);
    }

    @Override
    public int hashCode() { return 31 * resourceDomain.hashCode() + resourcePath.hashCode(); }
}
