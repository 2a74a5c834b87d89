// Stand-in for LWJGL 2's org.lwjgl.Sys: system helpers; there is no browser to open, so openURL reports failure.
package org.lwjgl;

public class Sys {
    public static boolean openURL(String url) {
        return false;
    }
}
