// Stand-in for the current Minecraft's net.minecraft.class_332 (intermediary name): the GUI draw context. Shapes and images draw nothing;
// text drawn through it goes to the printer hook, so the start can show what the client draws, and so do overlays over the view.
package net.minecraft;

import java.util.function.Consumer;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

public class class_332 {
    /** Set by the start: gets "(x,y) text" for every text drawn (left edge, after the pose transform); null = silent. */
    public static Consumer<String> printer;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public Matrix3x2fStack method_51448() { return pose; }

    public void method_25294(int x1, int y1, int x2, int y2, int color) { }
    public void method_44379(int x1, int y1, int x2, int y2) { }
    public void method_44380() { }
    public void method_51427(class_1799 stack, int x, int y) { }

    public void method_25302(Object pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) { }

    /** Draws an entity's render state into the box through its renderer (here the players' one), scaled, moved and turned; the
     * geometry reaches no screen. */
    public void method_70856(class_10055 state, float scale, Vector3f translation, Quaternionf rotation, Quaternionf cameraRotation,
                             int x1, int y1, int x2, int y2) {
        if (state.field_58171 != class_1299.field_6097) return;
        class_4587 entity = new class_4587();
        entity.method_46416((x1 + x2) / 2f, (y1 + y2) / 2f, 0);
        entity.method_22905(scale, scale, -scale);
        entity.method_46416(translation.x, translation.y, translation.z);
        entity.method_22907(rotation);
        class_310.method_1551().field_1773.players().render(state, entity, new class_11659() { });
    }

    /**
     * The colour and shadow arguments are ignored here, as text only goes to the printer; the
     * game's context draws the text in that colour, with a shadow when asked.
     */
    public void method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) { print(text, x, y); }
    public void method_51430(class_327 textRenderer, class_5481 text, int x, int y, int color, boolean shadow) { print(text.text(), x, y); }
    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) { print(text, centerX - textRenderer.method_1727(text) / 2, y); }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        String plain = text.getString();
        print(plain, centerX - textRenderer.method_1727(plain) / 2, y);
    }

    /** An overlay over the whole view drawn (no text): printed as "[overlay] name". */
    static void overlay(String name) {
        if (printer != null) printer.accept("[overlay] " + name);
    }

    private void print(String text, int x, int y) {
        if (printer == null || text.isEmpty()) return;
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        printer.accept("(" + Math.round(at.x) + "," + Math.round(at.y) + ") " + text);
    }
}
