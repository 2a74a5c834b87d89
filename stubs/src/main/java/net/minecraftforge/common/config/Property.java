// Stand-in for Forge 1.8.9: net.minecraftforge.common.config.Property. Shell; its callers in this tree say what it holds.
package net.minecraftforge.common.config;

public class Property {
}
