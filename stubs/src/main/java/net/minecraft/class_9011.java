// Stand-in for the current Minecraft's net.minecraft.class_9011 (intermediary name): one score line of an objective.
package net.minecraft;

public record class_9011(String comp_2127, int comp_2128, class_2561 comp_2129, Object comp_2130) {
    /** Names starting with '#' are hidden. */
    public boolean method_55385() { return comp_2127.startsWith("#"); }
}
