// Stand-in for the current Minecraft's net.minecraft.class_7439 (intermediary name): the packet that says a game (system) message (plain data).
package net.minecraft;

public record class_7439(class_2561 content, boolean overlay) implements class_2596<class_2602> {
    @Override public void method_65081(class_2602 listener) { if (listener instanceof class_634 handler) handler.method_43596(this); }
}
