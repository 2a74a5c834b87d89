// Stand-in for the current Minecraft's net.minecraft.class_357 (intermediary name): a slider; a click or drag sets its value from the mouse position.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    protected class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    /** Sets the label from the value. */
    protected abstract void method_25346();

    /** Hands the value on to what the slider controls. */
    protected abstract void method_25344();

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Only the label is printed; the game's slider also draws its track and a handle at the
        // value.
        context.method_27534(class_310.method_1551().field_1772, method_25369(), method_46426() + method_25368() / 2, method_46427() + (method_25364() - 8) / 2, 0xFFFFFFFF);
    }

    @Override protected void onClick(class_11909 click) { set(click.comp_4798()); }
    @Override protected void onDrag(class_11909 click) { set(click.comp_4798()); }

    @Override
    public boolean method_25404(class_11908 input) {
        if (!field_22763 || !field_22764) return false;
        int step = input.comp_4795() == GLFW.GLFW_KEY_LEFT ? -1 : input.comp_4795() == GLFW.GLFW_KEY_RIGHT ? 1 : 0;
        if (step == 0) return false;
        value(field_22753 + step / (double) (method_25368() - 8));
        return true;
    }

    private void set(double mouseX) { value((mouseX - (method_46426() + 4)) / (method_25368() - 8)); }

    private void value(double value) {
        double old = field_22753;
        field_22753 = Math.max(0, Math.min(1, value));
        if (old != field_22753) method_25344();
        method_25346();
    }
}
