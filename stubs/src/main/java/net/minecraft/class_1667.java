// Stand-in for the current Minecraft's net.minecraft.class_1667 (intermediary name): an arrow.
package net.minecraft;

public class class_1667 extends class_1665 {
    /**
     * The stack and the bow are ignored, and the arrow is not moved to the shooter's eyes as the
     * game places it.
     */
    public class_1667(class_1937 world, class_1309 owner, class_1799 stack, class_1799 shotFrom) {
        super(new class_1299<>("arrow"), world);
        owner(owner);
    }
}
