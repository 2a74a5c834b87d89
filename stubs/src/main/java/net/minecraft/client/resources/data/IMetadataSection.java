// Stand-in for Minecraft 1.8.9's net.minecraft.client.resources.data.IMetadataSection: a section of a pack's metadata.
package net.minecraft.client.resources.data;

public interface IMetadataSection {
}
