// Stand-in for Forge 1.8.9's net.minecraftforge.common.ForgeVersion: the Forge version string.
package net.minecraftforge.common;

public class ForgeVersion {
    public static String getVersion() {
        return "11.15.1.2318";
    }
}
