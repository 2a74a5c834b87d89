/*
 * Caches measured string widths per FontRenderer: callers try lookup first, measure on MISS, then
 * hand the result to remember. Each font has an access-ordered map capped at 256 strings and
 * 32,768 key characters. A font's map is dropped once its unicode or bidi flag differs from the
 * values captured when the map was made. Fonts are held weakly, at most eight at a time, and every
 * access synchronizes on the class.
 */
package de.dranetor.client.core;

import de.dranetor.client.module.general.PerformanceModules;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.gui.FontRenderer;

/** Bounded text-width cache for plain instances of vanilla FontRenderer.
 *
 *  <p>Subclasses of FontRenderer are not cached. Entries are evicted least-recently-used
 *  once the entry or character limit is exceeded. */
public final class NativeFontWidths {

    /**
     * remember refuses to store this value, so lookup never returns it as a real width.
     */
    public static final int MISS = Integer.MIN_VALUE;

    private static final int MAX_ENTRIES = 256;
    private static final int MAX_CHARS = 32_768;
    private static final WeakHashMap<FontRenderer, Widths> FONTS = new WeakHashMap<>();

    public static long hits;
    public static long misses;

    private NativeFontWidths() {}

    private static final class Widths {
        final boolean unicode;
        final boolean bidi;
        /**
         * The true flag orders iteration least-recently-accessed first, so a get in lookup
         * refreshes an entry and eviction in remember starts from the stalest.
         */
        final LinkedHashMap<String, Integer> values = new LinkedHashMap<>(32, 0.75F, true);
        int characters;

        Widths(final FontRenderer font) {
            // Flag values at creation time; widths measured under one setting are not reused after
            // it changes.
            unicode = font.func_82883_a();
            bidi = font.func_78260_a();
        }

        boolean matches(final FontRenderer font) {
            return unicode == font.func_82883_a() && bidi == font.func_78260_a();
        }
    }

    private static boolean eligible(final FontRenderer font, final String text) {
        // Only exact FontRenderer instances, strings of 1 to 512 characters, and only while the
        // performance switch is on; a 600-character string is never cached.
        return text != null && !text.isEmpty() && text.length() <= 512 && font != null
                && ((Object) font).getClass() == FontRenderer.class && PerformanceModules.textLayoutCache();
    }

    /** Returns the cached width for a plain string or {@link #MISS}. */
    public static int lookup(final FontRenderer font, final String text) {
        if (!eligible(font, text)) return MISS;
        synchronized (NativeFontWidths.class) {
            Widths fontWidths = FONTS.get(font);
            if (fontWidths == null || !fontWidths.matches(font)) {
                FONTS.remove(font);
                return MISS;
            }
            final Integer cached = fontWidths.values.get(text);
            if (cached == null) return MISS;
            ++hits;
            return cached;
        }
    }

    /** Stores a freshly measured width. */
    public static void remember(final int width, final FontRenderer font, final String text) {
        if (width == MISS || !eligible(font, text)) return;

        synchronized (NativeFontWidths.class) {
            Widths fontWidths = FONTS.get(font);
            if (fontWidths == null || !fontWidths.matches(font)) {
                // Past eight fonts the whole map is cleared rather than evicting a single font.
                if (FONTS.size() >= 8) FONTS.clear();
                fontWidths = new Widths(font);
                FONTS.put(font, fontWidths);
            }

            // Length is added only for a new key; overwriting an existing key leaves the total
            // unchanged.
            if (fontWidths.values.put(text, width) == null) fontWidths.characters += text.length();
            final Iterator<Map.Entry<String, Integer>> eldest = fontWidths.values.entrySet().iterator();
            // With 256 entries stored, a 257th new string evicts the eldest one. The string just
            // inserted sits last in the order, so it goes only after all older ones.
            while ((fontWidths.values.size() > MAX_ENTRIES || fontWidths.characters > MAX_CHARS) && eldest.hasNext()) {
                fontWidths.characters -= eldest.next().getKey().length();
                eldest.remove();
            }
            // Counts stores of fresh measurements, not failed lookups.
            ++misses;
        }
    }

    public static synchronized void invalidate(final FontRenderer font) {
        FONTS.remove(font);
    }

    public static synchronized void clear() {
        FONTS.clear();
    }
}
