// Stand-in for the current Minecraft's net.minecraft.class_7828 (intermediary name): the packet that says players leave the player list (plain data).
package net.minecraft;

public record class_7828(java.util.List<java.util.UUID> profileIds) implements class_2596<class_2602> {
    @Override public void method_65081(class_2602 listener) { if (listener instanceof class_634 handler) handler.onPlayerRemove(this); }
}
