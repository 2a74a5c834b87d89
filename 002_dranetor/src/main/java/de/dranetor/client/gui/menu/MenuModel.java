package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudContext;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.NewModules;
import de.dranetor.client.core.SettingSearch;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.Setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Struktur des Menüs: Gruppen → Module, Letzte/Neu/Favoriten und die Suche. */
public final class MenuModel {

    /** Die Gruppen der Seitenleiste. {@code title} ist der volle Name, {@code rail} der kurze
     *  Name in der Seitenleiste, {@code icon} der Name des Symbols, {@code subs} die Rubriken. */
    public enum Group {
        /**
         * Every string after the icon name lands in subs; modules(g, sub) compares these to sub(m)
         * by exact string equality.
         */
        KAMPF("Kampf", "Kampf", "sword", "Kampf", "Anticheat"),
        HUD("HUD & Anzeige", "HUD", "hud", "HUD", "Stats"),
        OPTIK("Visuals & Welt", "Visuals", "eye", "Bild", "Ansicht", "Spieler", "Welt"),
        LEISTUNG("Leistung", "Leistung", "bolt", "Leistung"),
        SOZIAL("Sozial & Chat", "Sozial", "chat", "Chat", "Sozial", "Streamer"),
        CLIENT("Client & System", "Client", "gear", "Client", "KI");

        public final String title;  // voller Name
        public final String rail;   // kurzer Name der Seitenleiste
        public final String icon;   // Name des Symbols
        public final String[] subs;

        Group(String title, String rail, String icon, String... subs) {
            this.title = title;
            this.rail = rail;
            this.icon = icon;
            this.subs = subs;
        }
    }

    /** Feste Zuordnung einzelner Module zu Gruppe und Rubrik: id → {Gruppe, Rubrik}. */
    private static final Map<String, String[]> OVERRIDE = new HashMap<>();
    static {
        // Group names here go through Group.valueOf, so they must spell an enum constant exactly.
        // The second entry is returned unchanged as the rubric.
        for (String id : new String[]{"togglesprint", "sensswitch"}) OVERRIDE.put(id, new String[]{"KAMPF", "Kampf"});
        for (String id : new String[]{"shophelper", "hotbarcheck", "quickplay", "timer", "tooltips"})
            OVERRIDE.put(id, new String[]{"HUD", "HUD"});
        for (String id : new String[]{"afkwarn", "screenshothelper", "soundfilter"}) OVERRIDE.put(id, new String[]{"CLIENT", "Client"});
    }
    /**
     * Only read for OPTIK modules. An id in both sets ends up under Bild because this set is
     * checked first.
     */
    private static final Set<String> SUB_BILD = new HashSet<>(Arrays.asList("motionblur", "colorlook", "vignette", "bloom", "sunrays", "haze", "edgeblur", "sprintblur", "hitflash", "screenfx", "clipsky", "fullbright", "gamma", "timechanger", "fog", "noclouds", "noweather", "nofire", "nowateroverlay", "noblockoverlay", "nopumpkin", "noportal", "lowhealth", "fewparticles", "particles", "visuallooks"));
    private static final Set<String> SUB_SPIELER = new HashSet<>(Arrays.asList("cleannames", "ownnametag", "hitboxes", "hitmarker", "damagenumbers", "crosshair", "blockoutline", "softshadow", "noshadows", "nohittint", "tnttimer", "teamopacity", "colorblind"));

    private MenuModel() {}

    /** Eine einzelne Einstellung, die über die Suche gefunden wurde. */
    public static final class SettingHit {
        public final Module module;
        public final Setting<?> setting;
        /** Schlüssel des Reiters, in dem diese Einstellung liegt. */
        public final String tab;
        int rank;
        SettingHit(Module module, Setting<?> setting, String tab) {
            this.module = module;
            this.setting = setting;
            this.tab = tab;
        }
    }

    /**
     * hitQuery, hitAt and hitCache form a single-entry cache. Any call with a different key
     * replaces it.
     */
    private static String hitQuery;
    private static long hitAt;
    private static List<SettingHit> hitCache = new ArrayList<>();
    /**
     * Keyed by identity, so each Setting instance gets its own document whatever its equals does.
     * Entries are only added, never removed.
     */
    private static final Map<Setting<?>, SettingSearch.Document> searchDocuments =
            new IdentityHashMap<>();

    /** Suche in den Einstellungen aller gelisteten Module, nicht nur in ihren Namen. Liefert je
     *  Treffer das Modul, die Einstellung und ihren Reiter. Das Ergebnis wird 500 ms zwischengespeichert. */
    public static List<SettingHit> searchSettings(String query, int max) {
        return searchSettings(query, max, false);
    }

    /** Sucht optional auch Einstellungen der Trainingsgruppe. */
    public static List<SettingHit> searchSettings(String query, int max,
            boolean includeTraining) {
        // The language flag is part of the key, so a language switch inside the 500 ms window
        // still gives a fresh result. The cached list itself is returned, not a copy.
        String key = query + "|" + max + "|" + Lang.english() + "|" + includeTraining;
        long now = System.currentTimeMillis();
        if (key.equals(hitQuery) && now - hitAt < 500) return hitCache;
        hitQuery = key;
        hitAt = now;
        hitCache = searchSettingsNow(query, max, includeTraining);
        return hitCache;
    }

    // Suchdokument mit deutschem und übersetztem Text, je Einstellung einmal erzeugt.
    private static SettingSearch.Document searchDocument(Module module, Setting<?> setting) {
        SettingSearch.Document document = searchDocuments.get(setting);
        if (document != null) return document;
        // Whatever Lang.forced() returned is put back in finally, even if building the document
        // fails. Forcing during the build lets Lang.t supply the translated text next to the
        // German one, so a later language switch needs no rebuild.
        Boolean language = Lang.forced();
        try {
            Lang.force(true);
            StringBuilder description = new StringBuilder();
            for (String line : setting.description()) description.append(line).append(' ').append(Lang.t(line)).append(' ');
            document = new SettingSearch.Document(setting.name, Lang.t(setting.name),
                    module.id + " " + module.name + " " + Lang.t(module.name), description.toString());
            searchDocuments.put(setting, document);
            return document;
        } finally {
            Lang.force(language);
        }
    }

    private static List<SettingHit> searchSettingsNow(String query, int max,
            boolean includeTraining) {
        List<SettingHit> result = new ArrayList<>();
        String normalized = SettingSearch.normalize(query);
        // A query under two characters after normalizing, or a max of zero or less, returns an
        // empty list without scanning any module.
        if (normalized.length() < 2 || max <= 0) return result;
        // Runs of spaces collapse, so "a  b" gives two tokens.
        String[] tokens = normalized.split(" +");
        for (Module module : ModuleManager.all()) {
            // Kosmetik is skipped even with includeTraining. Training modules pass only when
            // includeTraining is set.
            if (module.category == Category.KOSMETIK) continue;
            if (!includeTraining && !listed(module)) continue;
            List<SettingTabs.Tab> tabs = null;
            for (Setting<?> setting : ModuleDetail.rows(module)) {
                if (!setting.isVisible() || setting instanceof SectionSetting
                        || setting instanceof InfoSetting) continue;
                // A negative rank means no match. Smaller ranks sort first below.
                int rank = searchDocument(module, setting).rank(normalized, tokens);
                if (rank < 0) continue;
                // Tabs are built lazily, only for modules that have at least one hit.
                if (tabs == null) tabs = SettingTabs.of(module);
                // Der letzte passende Reiter außer „Alle“ gewinnt, sonst der erste Reiter.
                String tab = tabs.get(0).key;
                // tabs.get(0) above requires SettingTabs.of to return at least one tab.
                for (SettingTabs.Tab candidate : tabs) {
                    if (!candidate.key.equals("Alle") && candidate.settings.contains(setting))
                        tab = candidate.key;
                }
                SettingHit hit = new SettingHit(module, setting, tab);
                hit.rank = rank;
                result.add(hit);
            }
        }
        // Equal ranks are ordered by normalized module name, then by setting name, so the order is
        // the same on every call.
        result.sort(Comparator.comparingInt((SettingHit hit) -> hit.rank)
                .thenComparing(hit -> norm(hit.module.name))
                .thenComparing(hit -> norm(hit.setting.name)));
        // The sublist is copied so the returned list is not backed by the full result.
        return result.size() > max ? new ArrayList<>(result.subList(0, max)) : result;
    }

    /** Modulsuche: Namenstreffer zuerst, danach Treffer in Beschreibung, Rubrik oder Gruppe,
     *  jeweils alphabetisch. */
    public static List<Module> search(String query) {
        // An empty or blank query returns an empty list.
        String q = norm(query.trim());
        List<Module> name = new ArrayList<>();
        List<Module> rest = new ArrayList<>();
        if (q.isEmpty()) return name;
        for (Module m : ModuleManager.all()) {
            if (!listed(m)) continue;
            if (norm(m.name).contains(q)) {
                name.add(m);
                continue;
            }
            // Modules already matched by name never reach this check, so each module appears at
            // most once.
            if (!norm(m.description).contains(q) && !norm(sub(m)).contains(q) && !norm(group(m).title).contains(q)) continue;
            rest.add(m);
        }
        sortByName(name);
        sortByName(rest);
        name.addAll(rest);
        return name;
    }

    static void sortByName(List<Module> l) {
        // Compares normalized names, so "Übersicht" sorts as "uebersicht".
        Collections.sort(l, (a, b) -> norm(a.name).compareTo(norm(b.name)));
    }

    /** Training und Kosmetik erscheinen nicht in den Menülisten. */
    public static boolean listed(Module m) {
        return m.category != Category.TRAINING && m.category != Category.KOSMETIK;
    }

    /** Gruppe eines Moduls: zuerst die feste Zuordnung, sonst nach Kategorie. */
    public static Group group(Module m) {
        // An override wins over every category, Training and Kosmetik included.
        String[] o = OVERRIDE.get(m.id);
        if (o != null) return Group.valueOf(o[0]);
        // Training and Kosmetik still map to a group here, although listed() hides them.
        switch (m.category) {
            case KAMPF:
            case TRAINING:
            case ANTICHEAT:
                return Group.KAMPF;
            case HUD:
            case STATS:
            case FORTSCHRITT:
                return Group.HUD;
            case OPTIK:
            case KOSMETIK:
            case WELT:
                return Group.OPTIK;
            case LEISTUNG:
                return Group.LEISTUNG;
            case CHAT:
            case SOZIAL:
            case STREAMER:
                return Group.SOZIAL;
            default:
                return Group.CLIENT;
        }
    }

    /** Rubrik innerhalb der Gruppe – wird zur Überschrift über den Modul-Karten. */
    public static String sub(Module m) {
        String[] o = OVERRIDE.get(m.id);
        if (o != null) return o[1];
        Category c = m.category;
        switch (c) {
            case FORTSCHRITT: return "Stats";
            case OPTIK:
                return SUB_BILD.contains(m.id) ? "Bild" : SUB_SPIELER.contains(m.id) ? "Spieler" : "Ansicht";
            case ALLGEMEIN:
            case GESUNDHEIT: return "Client";
            default: return c.title;
        }
    }

    /** Gelistete Module einer Gruppe, optional auf eine Rubrik gefiltert, in Registrierungsreihenfolge. */
    public static List<Module> modules(Group g, String sub) {
        List<Module> out = new ArrayList<>();
        for (Module m : ModuleManager.all()) {
            // A null sub means every rubric of the group.
            if (listed(m) && group(m) == g && (sub == null || sub.equals(sub(m)))) out.add(m);
        }
        return out;
    }

    /** Aktiv = das Modul ist gerade eingeschaltet. */
    public static boolean active(Module m) { return m.isEnabled(); }

    /** Anzahl schaltbarer Module, die gerade an sind (Zähler der „x/y Aktiv"-Anzeige). */
    public static int countActive(List<Module> l) {
        int n = 0;
        // Enabled modules that cannot be toggled are not counted, matching the countToggleable
        // denominator.
        for (Module m : l) if (m.isToggleable() && m.isEnabled()) n++;
        return n;
    }

    /** Anzahl ein/ausschaltbarer Module in der Liste — der Nenner der „x/y Aktiv"-Anzeige. */
    public static int countToggleable(List<Module> l) {
        int n = 0;
        for (Module m : l) if (m.isToggleable()) n++;
        return n;
    }

    /** Suchnormalisierung: Farbcodes raus, Kleinschreibung, ä/ö/ü/ß falten. */
    public static String norm(String s) {
        // Lowercasing runs first, so Ä, Ö and Ü are folded too. "§." drops the section sign
        // together with the next character, e.g. "§aGrün" → "gruen".
        return s.replaceAll("§.", "").toLowerCase(Locale.ROOT)
                .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
    }

    // ── Zuletzt verwendet / Neu / Favoriten ─────────────────────────────────

    private static final Map<String, long[]> META = new LinkedHashMap<>(); // id -> {lastTouch, seenAt}
    /**
     * loaded guards a one-time read of MENU_RECENT. META keeps insertion order, which is the order
     * save() writes and the order the length cap cuts by.
     */
    private static boolean loaded;
    /**
     * 7 days = 604 800 000 ms.
     */
    private static final long WEEK = 7L * 24 * 3600 * 1000L;

    private static void load() {
        if (loaded) return;
        loaded = true;
        String v = ClientModule.MENU_RECENT.get();
        if (v == null) return;
        // The format is id:lastTouch:seenAt, with entries joined by ';'. Entries with fewer than
        // three fields or non-numeric times are skipped, and extra fields are ignored.
        for (String part : v.split(";")) {
            String[] p = part.split(":");
            if (p.length < 3) continue;
            try { META.put(p[0], new long[]{Long.parseLong(p[1]), Long.parseLong(p[2])}); }
            catch (NumberFormatException ignored) {}
        }
    }

    private static void save() {
        StringBuilder sb = new StringBuilder();
        // The cap is checked before each append, so the string can end somewhat above 3500
        // characters. Entries past it are not stored but stay in META for this session.
        for (Map.Entry<String, long[]> e : META.entrySet()) {
            if (sb.length() > 3500) break; // Länge begrenzen
            sb.append(sb.length() == 0 ? "" : ";").append(e.getKey())
              .append(':').append(e.getValue()[0]).append(':').append(e.getValue()[1]);
        }
        ClientModule.MENU_RECENT.set(sb.toString());
        ClientModule.MENU_RECENT.syncDraft();
    }

    private static long[] meta(String id) {
        load();
        long[] m = META.get(id);
        // Any lookup creates a zeroed entry, so META also holds ids that were never touched.
        // recent() filters these out by lastTouch > 0.
        if (m == null) { META.put(id, m = new long[]{0, 0}); }
        return m;
    }

    /** Ein Modul wurde geöffnet / umgeschaltet → für „Zuletzt verwendet" vormerken und seine
     *  Neu-Markierung als gesehen setzen. */
    public static void touch(Module m) {
        meta(m.id)[0] = System.currentTimeMillis();
        // Clearing newSet makes isNew recompute on its next call instead of waiting out the
        // one-second cache.
        if (NewModules.unseen(m.id)) { NewModules.markSeen(m.id); newSet = null; }
        save();
    }

    /** Letzte max Module, zuletzt verwendet zuerst. */
    public static List<Module> recent(int max) {
        load();
        List<Map.Entry<String, long[]>> l = new ArrayList<>(META.entrySet());
        // Newest lastTouch first.
        Collections.sort(l, (a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
        List<Module> out = new ArrayList<>();
        for (Map.Entry<String, long[]> e : l) {
            Module m = ModuleManager.byId(e.getKey());
            // Ids that no longer resolve to a module are skipped, and the loop keeps going after
            // max is reached.
            if (m != null && listed(m) && e.getValue()[0] > 0 && out.size() < max) out.add(m);
        }
        return out;
    }

    /** Neu = laut NewModules hinzugefügt und ungesehen, höchstens eine Minor-Version alt und
     *  seit der ersten Anzeige nicht länger als eine Woche. Das Ergebnis wird eine Sekunde
     *  zwischengespeichert. */
    private static Set<String> newSet;
    private static long newAt;

    public static boolean isNew(Module m) {
        long now = System.currentTimeMillis();
        // Recomputed when touch() cleared it or when it is older than one second.
        if (newSet == null || now - newAt > 1000) {
            Set<String> s = new HashSet<>();
            // isNewRaw runs for all modules, unlisted ones included, so its side effects (first
            // display time, marking seen) apply to them as well.
            for (Module o : ModuleManager.all()) if (isNewRaw(o)) s.add(o.id);
            newSet = s;
            newAt = now;
        }
        return newSet.contains(m.id);
    }

    private static boolean isNewRaw(Module m) {
        NewModules.Entry e = NewModules.get(m.id);
        if (e == null || !e.added || !NewModules.unseen(m.id)) return false;
        // minor("9.47.319") is 947. An entry from 9.46 (946) still counts and one from 9.45 (945)
        // does not. An unparsable version gives 0 and never counts.
        if (minor("9.47.319") - minor(e.version) > 1) return false; // mehr als eine Minor-Version alt
        long[] meta = meta(m.id);
        long now = System.currentTimeMillis();
        if (meta[1] == 0) { meta[1] = now; save(); }        // erste Anzeige merken
        else if (now - meta[1] > WEEK) { NewModules.markSeen(m.id); return false; } // Frist um
        return true;
    }

    private static int minor(String v) {
        // Computes major * 100 + minor. A missing minor part or non-numeric text throws and yields
        // 0.
        try { String[] p = v.split("\\."); return Integer.parseInt(p[0]) * 100 + Integer.parseInt(p[1]); }
        catch (RuntimeException ignored) { return 0; }
    }

    /** Alle gerade „neuen" gelisteten Module. */
    public static List<Module> newModules() {
        List<Module> out = new ArrayList<>();
        for (Module m : ModuleManager.all()) if (listed(m) && isNew(m)) out.add(m);
        return out;
    }

    /** Gespeicherte Favoriten — zwischengespeichert, solange sich die Favoriten-Einstellung nicht ändert. */
    private static String favKey;
    private static List<Module> favCache;

    public static List<Module> favorites() {
        String key = ClientModule.FAVORITES.get();
        // A null setting value never hits the cache, so the list is rebuilt on every call in that
        // case.
        if (favCache != null && key != null && key.equals(favKey)) return favCache;
        favKey = key;
        List<Module> out = new ArrayList<>();
        for (Module m : ModuleManager.all())
            if (listed(m) && ClientModule.isFavorite(m.id)) out.add(m);
        favCache = out;
        return out;
    }

    // ── HUD-Sichtbarkeit der Module je Modus-Bit ──────

    /** Hat das Modul HUD-Elemente? */
    public static boolean hasHud(Module m) { return !m.hudElements().isEmpty(); }

    /** Sind ALLE seine HUD-Elemente im gegebenen Modus-Bit sichtbar? */
    public static boolean visibleIn(Module m, int bit) {
        // A module without HUD elements counts as visible in every bit.
        for (HudElement h : m.hudElements()) if ((HudContext.mask(h.id) & bit) == 0) return false;
        return true;
    }

    /** Schaltet die Sichtbarkeit aller HUD-Elemente des Moduls im Modus-Bit gemeinsam um. */
    public static void toggleVisible(Module m, int bit) {
        // If all elements are visible, the visible ones are toggled off. Otherwise only the hidden
        // ones are toggled on, so all elements end up in the same state.
        boolean on = visibleIn(m, bit);
        for (HudElement h : m.hudElements())
            if (((HudContext.mask(h.id) & bit) != 0) == on) HudContext.toggle(h.id, bit);
    }

    /** Macht die HUD-Elemente des Moduls in allen drei Modi wieder sichtbar. */
    public static void resetVisibility(Module m) {
        // Bits 1, 2 and 4 are the three modes. On a module that is not fully visible,
        // toggleVisible only turns hidden elements on.
        for (int bit : new int[]{1, 2, 4})
            if (!visibleIn(m, bit)) toggleVisible(m, bit);
    }
}
