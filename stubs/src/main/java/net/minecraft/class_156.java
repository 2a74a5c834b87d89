// Stand-in for the current Minecraft's net.minecraft.class_156 (intermediary name): utilities; the operating system opens links.
package net.minecraft;

public final class class_156 {
    private static final OperatingSystem OS = new OperatingSystem();

    private class_156() { }

    public static OperatingSystem method_668() { return OS; }

    /** The host system (callers never name the class): no browser here, links are not opened. */
    public static final class OperatingSystem {
        /**
         * Does nothing, where the game opens the link in the system's browser.
         */
        public void method_670(String url) { }
    }
}
