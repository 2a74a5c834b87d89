// Stand-in for the current Minecraft's net.minecraft.class_6864 (intermediary name): tags as they go over the network.
package net.minecraft;

public final class class_6864 {
    private class_6864() { }

    /** One registry's tags as bytes. */
    public static final class class_5748 {
        private final byte[] bytes;

        private class_5748(byte[] bytes) { this.bytes = bytes; }

        /**
         * Keeps every remaining byte unparsed here; the game reads a map of tag ids to entry id
         * lists.
         */
        public static class_5748 method_33160(class_2540 buf) {
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            return new class_5748(bytes);
        }
    }
}
