// Stand-in for the current Minecraft's net.minecraft.class_2757 (intermediary name): the packet that says a score (plain data).
package net.minecraft;

public record class_2757(String holder, String objective, int score, java.util.Optional<class_2561> display, java.util.Optional<Object> numberFormat) implements class_2596<class_2602> {
    @Override public void method_65081(class_2602 listener) { if (listener instanceof class_634 handler) handler.onScore(this); }
}
