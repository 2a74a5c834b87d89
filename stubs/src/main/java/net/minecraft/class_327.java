// Stand-in for the current Minecraft's net.minecraft.class_327 (intermediary name): the text renderer; every character is 6 pixels wide, lines 9 high.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    private static final int CHAR_WIDTH = 6;
    public final int field_2000 = 9;

    /**
     * Counts every character as 6 pixels, unlike the game's renderer, which adds up each glyph's
     * own advance width.
     */
    public int method_1727(String text) { return text.length() * CHAR_WIDTH; }

    /** The longest start of the text that fits into the width. */
    public String method_27523(String text, int width) { return text.substring(0, Math.max(0, Math.min(text.length(), width / CHAR_WIDTH))); }

    /** Breaks the text into lines that fit into the width, at spaces where possible and at every line break. */
    public List<class_5481> method_1728(class_2561 text, int width) {
        int max = Math.max(1, width / CHAR_WIDTH);
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > max) {
                int cut = rest.lastIndexOf(' ', max);
                if (cut <= 0) cut = max;
                lines.add(class_5481.method_30747(rest.substring(0, cut), class_2583.field_24360));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(class_5481.method_30747(rest, class_2583.field_24360));
        }
        return lines;
    }
}
