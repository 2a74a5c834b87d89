// Stand-in for Minecraft 1.8.9's net.minecraft.client.resources.DefaultResourcePack: the built-in pack; serves assets/<domain>/<path>
// from the class path (the game's own assets and the mod's).
package net.minecraft.client.resources;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;

import net.minecraft.client.resources.data.IMetadataSection;
import net.minecraft.client.resources.data.IMetadataSerializer;
import net.minecraft.util.ResourceLocation;

public class DefaultResourcePack implements IResourcePack {
    private static String path(ResourceLocation location) {
        return "/assets/" + location.func_110624_b() + "/" + location.func_110623_a();
    }

    @Override
    public InputStream func_110590_a(ResourceLocation location) throws FileNotFoundException {
        InputStream in = DefaultResourcePack.class.getResourceAsStream(path(location));
        if (in == null) throw new FileNotFoundException(location.toString());
        return in;
    }

    @Override
    public boolean func_110589_b(ResourceLocation location) {
        return DefaultResourcePack.class.getResource(path(location)) != null;
    }

    @Override
    public Set<String> func_110587_b() { return Collections.singleton("minecraft"); }

    @Override
    public <T extends IMetadataSection> T func_135058_a(IMetadataSerializer serializer, String section) { return null; }

    @Override
    public BufferedImage func_110586_a() { return null; }

    @Override
    public String func_130077_b() { return "Default"; }
}
