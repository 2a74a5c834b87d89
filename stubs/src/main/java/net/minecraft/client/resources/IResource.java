// Stand-in for Minecraft 1.8.9's net.minecraft.client.resources.IResource: one resource found in a pack.
package net.minecraft.client.resources;

import java.io.InputStream;

public interface IResource {
    InputStream func_110527_b();

    String func_177240_d();
}
