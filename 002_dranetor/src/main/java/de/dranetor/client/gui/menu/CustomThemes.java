package de.dranetor.client.gui.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/** Eigene Themes: frei mischbare Designs (Farbton, Helligkeit, Ecken, Bewegung, Effekte, Schrift,
 *  Hintergrund), mit Namen, als Code/JSON teilbar, gespeichert in themes.json im Konfigurationsordner.
 *  Jedes Spec wird als Mood für den Rest der Oberfläche aufgebaut, sodass die
 *  Themenauswahl es wie ein eingebautes Design behandelt. */
public final class CustomThemes {

    public static final String PREFIX = "ASC1-";
    public static final int MAX = 10;

    /** Schrift 0 = folgt dem Basis-Theme. */
    private static final String[] FONTS = {"", "GeoFont", "Inter", "Poppins", "Montserrat", "Segoe UI"};
    private static final float[] ROUNDS = {-1F, 0F, 0.45F, 1F, 1.6F};
    private static final float[] MOTIONS = {-1F, 0F, 0.7F, 1F, 1.35F};
    /** Hintergrundmotive, gewählt über BG_NAMES[Spec.bg - 1]; Spec.bg 0 folgt dem Basis-Theme. */
    static final String[] BG_NAMES = {
            "orbs", "fog", "confetti", "none", "scan", "fireflies", "speed", "bubbles",
            "petals", "grid", "sparkles", "rain", "embers", "snow", "stars", "steam"};

    /** Ein frei mischbares Theme. */
    public static final class Spec {
        public String name = "Eigenes Theme";
        public int base;
        public int hue1 = 265;
        public int hue2 = 330;
        public int bgHue = 240;
        public int dark = 30;       // Hintergrundhelligkeit 0 = am dunkelsten … 100 = am hellsten
        public int round;           // 0 folgt dem Basis-Theme, sonst ROUNDS[round]
        public int motion;          // 0 folgt dem Basis-Theme, sonst MOTIONS[motion]
        public int fx;              // 0 Basis · 1 schlicht · 2 Leuchten · 3 Glas mit starkem Leuchten
        public int font;            // 0 folgt dem Basis-Theme, sonst FONTS[font]
        public int bg;              // 0 folgt dem Basis-Theme (bei fx 1 aus) · sonst BG_NAMES[bg-1]
        /**
         * Not stored in the JSON, so it restarts at 0 after loading.
         */
        int version;                // steigt bei jeder Änderung, steuert das Neuaufbauen
        private Design.Mood built;
        private int builtVersion = -1;
        private boolean builtRedesign;

        Design.Mood mood() {
            boolean rd = Design.redesign();
            // build() reads Design.redesign(), so toggling it must also force a rebuild.
            if (built == null || builtVersion != version || builtRedesign != rd) {
                built = build(this);
                builtVersion = version;
                builtRedesign = rd;
            }
            return built;
        }

        public void changed() {
            // Only marks the list dirty; save() still has to be called to write it.
            version++;
            dirty = true;
        }
    }

    private static final List<Spec> LIST = new ArrayList<>();
    private static boolean loaded;
    private static boolean dirty;
    private static boolean readFailed;

    private CustomThemes() {
    }

    public static List<Spec> all() {
        load();
        // Returns the live list, loaded on first use.
        return LIST;
    }

    public static Spec byName(String n) {
        // Exact, case-sensitive match; the first hit wins.
        for (Spec s : all()) if (s.name.equals(n)) return s;
        return null;
    }

    public static boolean full() {
        return all().size() >= MAX;
    }

    /** Erzeugt ein neues Theme auf Basis des gerade aktiven Designs.
     *  {@code null} wenn die Liste voll ist. */
    public static Spec create() {
        if (full()) return null;
        Spec s = new Spec();
        Design.Mood cur = Design.mood();
        // If the active mood is not a built-in one, base stays 0.
        for (int i = 0; i < Design.MOODS.length; i++) if (Design.MOODS[i] == cur) s.base = i;
        float[] h = hsl(cur.acc());
        // A hue that rounds to 360 gives the same colour as 0, because rgb() wraps it.
        s.hue1 = Math.round(h[0]);
        s.hue2 = Math.round(hsl(cur.acc2())[0]);
        s.bgHue = Math.round(hsl(cur.bg0())[0]);
        s.name = unique("Eigenes Theme");
        all().add(s);
        dirty = true;
        save();
        return s;
    }

    /** Legt einmalig das Halloween-Theme (orange/lila auf Lava) an, über die normale
     *  Liste der eigenen Themes. */
    public static void ensureHalloween() {
        if (byName("Halloween") != null) return;
        Spec s = new Spec();
        s.name = "Halloween";
        for (int i = 0; i < Design.MOODS.length; i++) if ("Lava".equals(Design.MOODS[i].name)) s.base = i;
        s.hue1 = 28;     // Akzent: Flammen-Orange
        s.hue2 = 275;    // zweite: tiefes Lila
        s.bgHue = 270;   // dunkles Lila
        s.dark = 22;
        all().add(s);
        dirty = true;
        save();
    }

    /** Legt ein neues Theme einmalig an, wenn es noch nicht existiert. */
    public static void ensure(String name, String baseMood, int hue1, int hue2, int bgHue, int dark) {
        if (byName(name) != null) return;
        Spec s = new Spec();
        s.name = name;
        for (int i = 0; i < Design.MOODS.length; i++) if (baseMood.equals(Design.MOODS[i].name)) s.base = i;
        s.hue1 = hue1;
        s.hue2 = hue2;
        s.bgHue = bgHue;
        s.dark = dark;
        all().add(s);
        dirty = true;
        save();
    }

    public static void remove(Spec s) {
        all().remove(s);
        dirty = true;
        save();
    }

    private static String unique(String base) {
        String n = base;
        int i = 2;
        while (byName(n) != null) n = base + " " + (i++);
        return n;
    }

    // ------------------------------------------------- Mood-Aufbau

    /** Baut den vollständigen {@link Design.Mood}, den der Rest der Oberfläche malt. Mit Redesign
     *  stammen Form, Effekte und Hintergrund aus dem gewählten Basis-Theme, sonst aus dem ersten
     *  eingebauten Design; die Regler überschreiben Rundung / Bewegung / Leuchten / Glas / Körnung /
     *  Hintergrundmotiv. */
    static Design.Mood build(Spec s) {
        // An out-of-range base index is clamped to a valid built-in mood.
        Design.Mood base = Design.MOODS[Math.max(0, Math.min(Design.MOODS.length - 1, s.base))];
        // Ohne Redesign dient das erste eingebaute Design als Stilgrundlage.
        Design.Mood b = Design.redesign() ? base : Design.MOODS[0];
        // Maps dark 0..100 to base lightness 0.035..0.145; the default 30 gives 0.068, so line
        // sits at 0.238.
        float l0 = 0.035F + s.dark / 100F * 0.11F;

        int acc = rgb(s.hue1, 0.72F, 0.58F);
        int acc2 = rgb(s.hue2, 0.74F, 0.44F);
        int bg0 = rgb(s.bgHue, 0.28F, l0);
        int bg1 = rgb(s.bgHue, 0.26F, l0 + 0.05F);
        int bg2 = rgb(s.bgHue, 0.24F, l0 + 0.10F);
        int line = rgb(s.bgHue, 0.22F, l0 + 0.17F);
        int muted = rgb(s.bgHue, 0.16F, 0.68F);
        int off = rgb(s.bgHue, 0.16F, l0 + 0.24F);
        int soft = rgb(s.hue1, 0.70F, 0.86F);
        int panel = MenuTheme.alpha(rgb(s.bgHue, 0.27F, l0 + 0.02F), 245);
        MenuTheme pal = new MenuTheme("", acc, acc2, bg0, bg1, bg2, line, muted, off, soft,
                MenuTheme.alpha(acc, 72), MenuTheme.alpha(acc, 36), panel);

        float round = s.round > 0 ? ROUNDS[s.round] : b.round;
        float motion = s.motion > 0 ? MOTIONS[s.motion] : b.motion;
        // fx 0 keeps the style base's glow; 1, 2 and 3 give 0, 0.6 and 1.6.
        float glow = s.fx == 1 ? 0f : s.fx == 2 ? 0.6f : s.fx == 3 ? 1.6f : b.glow;
        boolean glass = s.fx == 0 ? b.glass : s.fx == 3;
        boolean grain = s.fx == 0 ? b.grain : s.fx >= 2;
        boolean bgAnim = s.fx == 0 ? b.bgAnim : s.fx >= 2;
        String font = s.font > 0 ? FONTS[s.font] : b.font;

        Design.Mood m = new Design.Mood(s.name, s.name, base.icon,
                "Eigenes Theme auf Basis von " + base.name, "Custom theme based on " + base.nameEn,
                pal, round, motion, glow, font, glass, grain, bgAnim, -1,
                rgb(s.bgHue, 0.20F, 0.86F));
        // Hintergrundmotiv: explizite Wahl hat Vorrang, sonst folgt es den Effekte-Einstellungen.
        m.bg = s.bg > 0 ? BG_NAMES[s.bg - 1] : (s.fx == 1 ? "none" : b.bg);
        // This overrides the bgAnim passed to the constructor: animation is on whenever a motif
        // other than "none" is set.
        m.bgAnim = !"none".equals(m.bg);
        m.card = b.card;
        m.title = b.title;
        m.base = base.name;
        return m;
    }

    /** WCAG-Prüfung der Lesbarkeit (4,5:1); {@code null} wenn der Kontrast reicht. */
    public static String contrastWarning(Spec s, boolean en) {
        Design.Mood m = s.mood();
        double textOnBg = MenuTheme.contrast(0xffffffff, m.bg0());
        double mutedOnBg = MenuTheme.contrast(m.muted(), m.bg0());
        double onAcc = MenuTheme.contrast(0xffffffff, m.acc2());
        double worst = Math.min(textOnBg, Math.min(mutedOnBg, onAcc));
        if (worst >= 4.5) return null;
        // worst is one of the three values, so == picks the failing pair; on a tie the accent
        // wins.
        String what = worst == onAcc ? (en ? "text on the accent color" : "Text auf der Akzentfarbe")
                : worst == mutedOnBg ? (en ? "muted text on the background" : "gedämpfter Text auf dem Hintergrund")
                : (en ? "text on the background" : "Text auf dem Hintergrund");
        return en
                ? String.format(Locale.ROOT, "Low contrast (%.1f:1, needs 4.5:1) for %s. Try: lower brightness or change the hue.", worst, what)
                : String.format(Locale.ROOT, "Zu wenig Kontrast (%.1f:1, nötig 4,5:1) bei %s. Vorschlag: Helligkeit senken oder den Farbton ändern.", worst, what);
    }

    /** Senkt die Hintergrundhelligkeit schrittweise (höchstens 20 Schritte), bis der
     *  WCAG-Kontrast erreicht ist. */
    public static void fixContrast(Spec s) {
        for (int i = 0; i < 20 && contrastWarning(s, false) != null; i++) {
            // Each step lowers dark by 4; from 30 it reaches 0 after 8 steps, and later steps stay
            // at 0.
            s.dark = Math.max(0, Math.min(100, s.dark - 4));
            // Bumping version makes mood() rebuild, so the next check sees the new brightness
            // instead of the cached mood.
            s.version++;
        }
        // Called even when no step was taken, so the spec is always marked as changed.
        s.changed();
    }

    // ---------- Farbe

    /** HSL (Grad / Sättigung / Helligkeit) nach ARGB. */
    static int rgb(float h, float s, float l) {
        // Wraps any hue, including negatives, into 0..1; for example -30 becomes 330/360.
        h = ((h % 360) + 360) % 360 / 360f;
        float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
        float p = 2 * l - q;
        int r = Math.round(255 * hue(p, q, h + 1f / 3));
        int g = Math.round(255 * hue(p, q, h));
        int b = Math.round(255 * hue(p, q, h - 1f / 3));
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    private static float hue(float p, float q, float t) {
        // Brings t back into 0..1 after the ±1/3 offsets from rgb().
        if (t < 0) t += 1;
        if (t > 1) t -= 1;
        if (t < 1f / 6) return p + (q - p) * 6 * t;
        if (t < 0.5f) return q;
        if (t < 2f / 3) return p + (q - p) * (2f / 3 - t) * 6;
        return p;
    }

    /** ARGB zurück in HSL (Grad / Sättigung / Helligkeit). */
    static float[] hsl(int c) {
        float r = ((c >> 16) & 0xFF) / 255f, g = ((c >> 8) & 0xFF) / 255f, b = (c & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float l = (max + min) / 2, h = 0, s = 0;
        // Grey colours (max == min) keep hue and saturation at 0.
        if (max != min) {
            float d = max - min;
            s = l > 0.5f ? d / (2 - max - min) : d / (max + min);
            // The +6 keeps the hue non-negative when red is the maximum and g < b.
            h = max == r ? (g - b) / d + (g < b ? 6 : 0)
                    : max == g ? (b - r) / d + 2 : (r - g) / d + 4;
            h *= 60;
        }
        return new float[]{h, s, l};
    }

    // ---------- Kodierung (URL-sicheres Base64 von JSON)

    private static JsonObject json(Spec s) {
        JsonObject o = new JsonObject();
        o.addProperty("n", s.name);
        o.addProperty("b", s.base);
        o.addProperty("h1", s.hue1);
        o.addProperty("h2", s.hue2);
        o.addProperty("hb", s.bgHue);
        o.addProperty("d", s.dark);
        o.addProperty("r", s.round);
        o.addProperty("m", s.motion);
        o.addProperty("x", s.fx);
        o.addProperty("f", s.font);
        o.addProperty("bg", s.bg);
        return o;
    }

    private static int clamp(JsonObject o, String k, int min, int max, int def) {
        try {
            // Out-of-range numbers are clamped, not rejected; a missing key or a non-numeric value
            // gives the default.
            return o.has(k) ? Math.max(min, Math.min(max, o.get(k).getAsInt())) : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static Spec fromJson(JsonObject o) {
        Spec s = new Spec();
        // Strips § and control characters, then caps the name at 24 characters; an empty result
        // gets the default name.
        String n = o.has("n") ? o.get("n").getAsString().replaceAll("[§\\p{Cntrl}]", "").trim() : "";
        s.name = n.isEmpty() ? "Eigenes Theme" : n.substring(0, Math.min(24, n.length()));
        s.base = clamp(o, "b", 0, Design.MOODS.length - 1, 0);
        s.hue1 = clamp(o, "h1", 0, 359, 265);
        s.hue2 = clamp(o, "h2", 0, 359, 330);
        s.bgHue = clamp(o, "hb", 0, 359, 240);
        s.dark = clamp(o, "d", 0, 100, 30);
        s.round = clamp(o, "r", 0, ROUNDS.length - 1, 0);
        s.motion = clamp(o, "m", 0, MOTIONS.length - 1, 0);
        s.fx = clamp(o, "x", 0, 3, 0);
        s.font = clamp(o, "f", 0, FONTS.length - 1, 0);
        // The upper bound is BG_NAMES.length, not length - 1, because 0 means follow the base
        // theme.
        s.bg = clamp(o, "bg", 0, BG_NAMES.length, 0);
        return s;
    }

    /** Teilbarer Code: ASC1-… */
    public static String code(Spec s) {
        // URL-safe Base64 without padding, so the code contains no '+', '/' or '='.
        return PREFIX + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json(s).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Liest einen ASC1-… Code. Kein Code / voll / kaputt → {@code null}. */
    public static Spec importCode(String code) {
        // Checked before decoding, so a full list rejects even a valid code.
        if (code == null || full()) return null;
        code = code.trim();
        // The prefix may appear anywhere, so surrounding text is tolerated; only the part up to
        // the first whitespace is decoded.
        int i = code.indexOf(PREFIX);
        if (i < 0) return null;
        String b64 = code.substring(i + PREFIX.length());
        b64 = b64.split("\\s")[0];
        try {
            JsonElement e = new JsonParser()
                    .parse(new String(Base64.getUrlDecoder().decode(b64), StandardCharsets.UTF_8));
            if (!e.isJsonObject()) return null;
            return importJson(e.getAsJsonObject());
        } catch (RuntimeException ex) {
            return null;
        }
    }

    public static Spec importJson(JsonObject o) {
        if (full()) return null;
        Spec s = fromJson(o);
        // Imported names get a numeric suffix when they clash with an existing theme.
        s.name = unique(s.name);
        all().add(s);
        dirty = true;
        save();
        return s;
    }

    public static JsonObject exportJson(Spec s) {
        return json(s);
    }

    /** Der Name, der in einem Code steckt; {@code null} bei kaputtem Code. */
    public static String nameOf(String code) {
        try {
            int i = code.indexOf(PREFIX);
            JsonElement e = new JsonParser().parse(new String(
                    Base64.getUrlDecoder().decode(code.substring(i + PREFIX.length()).split("\\s")[0]),
                    StandardCharsets.UTF_8));
            return e.isJsonObject() ? fromJson(e.getAsJsonObject()).name : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** Ersetzt alle eigenen Themes geschlossen durch die übergebenen Codes. */
    public static void restoreCloud(JsonArray codes) throws IOException {
        if (codes.size() > MAX) throw new IllegalArgumentException("Too many themes");
        List<Spec> incoming = new ArrayList<>();
        JsonArray data = new JsonArray();
        for (JsonElement element : codes) {
            String code = element.getAsString();
            if (!code.startsWith(PREFIX)) throw new IllegalArgumentException("Invalid theme");
            byte[] payload = Base64.getUrlDecoder().decode(code.substring(PREFIX.length()));
            Spec theme = fromJson(new JsonParser().parse(new String(payload, StandardCharsets.UTF_8))
                    .getAsJsonObject());
            incoming.add(theme);
            data.add(json(theme));
        }
        // The file is written before the list is touched, so a bad code or a failed write throws
        // and leaves the in-memory themes unchanged.
        JsonFiles.writeAtomic(file(), data.toString());
        all().clear();
        LIST.addAll(incoming);
        // The file now matches the list, so nothing is pending.
        dirty = false;
        readFailed = false;
    }

    // ---------- Persistenz

    private static File file() {
        return new File(ClientConfig.dir(), "themes.json");
    }

    private static void load() {
        if (loaded) return; // nur beim ersten Aufruf laden
        // Set before reading, so a failed read is not retried; entries added before the failure
        // stay in the list.
        loaded = true;
        try {
            File f = file();
            if (!f.isFile()) return;
            JsonElement e = new JsonParser().parse(JsonFiles.read(f));
            // Non-object entries and a non-array file are silently skipped.
            if (e.isJsonArray()) for (JsonElement t : e.getAsJsonArray())
                if (t.isJsonObject()) LIST.add(fromJson(t.getAsJsonObject()));
        } catch (Exception ex) {
            readFailed = true;
            BwLog.LOG.warn("Eigene Themes nicht lesbar: " + ex);
        }
    }

    /** Schreibt die Liste, wenn sie fehlerfrei geladen und seit dem letzten Speichern geändert wurde. */
    public static void save() {
        // Nothing is written before the first load, so an empty in-memory list cannot overwrite
        // the file.
        if (!dirty || !loaded || readFailed) return;
        // Cleared before writing, so a failed write is only logged and is not retried until the
        // next change.
        dirty = false;
        JsonArray a = new JsonArray();
        for (Spec s : LIST) a.add(json(s));
        try {
            JsonFiles.writeAtomic(file(), a.toString());
        } catch (Exception ex) {
            BwLog.LOG.warn("Eigene Themes nicht gespeichert: " + ex);
        }
    }
}
