// Stand-in for Minecraft 1.8.9's net.minecraft.client.resources.SimpleResource: a resource opened from a pack.
package net.minecraft.client.resources;

import java.io.InputStream;

public class SimpleResource implements IResource {
    private final String packName;
    private final InputStream stream;

    public SimpleResource(String packName, InputStream stream) {
        this.packName = packName;
        this.stream = stream;
    }

    @Override
    public InputStream func_110527_b() { return stream; }

    @Override
    public String func_177240_d() { return packName; }
}
