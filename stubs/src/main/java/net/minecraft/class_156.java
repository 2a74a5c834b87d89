// Stand-in for the current Minecraft's net.minecraft.class_156 (intermediary name): utilities; the operating system opens links.
package net.minecraft;

public final class class_156 {
    private static final OperatingSystem OS = new OperatingSystem();

    private class_156() { }

    public static OperatingSystem method_668() { return OS; }

    /** The host system (callers never name the class): no browser here; the last link asked for is kept. */
    public static final class OperatingSystem {
        private String lastOpened;

        public void method_670(String url) { lastOpened = url; }
        public String lastOpened() { return lastOpened; }
    }
}
