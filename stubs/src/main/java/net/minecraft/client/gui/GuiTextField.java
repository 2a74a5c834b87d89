// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiTextField: a one-line text input with cursor, selection, focus and a length limit.
package net.minecraft.client.gui;

import net.minecraft.util.ChatAllowedCharacters;

public class GuiTextField extends Gui {
    private final FontRenderer fontRendererInstance;
    public int field_146209_f;
    public int field_146210_g;
    public int field_146218_h;
    public final int field_146219_i;
    private String text = "";
    private int maxStringLength = 32;
    private int cursorCounter;
    private boolean enableBackgroundDrawing = true;
    private boolean canLoseFocus = true;
    private boolean isFocused;
    private boolean isEnabled = true;
    private boolean visible = true;
    private int field_146225_q;
    private int cursorPosition;
    private int selectionEnd;

    public GuiTextField(int id, FontRenderer font, int x, int y, int width, int height) {
        this.fontRendererInstance = font;
        this.field_146209_f = x;
        this.field_146210_g = y;
        this.field_146218_h = width;
        this.field_146219_i = height;
    }

    public void func_146178_a() { cursorCounter++; }

    public void func_146180_a(String value) {
        // No validator is asked here; Minecraft's text field leaves the text unchanged when its
        // predicate rejects the value (the default predicate accepts all).
        text = value.length() > maxStringLength ? value.substring(0, maxStringLength) : value;
        func_146190_e(text.length());
    }

    public String func_146179_b() { return text; }

    private String selectedText() {
        return text.substring(Math.min(cursorPosition, selectionEnd), Math.max(cursorPosition, selectionEnd));
    }

    private void writeText(String typed) {
        StringBuilder allowed = new StringBuilder();
        for (char c : typed.toCharArray()) if (ChatAllowedCharacters.func_71566_a(c)) allowed.append(c);
        int start = Math.min(cursorPosition, selectionEnd), end = Math.max(cursorPosition, selectionEnd);
        int room = maxStringLength - text.length() + (end - start);
        String insert = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        text = text.substring(0, start) + insert + text.substring(end);
        func_146190_e(start + insert.length());
    }

    private void deleteFromCursor(int count) {
        if (text.isEmpty()) return;
        if (selectionEnd != cursorPosition) {
            writeText("");
            return;
        }
        int from = Math.max(0, Math.min(cursorPosition, cursorPosition + count));
        int to = Math.min(text.length(), Math.max(cursorPosition, cursorPosition + count));
        text = text.substring(0, from) + text.substring(to);
        func_146190_e(from);
    }

    public void func_146203_f(int length) {
        maxStringLength = length;
        if (text.length() > length) text = text.substring(0, length);
    }

    public void func_146190_e(int position) {
        cursorPosition = Math.max(0, Math.min(text.length(), position));
        setSelectionPos(cursorPosition);
    }

    public int func_146198_h() { return cursorPosition; }

    public boolean func_146201_a(char typedChar, int keyCode) {
        if (!isFocused) return false;
        // Alt is not checked here; Minecraft's Control combinations also need Alt up.
        if (GuiScreen.func_146271_m() && !GuiScreen.func_146272_n()) {
            switch (keyCode) {
                case 30: cursorPosition = text.length(); setSelectionPos(0); return true;
                case 46: GuiScreen.func_146275_d(selectedText()); return true;
                case 47: if (isEnabled) writeText(GuiScreen.func_146277_j()); return true;
                case 45: GuiScreen.func_146275_d(selectedText()); if (isEnabled) writeText(""); return true;
                default: break;
            }
        }
        // Shift and Control change none of the keys below here. In Minecraft's text field, Shift
        // with Home, End or an arrow moves only the selection end, and Control makes the arrows,
        // Backspace and Delete act on whole words.
        switch (keyCode) {
            case 14: if (isEnabled) deleteFromCursor(-1); return true;
            case 211: if (isEnabled) deleteFromCursor(1); return true;
            case 199: func_146190_e(0); return true;
            case 207: func_146190_e(text.length()); return true;
            case 203: func_146190_e(selectionEnd != cursorPosition ? Math.min(cursorPosition, selectionEnd) : cursorPosition - 1); return true;
            case 205: func_146190_e(selectionEnd != cursorPosition ? Math.max(cursorPosition, selectionEnd) : cursorPosition + 1); return true;
            default:
                if (!ChatAllowedCharacters.func_71566_a(typedChar)) return false;
                if (isEnabled) writeText(Character.toString(typedChar));
                return true;
        }
    }

    public void func_146192_a(int mouseX, int mouseY, int mouseButton) {
        boolean inside = mouseX >= field_146209_f && mouseX < field_146209_f + field_146218_h
                && mouseY >= field_146210_g && mouseY < field_146210_g + field_146219_i;
        if (canLoseFocus) func_146195_b(inside);
        if (isFocused && inside && mouseButton == 0) {
            int x = mouseX - field_146209_f - (enableBackgroundDrawing ? 4 : 0);
            String shown = fontRendererInstance.func_78269_a(text.substring(field_146225_q), innerWidth());
            func_146190_e(fontRendererInstance.func_78269_a(shown, x).length() + field_146225_q);
        }
    }

    public void func_146194_f() {
        if (!visible) return;
        if (enableBackgroundDrawing) {
            func_73734_a(field_146209_f - 1, field_146210_g - 1, field_146209_f + field_146218_h + 1, field_146210_g + field_146219_i + 1, 0xFFA0A0A0);
            func_73734_a(field_146209_f, field_146210_g, field_146209_f + field_146218_h, field_146210_g + field_146219_i, 0xFF000000);
        }
        String shown = fontRendererInstance.func_78269_a(text.substring(field_146225_q), innerWidth());
        int x = enableBackgroundDrawing ? field_146209_f + 4 : field_146209_f;
        int y = enableBackgroundDrawing ? field_146210_g + (field_146219_i - 8) / 2 : field_146210_g;
        // Neither a cursor nor the selection is drawn here. Minecraft's text field draws a cursor
        // that blinks by the count that func_146178_a raises, and shades the selected text.
        if (!shown.isEmpty()) fontRendererInstance.func_175063_a(shown, x, y, isEnabled ? 0xE0E0E0 : 0x707070);
    }

    public void func_146185_a(boolean enabled) { enableBackgroundDrawing = enabled; }

    public void func_146195_b(boolean focused) {
        if (focused && !isFocused) cursorCounter = 0;
        isFocused = focused;
    }

    public boolean func_146206_l() { return isFocused; }

    private int innerWidth() { return enableBackgroundDrawing ? field_146218_h - 8 : field_146218_h; }

    /** Moves the selection end and scrolls so that it stays in view. */
    private void setSelectionPos(int position) {
        int length = text.length();
        selectionEnd = Math.max(0, Math.min(length, position));
        if (fontRendererInstance == null) return;
        if (field_146225_q > length) field_146225_q = length;
        int width = innerWidth();
        int end = fontRendererInstance.func_78269_a(text.substring(field_146225_q), width).length() + field_146225_q;
        if (selectionEnd == field_146225_q)
            field_146225_q -= fontRendererInstance.func_78262_a(text.substring(0, field_146225_q), width, true).length();
        if (selectionEnd > end) field_146225_q += selectionEnd - end;
        else if (selectionEnd <= field_146225_q) field_146225_q = selectionEnd;
        field_146225_q = Math.max(0, Math.min(length, field_146225_q));
    }

    public void func_146205_d(boolean canLoseFocus) { this.canLoseFocus = canLoseFocus; }

    public boolean func_146176_q() { return visible; }
}
