// Stand-in for the current Minecraft's net.minecraft.class_2668 (intermediary name): the packet that changes a game state (weather and the like).
package net.minecraft;

public record class_2668(Reason method_11491, float method_11492) implements class_2596<class_2602> {
    public static final Reason field_25646 = new Reason(), field_25647 = new Reason(), field_25652 = new Reason(), field_25653 = new Reason();

    /** Which state changes (callers never name the class). */
    public static final class Reason { }
}
