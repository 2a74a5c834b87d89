// Stand-in for the current Minecraft's net.minecraft.class_10799 (intermediary name): the render pipelines; callers only pass them to the draw context.
package net.minecraft;

/**
 * Pipelines are strings here.
 */
public final class class_10799 {
    /** The pipeline for textured GUI quads. */
    public static final Object field_56883 = "gui_textured";

    private class_10799() { }
}
