// Stand-in for the current Minecraft's net.minecraft.class_437 (intermediary name): a screen with its child widgets; input goes to the
// widget under the mouse or in focus, Escape closes it, render draws the widgets.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import org.lwjgl.glfw.GLFW;

public class class_437 implements class_364 {
    private final class_2561 title;
    private final List<class_364> children = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;
    public class_310 field_22787;
    public class_327 field_22793;
    public int field_22789;
    public int field_22790;

    protected class_437(class_2561 title) { this.title = title; }

    public class_2561 method_25440() { return title; }
    public List<? extends class_364> method_25396() { return Collections.unmodifiableList(children); }

    public <T extends class_364> T method_37063(T child) {
        children.add(child);
        return child;
    }

    public void method_25395(class_364 element) {
        if (focused != null && focused != element) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    public class_364 method_25399() { return focused; }
    public void method_25398(boolean dragging) { this.dragging = dragging; }

    /** Called when the game opens the screen: it gets the client and is laid out at the given size. */
    void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        method_25410(width, height);
    }

    /** Lays the screen out anew at the given size. */
    public void method_25410(int width, int height) {
        field_22789 = width;
        field_22790 = height;
        method_41843();
        // Only AFTER_INIT fires here; Fabric also fires BEFORE_INIT before the widgets are built.
        ScreenEvents.AFTER_INIT.invoker().afterInit(field_22787, this, width, height);
    }

    /** Drops every widget and builds them again. */
    protected void method_41843() {
        children.clear();
        focused = null;
        method_25426();
    }

    protected void method_25426() { }
    public void method_25393() { }
    public void method_25432() { }
    public boolean method_25421() { return true; }
    public void method_25419() { field_22787.method_1507(null); }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_364 child : List.copyOf(children)) if (child instanceof class_339 widget) widget.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25402(click, doubled)) {
                method_25395(child);
                if (click.method_74245() == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (click.method_74245() == 0) dragging = false;
        return focused != null && focused.method_25406(click);
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        return focused != null && dragging && click.method_74245() == 0 && focused.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        for (class_364 child : List.copyOf(children))
            if (child.isMouseOver(mouseX, mouseY) && child.method_25401(mouseX, mouseY, horizontal, vertical)) return true;
        return false;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Escape closes even when method_25421 returns false, and Tab or arrow keys never move
        // focus; Minecraft checks method_25421 first and moves focus with those keys.
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(input);
    }

    @Override public boolean method_16803(class_11908 input) { return focused != null && focused.method_16803(input); }
    @Override public boolean method_25400(class_11905 input) { return focused != null && focused.method_25400(input); }
}
