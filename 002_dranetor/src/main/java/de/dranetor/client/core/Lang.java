/*
 * Switches text between German and English, using German strings as lookup keys into a
 * tab-separated English resource that is loaded once at class initialisation. english() decides
 * the language on each call. A per-thread override set via force wins; otherwise the LANGUAGE
 * setting applies, where AUTO follows Minecraft's language option. t translates with fallback to
 * the input, while tr picks between two literals supplied by the caller.
 */
package de.dranetor.client.core;

import de.dranetor.client.module.ClientModule;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Zweisprachigkeit: englische Texte werden über ihren deutschen Text
 * nachgeschlagen.
 */
public final class Lang {

    private Lang() {}

    private static final Map<String, String> EN = new HashMap<String, String>();

    static {
        // Because this runs in the static initialiser, the map is filled before any lookup. A
        // missing or unreadable file leaves it empty, and t then returns the German text
        // unchanged.
        load("/assets/bwclient/lang/en.txt");
    }

    private static void load(String path) {
        try (InputStream in = Lang.class.getResourceAsStream(path)) {
            if (in == null) {
                BwLog.LOG.warn("Sprachdatei fehlt: " + path);
                return;
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("#")) continue;
                int tab = line.indexOf('\t');
                // tab > 0 requires a non-empty key, and lines without a tab are dropped. For
                // example "Aktiv\tActive" maps Aktiv to Active, and a later duplicate key
                // overwrites the earlier one.
                if (tab > 0) {
                    EN.put(line.substring(0, tab), line.substring(tab + 1));
                }
            }
        } catch (Exception e) {
            BwLog.LOG.warn("Sprachdatei konnte nicht gelesen werden", e);
        }
    }

    /**
     * Pro Thread kann eine explizite Sprache gelten.
     */
    private static final ThreadLocal<Boolean> FORCE = new ThreadLocal<Boolean>();

    /**
     * null clears the override so the thread falls back to the setting; true or false pins the
     * language for the current thread only.
     */
    public static void force(Boolean english) {
        if (english == null) {
            FORCE.remove();
        } else {
            FORCE.set(english);
        }
    }

    public static Boolean forced() {
        return FORCE.get();
    }

    /** Sprachumschalter für gebaute Texte: einfach {@code Lang.tr("Aktiv", "Active")}. */
    public static String tr(String german, String en) {
        return english() ? en : german;
    }

    public static boolean english() {
        Boolean f = FORCE.get();
        if (f != null) return f;
        String language = ClientModule.LANGUAGE.get();
        if ("AUTO".equals(language)) {
            Minecraft mc = Minecraft.func_71410_x();
            String minecraftLanguage = mc != null && mc.field_71474_y != null
                    ? mc.field_71474_y.field_74363_ab : null;
            // AUTO means English for any Minecraft language code not starting with "de_", ignoring
            // case: en_US gives English and de_DE gives German. If Minecraft or its settings are
            // not yet available, AUTO means German.
            return minecraftLanguage != null && !minecraftLanguage.regionMatches(true, 0, "de_", 0, 3);
        }
        // Any value other than AUTO or exactly "English" means German.
        return "English".equals(language);
    }

    public static String t(String s) {
        if (s == null || !english()) return s;
        String v = EN.get(s);
        if (v != null) return v;
        // Voranstehende §-Formatcodes überspringen und der Übersetzung wieder voranstellen.
        int i = 0;
        while (i + 1 < s.length() && s.charAt(i) == '\u00a7') i += 2;
        if (i > 0) {
            v = EN.get(s.substring(i));
            if (v != null) return s.substring(0, i) + v;
        }
        return s;
    }

    public static String[] t(String[] lines) {
        if (lines == null || !english()) return lines;
        // In English mode this returns a new array; in German mode, or for null input, it returns
        // the same array instance.
        String[] out = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            out[i] = t(lines[i]);
        }
        return out;
    }
}
