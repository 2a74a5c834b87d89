// Stand-in for the current Minecraft's net.minecraft.class_11909 (intermediary name): a mouse click at a position.
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, class_11910 buttonInfo) implements AbstractInput {
    public int method_74245() { return buttonInfo.comp_4801(); }
    @Override public int comp_4797() { return buttonInfo.comp_4797(); }
}
