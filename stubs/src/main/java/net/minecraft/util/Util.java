// Stand-in for Minecraft 1.8.9's net.minecraft.util.Util: which operating system the game runs on.
package net.minecraft.util;

import java.util.Locale;

public class Util {
    /**
     * There is no SOLARIS here, so names with "solaris" or "sunos" give UNKNOWN, unlike Minecraft.
     */
    public enum EnumOS { LINUX, WINDOWS, OSX, UNKNOWN }

    public static EnumOS func_110647_a() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) return EnumOS.WINDOWS;
        if (os.contains("mac")) return EnumOS.OSX;
        if (os.contains("linux") || os.contains("unix")) return EnumOS.LINUX;
        return EnumOS.UNKNOWN;
    }
}
