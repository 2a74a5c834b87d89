// Stand-in for Minecraft 1.8.9: net.minecraft.client.model.ModelBase. Shell; its callers in this tree say what it holds.
package net.minecraft.client.model;

public class ModelBase {
}
