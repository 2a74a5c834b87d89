// Stand-in for Minecraft 1.8.9's net.minecraft.client.resources.data.IMetadataSerializer: reads metadata sections; the callers only pass it on.
package net.minecraft.client.resources.data;

public class IMetadataSerializer {
}
