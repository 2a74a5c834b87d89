// Stand-in for the current Minecraft's net.minecraft.class_339 (intermediary name): a widget with a position, size and label; drawing goes to the draw context.
package net.minecraft;

public abstract class class_339 implements class_364 {
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private int x, y, width, height;
    private class_2561 message;
    private boolean focused, hovered;
    private class_7919 tooltip;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public int method_25368() { return width; }
    public int method_25364() { return height; }
    public int method_55442() { return x + width; }
    public int method_55443() { return y + height; }
    public class_2561 method_25369() { return message; }
    public void method_25355(class_2561 message) { this.message = message; }
    public boolean method_49606() { return hovered; }
    /**
     * Only stored here; the game's widget shows the tooltip while the mouse is over it or it has
     * focus.
     */
    public void method_47400(class_7919 tooltip) { this.tooltip = tooltip; }
    @Override public boolean method_25370() { return focused; }
    @Override public void method_25365(boolean focused) { this.focused = focused; }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        hovered = isMouseOver(mouseX, mouseY);
        method_48579(context, mouseX, mouseY, delta);
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (!field_22763 || !field_22764 || click.method_74245() != 0 || !isMouseOver(click.comp_4798(), click.comp_4799())) return false;
        // No sound plays here; the game's widget plays the button-click sound before it calls the
        // click handler.
        onClick(click);
        return true;
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        if (!field_22763 || !field_22764 || click.method_74245() != 0) return false;
        onDrag(click);
        return true;
    }

    /** A left click on the widget. */
    protected void onClick(class_11909 click) { }

    /** The mouse moves with the left button held after a click on the widget. */
    protected void onDrag(class_11909 click) { }
}
