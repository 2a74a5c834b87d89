// Stand-in for the current Minecraft's net.minecraft.class_1665 (intermediary name): a projectile that sticks (arrows), with the entity that shot it.
package net.minecraft;

public class class_1665 extends class_1297 {
    private class_1297 owner;

    protected class_1665(class_1299<?> type, class_1937 world) { super(type, world); }

    /** Who shot it (null: nobody). */
    class_1297 owner() { return owner; }
    void owner(class_1297 owner) { this.owner = owner; }
}
