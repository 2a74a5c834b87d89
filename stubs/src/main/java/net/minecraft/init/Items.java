// Stand-in for Minecraft 1.8.9: net.minecraft.init.Items. Shell; its callers in this tree say what it holds.
package net.minecraft.init;

public class Items {
}
