/*
 * Lays out formatted strings into per-character glyph, x offset, colour and bold arrays, and keeps
 * the results in a least-recently-used cache. get walks the text once: it consumes § codes, asks
 * Metrics for each glyph and its advance, and sums the width. retain then stores the layout and
 * evicts the oldest entries until both the entry count and the total key length are within their
 * limits.
 */
package de.dranetor.client.gui;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class GlyphLayoutCache<G> {

    private static final int MAX_ENTRIES = 256;

    private static final int MAX_CHARACTERS = 32768;

    private static final int MAX_LENGTH = 512;

    /**
     * Parallel arrays sized to the raw text length; only the first count slots are filled, because
     * formatting codes take no slot, and fallback holds fallbackCount glyph-less characters.
     */
    static final class Layout<G> {

        final Object[] glyphs;
        final int[] offsets;
        final char[] colors;
        final char[] characters;
        final char[] fallback;
        final boolean[] bold;
        int count;
        int width;
        int fallbackCount;

        Layout(int capacity) {
            glyphs = new Object[capacity];
            offsets = new int[capacity];
            colors = new char[capacity];
            bold = new boolean[capacity];
            characters = new char[capacity];
            fallback = new char[capacity];
        }

        G glyph(int index) {
            return (G) glyphs[index];
        }
    }

    interface Metrics<G> {
        G glyph(char character);

        int advance(G glyph);
    }

    /**
     * Access order makes each hit move to the end, so iteration starts at the least recently used
     * text.
     */
    private final LinkedHashMap<String, Layout<G>> entries = new LinkedHashMap<>(32, 0.75F, true);
    private final Metrics<G> metrics;
    private final int boldPixels;
    private int characters;
    long hits;
    long misses;

    GlyphLayoutCache(Metrics<G> metrics, int boldPixels) {
        this.metrics = metrics;
        this.boldPixels = boldPixels;
    }

    Layout<G> get(String text) {
        // Longer texts are neither laid out nor cached.
        if (text.length() > MAX_LENGTH)
            return null;
        Layout<G> result = entries.get(text);
        if (result != null) {
            hits++;
            return result;
        }
        result = new Layout<>(text.length());
        char color = 0;
        boolean bold = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A lone § at the end is laid out as an ordinary character; otherwise the code
            // character is consumed, and codes other than l, r or a colour are ignored.
            if (c == '§' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(++i));
                if (code == 'l')
                    bold = true;
                else if (code == 'r' || colorCode(code)) {
                    bold = false;
                    color = code == 'r' ? 0 : code;
                }
                continue;
            }
            G glyph = metrics.glyph(c);
            int index = result.count++;
            result.glyphs[index] = glyph;
            result.offsets[index] = result.width;
            result.colors[index] = color;
            result.bold[index] = bold;
            result.characters[index] = c;
            // A glyph-less character keeps its slot and offset but adds no width. E.g. "§lAb" with
            // advances of 6 and boldPixels 1 gives offsets 0 and 7 and a width of 14.
            if (glyph == null) {
                result.fallback[result.fallbackCount++] = c;
            } else {
                result.width += metrics.advance(glyph) + (bold ? boldPixels : 0);
            }
        }
        misses++;
        retain(text, result);
        return result;
    }

    private void retain(String text, Layout<G> result) {
        entries.put(text, result);
        // Counts key lengths including the § codes.
        characters += text.length();
        Iterator<Map.Entry<String, Layout<G>>> oldest = entries.entrySet().iterator();
        // The new entry comes last in iteration order, so older entries are evicted first.
        while ((entries.size() > MAX_ENTRIES || characters > MAX_CHARACTERS) && oldest.hasNext()) {
            characters -= oldest.next().getKey().length();
            oldest.remove();
        }
    }

    private static boolean colorCode(char code) {
        return "0123456789abcdef".indexOf(code) >= 0 || code == 'g' || code == 'h' || code == 'i' || code == 's'
                || code == 't' || code == 'u';
    }

    int size() {
        return entries.size();
    }

    int characters() {
        return characters;
    }

    void clear() {
        entries.clear();
        characters = 0;
    }
}
