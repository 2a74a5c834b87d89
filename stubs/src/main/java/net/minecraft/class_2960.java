// Stand-in for the current Minecraft's net.minecraft.class_2960 (intermediary name): a namespaced id ("namespace:path").
package net.minecraft;

public record class_2960(String namespace, String path) {
    /**
     * Nothing is checked here, unlike Minecraft, which throws on invalid characters.
     */
    public static class_2960 method_60655(String namespace, String path) { return new class_2960(namespace, path); }

    public String method_12832() { return path; }

    @Override public String toString() { return namespace + ":" + path; }
}
