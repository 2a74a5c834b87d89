// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiUtilRenderComponents: cuts a chat component into lines that fit a width.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;

/**
 * Its method takes three arguments here, where Minecraft's takes two more booleans.
 */
public class GuiUtilRenderComponents {
    /** The component cut into lines of at most width pixels; each piece keeps its part's style. */
    public static List<IChatComponent> func_178908_a(IChatComponent component, int width, FontRenderer font) {
        List<IChatComponent> lines = new ArrayList<>();
        IChatComponent line = new ChatComponentText("");
        int used = 0;
        for (IChatComponent part : component) {
            String[] rows = part.func_150261_e().split("\n", -1);
            for (int r = 0; r < rows.length; r++) {
                if (r > 0) {
                    lines.add(line);
                    line = new ChatComponentText("");
                    used = 0;
                }
                String piece = rows[r];
                while (font.func_78256_a(piece) > width - used) {
                    String fit = font.func_78269_a(piece, width - used);
                    int space = fit.lastIndexOf(' ');
                    if (space > 0 && fit.length() < piece.length()) fit = fit.substring(0, space);
                    if (fit.isEmpty() && used == 0) fit = piece.substring(0, 1);
                    if (!fit.isEmpty()) line.func_150257_a(new ChatComponentText(fit).func_150255_a(part.func_150256_b().func_150232_l()));
                    lines.add(line);
                    line = new ChatComponentText("");
                    used = 0;
                    piece = FontRenderer.formatOf(fit) + piece.substring(fit.length()).replaceFirst("^ ", "");
                }
                if (!piece.isEmpty()) line.func_150257_a(new ChatComponentText(piece).func_150255_a(part.func_150256_b().func_150232_l()));
                used += font.func_78256_a(piece);
            }
        }
        lines.add(line);
        return lines;
    }
}
