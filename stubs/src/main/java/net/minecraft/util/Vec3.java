// Stand-in for Minecraft 1.8.9: net.minecraft.util.Vec3. Shell; its callers in this tree say what it holds.
package net.minecraft.util;

public class Vec3 {
}
