// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.FontRenderer: text widths per character, wrapping and trimming; drawn text goes to the printer.
package net.minecraft.client.gui;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.util.ResourceLocation;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class FontRenderer {
    /** Receives each drawn text as "x,y: text" (where it lands on the screen); null means silent. The start sets it. */
    public static Consumer<String> printer;

    private static final int[] colorCode = new int[32];

    static {
        // Built once for every renderer, with no anaglyph tint; Minecraft builds it per renderer
        // and tints it when anaglyph 3D is on.
        for (int i = 0; i < 32; i++) {
            int base = (i >> 3 & 1) * 85;
            int r = (i >> 2 & 1) * 170 + base, g = (i >> 1 & 1) * 170 + base, b = (i & 1) * 170 + base;
            if (i == 6) r += 85;
            if (i >= 16) { r /= 4; g /= 4; b /= 4; }
            colorCode[i] = (r & 255) << 16 | (g & 255) << 8 | b & 255;
        }
    }

    public int field_78288_b = 9;
    private boolean unicodeFlag;
    private boolean bidiFlag;

    public FontRenderer(GameSettings settings, ResourceLocation font, TextureManager textures, boolean unicode) {
        // The settings, font and texture manager are ignored and no texture is read; Minecraft
        // measures each glyph from the font texture.
        this.unicodeFlag = unicode;
    }

    public int func_78276_b(String text, int x, int y, int color) {
        return func_175065_a(text, x, y, color, false);
    }

    public int func_175063_a(String text, float x, float y, int color) {
        return func_175065_a(text, x, y, color, true);
    }

    public int func_175065_a(String text, float x, float y, int color, boolean dropShadow) {
        if (text == null) return 0;
        Consumer<String> out = printer;
        if (out != null) {
            FloatBuffer m = BufferUtils.createFloatBuffer(16);
            GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, m);
            out.accept(Math.round(x * m.get(0) + m.get(12)) + "," + Math.round(y * m.get(5) + m.get(13)) + ": " + text);
        }
        return (int) x + func_78256_a(text) + (dropShadow ? 1 : 0);
    }

    public int func_78256_a(String text) {
        if (text == null) return 0;
        int width = 0;
        boolean bold = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(++i));
                if (code == 'l') bold = true;
                else if (code == 'r' || isColor(code)) bold = false;
                continue;
            }
            width += func_78263_a(c);
            if (bold && c != ' ') width++;
        }
        return width;
    }

    public int func_78263_a(char c) {
        if (c == '\u00a7') return -1;
        if (c == ' ') return 4;
        if ("!',.:;i|".indexOf(c) >= 0) return 2;
        if ("`l".indexOf(c) >= 0) return 3;
        if ("I[]t".indexOf(c) >= 0) return 4;
        if ("\"()*<>fk{}".indexOf(c) >= 0) return 5;
        if ("@~".indexOf(c) >= 0) return 7;
        return 6;
    }

    public String func_78269_a(String text, int width) {
        return func_78262_a(text, width, false);
    }

    public String func_78262_a(String text, int width, boolean reverse) {
        StringBuilder sb = new StringBuilder();
        int total = 0;
        int step = reverse ? -1 : 1;
        boolean code = false, bold = false;
        for (int i = reverse ? text.length() - 1 : 0; i >= 0 && i < text.length() && total < width; i += step) {
            char c = text.charAt(i);
            int w = func_78263_a(c);
            if (code) {
                code = false;
                char k = Character.toLowerCase(c);
                if (k == 'l') bold = true;
                else if (k == 'r' || isColor(k)) bold = false;
            } else if (w < 0) {
                code = true;
            } else {
                total += w;
                if (bold) total++;
            }
            if (total > width) break;
            if (reverse) sb.insert(0, c);
            else sb.append(c);
        }
        return sb.toString();
    }

    public List<String> func_78271_c(String text, int width) {
        return Arrays.asList(wrap(text, width).split("\n"));
    }

    private String wrap(String text, int width) {
        int i = sizeStringToWidth(text, width);
        if (text.length() <= i) return text;
        String head = text.substring(0, i);
        char c = text.charAt(i);
        boolean skip = c == ' ' || c == '\n';
        String tail = formatOf(head) + text.substring(i + (skip ? 1 : 0));
        return head + "\n" + wrap(tail, width);
    }

    private int sizeStringToWidth(String text, int width) {
        int len = text.length(), total = 0, i = 0, space = -1;
        boolean bold = false;
        for (; i < len; i++) {
            char c = text.charAt(i);
            if (c == '\n') { i--; break; }
            if (c == ' ') space = i;
            if (c == '\u00a7' && i + 1 < len) {
                char k = Character.toLowerCase(text.charAt(++i));
                if (k == 'l') bold = true;
                else if (k == 'r' || isColor(k)) bold = false;
                continue;
            }
            total += func_78263_a(c);
            if (bold) total++;
            if (total > width) break;
        }
        return i != len && space != -1 && space < i ? space : i;
    }

    /** The colour and format codes in effect at the end of the text. */
    static String formatOf(String text) {
        String format = "";
        for (int i = text.indexOf('\u00a7'); i >= 0 && i + 1 < text.length(); i = text.indexOf('\u00a7', i + 1)) {
            // Codes come out lower-case and §r empties the result; Minecraft keeps the case and
            // appends §r like a format code.
            char k = Character.toLowerCase(text.charAt(i + 1));
            if (isColor(k)) format = "\u00a7" + k;
            else if (k >= 'k' && k <= 'o') format = format + "\u00a7" + k;
            else if (k == 'r') format = "";
        }
        return format;
    }

    private static boolean isColor(char k) {
        return k >= '0' && k <= '9' || k >= 'a' && k <= 'f';
    }

    /** The RGB colour of a formatting code character (0-9, a-f). */
    public int func_175064_b(char code) {
        // Upper-case codes resolve here; Minecraft looks the character up as given, so an
        // upper-case one falls outside the table.
        return colorCode["0123456789abcdef".indexOf(Character.toLowerCase(code))];
    }

    public boolean func_82883_a() { return unicodeFlag; }
    public boolean func_78260_a() { return bidiFlag; }
    public void func_78275_b(boolean bidi) { bidiFlag = bidi; }
    /**
     * Does nothing; Minecraft reloads the glyph widths here.
     */
    public void func_110549_a(IResourceManager manager) { }
}
