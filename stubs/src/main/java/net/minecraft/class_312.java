// Stand-in for the current Minecraft's net.minecraft.class_312 (intermediary name): the mouse handler (a mixin target): the window's
// cursor, button and wheel events go to the open screen at the cursor (clicks, drags, scrolling), else into the world (the left button attacks the entity
// the crosshair is on, and held breaks the block it is on; the right button uses the held item, and held keeps using it). Window coordinates equal
// the screens' scaled ones here.
package net.minecraft;

public class class_312 {
    private double x, y;
    private class_11910 held;

    public double method_1603() { return x; }
    public double method_1604() { return y; }
    /** Whether this button (0 left, 1 right) is held down. */
    boolean down(int button) { return held != null && held.comp_4801() == button; }

    /** The cursor moved: with a button held, the open screen gets a drag. */
    public void method_1600(long window, double x, double y) {
        class_310 mc = class_310.method_1551();
        double dx = x - this.x, dy = y - this.y;
        this.x = x;
        this.y = y;
        if (window == mc.method_22683().method_4490() && held != null && mc.field_1755 != null)
            mc.field_1755.method_25403(new class_11909(x, y, held), dx, dy);
    }

    /** The wheel turned (lines up, negative down): the open screen scrolls at the cursor. */
    public void method_1598(long window, double horizontal, double vertical) {
        class_310 mc = class_310.method_1551();
        if (window == mc.method_22683().method_4490() && mc.field_1755 != null) mc.field_1755.method_25401(x, y, horizontal, vertical);
    }

    /** A button event of the window (GLFW action 1 press, 0 release). */
    public void method_1601(long window, class_11910 button, int action) {
        class_310 mc = class_310.method_1551();
        if (window != mc.method_22683().method_4490()) return;
        held = action == 1 ? button : null;
        class_11909 click = new class_11909(x, y, button);
        if (mc.field_1755 != null) {
            if (action == 1) mc.field_1755.method_25402(click, false);
            else mc.field_1755.method_25406(click);
        } else if (action == 1 && button.comp_4801() == 0 && mc.field_1724 != null) {
            // A click acts on the world directly here; Minecraft sends world clicks through the
            // attack and use key bindings during its tick.
            if (mc.field_1765 instanceof class_3966 hit) mc.field_1761.method_2918(mc.field_1724, hit.method_17782());
            mc.field_1724.method_6104(class_1268.field_5808);
        } else if (button.comp_4801() == 1 && mc.field_1724 != null) {
            if (action == 1) mc.field_1761.use(mc.field_1724);
            else mc.field_1761.release(mc.field_1724);
        }
    }
}
