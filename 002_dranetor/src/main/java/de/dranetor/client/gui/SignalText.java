/*
 * Marks good, bad and warning text with six two-character § markers, one bright and one dark per
 * role, and turns them into colours at draw time. contains() decides whether any work is needed.
 * nativeText() and component() rewrite markers into vanilla codes for chat. runs() and draw()
 * split the text into single-colour pieces for custom drawing. Whether Accessibility reports
 * colour vision as on picks between the SignalColors palette and the fixed vanilla-style values on
 * every path.
 */
package de.dranetor.client.gui;

import de.dranetor.client.module.Accessibility;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.util.ChatComponentText;

/** Semantic text colouring.  Chat components keep the native Minecraft
 *  colour codes; custom HUDs may substitute a colour-vision-safe palette.  The
 *  §g/§h/§i markers stand for good, bad and warning; §s/§t/§u are their dark variants. */
public final class SignalText {
    public static final String GOOD = "§g";
    public static final String BAD = "§h";
    public static final String WARN = "§i";

    private SignalText() { }

    public static boolean isCode(char c) {
        return c == 'g' || c == 'h' || c == 'i'
                || c == 's' || c == 't' || c == 'u';
    }

    private static int role(char c) {
        // Bright and dark markers share a role: g/s give 0, h/t give 1, and every other character,
        // including i/u, gives 2.
        return c == 'g' || c == 's' ? 0 : c == 'h' || c == 't' ? 1 : 2;
    }

    public static boolean contains(String s) {
        if (s == null) return false;
        // Stops one short of the end, so a trailing lone § is never read as a marker; the code
        // letter is lowered, so §G counts too.
        for (int i = 0; i + 1 < s.length(); i++) {
            if (s.charAt(i) == '§'
                    && isCode(Character.toLowerCase(s.charAt(i + 1)))) return true;
        }
        return false;
    }

    public static int color(char code) {
        if (Accessibility.colorVisionOn()) return role(code) == 0
                ? SignalColors.good() : role(code) == 1 ? SignalColors.bad() : SignalColors.warn();
        // Without colour vision, each marker maps to a fixed opaque ARGB value; 'i' and any
        // unmatched character fall through to the last one.
        return code == 's' ? 0xFF00AA00 : code == 't' ? 0xFFAA0000
                : code == 'u' ? 0xFFFFAA00 : code == 'g' ? 0xFF55FF55 : code == 'h' ? 0xFFFF5555 : 0xFFFFFF55;
    }

    /** Return a chat-safe native-code equivalent for status contexts that only
     *  support vanilla formatting.  With the colour-vision palette active every
     *  marker is lowered to the chosen palette's role code. */
    public static String nativeText(String s) {
        if (!contains(s)) return s;
        String palette = Accessibility.COLOR_VISION.get();
        // The palette name picks a three-letter string indexed by role, so "ace" gives 'a' for
        // role 0, 'c' for role 1 and 'e' for role 2.
        String roles = "Rot-Grün".equals(palette) ? "96e" : "Blau-Gelb".equals(palette) ? "3cd" : "ace";
        StringBuilder out = new StringBuilder(s);
        for (int i = 0; i + 1 < out.length(); i++) {
            if (out.charAt(i) != '§') continue;
            // Steps onto the code character, so the loop never reads a replaced letter as a new §.
            i++;
            char c = Character.toLowerCase(out.charAt(i));
            if (!isCode(c)) continue;
            // Bright markers, and every marker while colour vision is on, take the palette's role
            // letter. With it off, a dark marker is offset from 's', so §t becomes §4.
            char replacement = Accessibility.colorVisionOn() || c < 's'
                    ? roles.charAt(role(c)) : "246".charAt(c - 's');
            out.setCharAt(i, replacement);
        }
        return out.toString();
    }

    public static ChatComponentText component(String s) {
        return new ChatComponentText(nativeText(s));
    }

    public static String markSignals(String s) {
        // Only lowercase §a/§c/§e are rewritten; uppercase forms stay native.
        return s.replace("§a", GOOD).replace("§c", BAD).replace("§e", WARN);
    }

    public interface Run { void draw(String text, int colour); }

    public static void runs(String s, int base, Run out) {
        if (!contains(s)) { out.draw(s, base); return; }
        StringBuilder part = new StringBuilder();
        int colour = base;
        boolean emitted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Plain characters, and a § in the last position, are kept as text.
            if (c != '§' || i + 1 >= s.length()) {
                part.append(c);
                emitted = true;
                continue;
            }
            i++;
            char code = Character.toLowerCase(s.charAt(i));
            // A § pair that is neither a marker, §r nor a hex colour code is kept verbatim in the
            // current run.
            if (!isCode(code) && code != 'r' && "0123456789abcdef".indexOf(code) < 0) {
                part.append('§').append(s.charAt(i));
                continue;
            }
            // A run is flushed only if it holds text, so back-to-back codes never draw empty
            // strings.
            if (emitted) out.draw(part.toString(), colour);
            part.setLength(0);
            emitted = false;
            // A marker keeps the base alpha but takes its own RGB; for base 0x80FFFFFF and §g, the
            // alpha stays 0x80. §r and native colour codes fall back to base. Native codes stay in
            // the text so the font renderer still applies them.
            colour = isCode(code) ? base & 0xFF000000 | color(code) & 0xFFFFFF : base;
            if (!isCode(code) && code != 'r') part.append('§').append(code);
        }
        if (emitted) out.draw(part.toString(), colour);
    }

    /** Draws the text run by run only when the colour-vision setting is active;
     *  otherwise the text goes straight to the FontRenderer. */
    public static void draw(net.minecraft.client.gui.FontRenderer f, String s,
            float x, float y, int colour, boolean shadow) {
        if (!contains(s)) {
            f.func_175065_a(s, x, y, colour, shadow);
        } else if (!Accessibility.colorVisionOn()) {
            f.func_175065_a(nativeText(s), x, y, colour, shadow);
        } else {
            // Each run starts where the last one ended; the pen sits in a one-element array so the
            // lambda can advance it by the measured width.
            float[] pen = { x };
            runs(s, colour, (part, rgb) -> {
                f.func_175065_a(part, pen[0], y, rgb, shadow);
                pen[0] += f.func_78256_a(part);
            });
        }
    }
}
