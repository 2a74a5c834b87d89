// Stand-in for the current Minecraft's net.minecraft.class_2244 (intermediary name): a bed block of one colour, with its facing and half.
package net.minecraft;

public class class_2244 extends class_2248 {
    public static final Property<class_2350> field_11177 = new Property<>("facing");
    public static final Property<class_2742> field_9967 = new Property<>("part");
    private final class_1767 color;

    class_2244(String name, class_1767 color) {
        super(name);
        this.color = color;
    }

    public class_1767 method_9487() { return color; }
}
