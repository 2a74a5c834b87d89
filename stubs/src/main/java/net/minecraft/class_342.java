// Stand-in for the current Minecraft's net.minecraft.class_342 (intermediary name): a one-line text field; typed characters and editing keys change its text.
package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private int editableColor = 0xFFE0E0E0;
    private class_2561 placeholder;
    private Consumer<String> changedListener;
    private BiFunction<String, Integer, class_5481> renderTextProvider = (value, start) -> class_5481.method_30747(value, class_2583.field_24360);

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = this.text.length();
        if (changedListener != null) changedListener.accept(this.text);
    }

    public String method_1882() { return text; }
    public void method_1863(Consumer<String> listener) { this.changedListener = listener; }
    public void method_1880(int maxLength) { this.maxLength = maxLength; if (text.length() > maxLength) method_1852(text); }
    public void method_1875(int cursor) { this.cursor = Math.max(0, Math.min(text.length(), cursor)); }
    public int method_1881() { return cursor; }
    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }
    public void method_1868(int color) { this.editableColor = color; }
    public void method_73210(BiFunction<String, Integer, class_5481> provider) { this.renderTextProvider = provider; }

    @Override protected void onClick(class_11909 click) { method_25365(true); }

    @Override
    public boolean method_25400(class_11905 input) {
        if (!field_22764 || !method_25370() || Character.isISOControl(input.codepoint()) || text.length() >= maxLength) return false;
        String typed = new String(Character.toChars(input.codepoint()));
        edit(text.substring(0, cursor) + typed + text.substring(cursor), cursor + typed.length());
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (!field_22764 || !method_25370()) return false;
        // Only single-character deletes and cursor moves are handled here; the game's field also
        // handles selection, word jumps with control, and copy, cut and paste.
        switch (input.comp_4795()) {
            case GLFW.GLFW_KEY_BACKSPACE -> { if (cursor > 0) edit(text.substring(0, cursor - 1) + text.substring(cursor), cursor - 1); }
            case GLFW.GLFW_KEY_DELETE -> { if (cursor < text.length()) edit(text.substring(0, cursor) + text.substring(cursor + 1), cursor); }
            case GLFW.GLFW_KEY_LEFT -> method_1875(cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> method_1875(cursor + 1);
            case GLFW.GLFW_KEY_HOME -> method_1875(0);
            case GLFW.GLFW_KEY_END -> method_1875(text.length());
            default -> { return false; }
        }
        return true;
    }

    private void edit(String value, int newCursor) {
        text = value;
        cursor = newCursor;
        if (changedListener != null) changedListener.accept(text);
    }

    @Override
    public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        boolean hint = text.isEmpty() && placeholder != null && !method_25370();
        class_5481 shown = hint ? class_5481.method_30747(placeholder.getString(), class_2583.field_24360) : renderTextProvider.apply(text, 0);
        // Always shown from the first character, with no cursor, border or background; the game's
        // field scrolls its text to keep the cursor in view.
        context.method_51430(textRenderer, shown, method_46426() + 4, method_46427() + (method_25364() - 8) / 2, hint ? 0xFF707070 : editableColor, true);
    }
}
