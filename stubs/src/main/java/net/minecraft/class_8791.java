// Stand-in for the current Minecraft's net.minecraft.class_8791 (intermediary name): a player's client options as the server knows them.
package net.minecraft;

public final class class_8791 {
    private class_8791() { }

    public static class_8791 method_53821() { return new class_8791(); }
}
