/*
 * Decides once per frame whether the render fast path may be used: beginFrame() recomputes the
 * flag and fastPath() returns the last result, which stays false until beginFrame() first runs.
 */
package de.dranetor.client.core;

import de.dranetor.client.module.general.StudioScenePlayer;
import de.dranetor.client.module.general.VideoRender;

import java.lang.reflect.Method;

/** Turns the render fast path off while shaders are active or an export is running. */
public final class RenderCompatibility {
    private static Method shaders;
    private static boolean found, fast, incompatible;
    private RenderCompatibility() {}

    /**
     * The shader lookup runs only once. A missing Config class means no shader check, while any
     * other reflective failure sets incompatible and disables the fast path for good.
     */
    static void beginFrame() {
        if (!found) {
            found = true;
            try { shaders = Class.forName("Config").getMethod("isShaders"); }
            catch (ClassNotFoundException ignored) { /* no shader support present */ }
            catch (ReflectiveOperationException unknown) { incompatible = true; }
        }
        fast = !incompatible && !VideoRender.filmExportActive()
                && !StudioScenePlayer.exporting();
        // isShaders is invoked every frame; a true result or a failed call turns off the fast path
        // only for this frame.
        if (shaders != null) try { fast &= !Boolean.TRUE.equals(shaders.invoke(null)); }
        catch (ReflectiveOperationException unknown) { fast = false; }
    }

    public static boolean fastPath() { return fast; }
}
