// Stand-in for the current Minecraft's net.minecraft.class_1747 (intermediary name): an item that places a block.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    class_1747(String name, class_2248 block) {
        super(name);
        this.block = block;
    }

    public class_2248 method_7711() { return block; }
}
