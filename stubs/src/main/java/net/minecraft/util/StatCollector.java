// Stand-in for Minecraft 1.8.9's net.minecraft.util.StatCollector: translation lookup; no language files here, so a key stands for itself.
package net.minecraft.util;

public class StatCollector {
    public static String func_74838_a(String key) {
        return key;
    }
}
