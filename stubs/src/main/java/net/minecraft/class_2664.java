// Stand-in for the current Minecraft's net.minecraft.class_2664 (intermediary name): the packet that says an explosion pushed the player.
package net.minecraft;

public record class_2664(class_243 knockback) implements class_2596<class_2602> {
    @Override public void method_65081(class_2602 listener) { if (listener instanceof class_634 handler) handler.explosion(this); }
}
