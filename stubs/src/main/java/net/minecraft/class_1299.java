// Stand-in for the current Minecraft's net.minecraft.class_1299 (intermediary name): an entity type, known by its name.
package net.minecraft;

public final class class_1299<T> {
    public static final class_1299<class_1657> field_6097 = new class_1299<>("player");
    public static final class_1299<class_1541> field_6063 = new class_1299<>("tnt");
    private final String name;

    class_1299(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
