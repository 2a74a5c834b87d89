// Stand-in for the current Minecraft's net.minecraft.class_7756 (intermediary name): the built-in data pack; no data here.
package net.minecraft;

public final class class_7756 {
    private class_7756() { }

    public static class_7756 method_45738() { return new class_7756(); }

    /** The pack's known identity. */
    public Object method_45926() { return "vanilla"; }
}
