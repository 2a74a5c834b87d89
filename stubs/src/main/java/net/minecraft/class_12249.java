// Stand-in for the current Minecraft's net.minecraft.class_12249 (intermediary name): the render layers callers ask for.
package net.minecraft;

public final class class_12249 {
    private class_12249() { }

    /** Translucent quads with the texture. */
    public static RenderLayer method_76000(class_2960 texture) { return new RenderLayer("translucent", texture); }

    /** Entity geometry with the texture, cut out. */
    public static RenderLayer method_75994(class_2960 texture) { return new RenderLayer("entity_cutout", texture); }
}
