// Stand-in for the current Minecraft's net.minecraft.class_9782 (intermediary name): the links a server offers.
package net.minecraft;

import java.util.List;

public record class_9782(List<Object> entries) {
    public static final class_9782 field_51977 = new class_9782(List.of());
}
