/*
 * Runs a training path whose stages and chapters are read once from a JSON resource on the
 * classpath and cached. Per-chapter states (0 open, 1 started, 2 passed), diploma flags and the
 * weekly plan all sit in one cached JSON object backed by ausbildung.json. The synchronized static
 * methods share that object and its unreadable flag. A chapter passes when its check finds enough
 * medals in TrainingHub or TrainingCamp. Passing can award the stage diploma and then a final one.
 * startExercise sends each chapter's exercise key to the trainer that owns it, and weeklyPlan
 * picks the open chapters to suggest for the current week.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.gui.menu.GameSenseScreen;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Der Ausbildungsplan von Bronze bis Diamant: jede Stufe hat Kapitel
 * (Wissen → Übung → Prüfungs-Check).
 *
 * <p>Das Curriculum steht als Daten in {@code /ascend/curriculum.json}, jede
 * Übung springt in die vorhandenen Trainer, und der Prüfungs-Check wertet nur
 * deren Medaillen aus.</p>
 *
 * <p>Fortschritt liegt in {@code ausbildung.json}:
 * chapterId → Status (0 offen, 1 in Arbeit, 2 bestanden), dazu Diplome und
 * der Wochenplan.</p>
 */
public final class Ausbildung extends Module {

    /**
     * Bound to the module's enabled state in init.
     */
    public static final BoolSetting ENABLED = new BoolSetting("enabled", "Im Trainingslager anzeigen", true);

    // --- Diplome + Wochenplan -----------------------------------------------------------

    /** Kapitel pro Woche, die Jarvis vorschlägt (früheste Stufe zuerst). */
    public static final SliderSetting WEEK_CHAPTERS =
            new SliderSetting("weekChapters", "Kapitel je Woche", 1.0, 6.0, 1.0, 3.0);

    public Ausbildung() {
        super("ausbildung", "Ausbildung", "Der Lernpfad von Bronze bis Diamant: je Kapitel Wissen, Übung und Check", Category.TRAINING);
    }

    @Override
    public String icon() {
        return "level";
    }

    @Override
    public void init() {
        bindEnabled(ENABLED::get, ENABLED::set);
        // The label rounds the slider value the same way pickWeeklyChapters does, so the number
        // shown matches how many chapters get picked.
        add(WEEK_CHAPTERS.format(value -> Math.round(value) + " Kapitel")
                .desc("Wie viele Kapitel Jarvis dir pro Woche vorschlägt – früheste offene Stufe zuerst, darin die mit dem größten Rückstand"));
    }

    /**
     * Every user-visible text goes through this, so the language follows Lang.english() at the
     * moment of the call.
     */
    private static String tr(final String de, final String en) {
        return Lang.english() ? en : de;
    }

    // --- Curriculum aus curriculum.json -------------------------------------------------

    public static final class Chapter {
        public final String id;
        /**
         * Each of these pairs always holds two entries from pair(), German first and then English,
         * with "" for anything missing.
         */
        public final String[] title;   // [de, en]
        public final String[] wissen;  // [de, en]
        public final String[] tipp;
        public final String[] checkText; // "was gilt als bestanden"
        public final String uebung;
        /**
         * An empty object when the chapter has no check entry, and then checkPassed is always
         * false and weakness is 0.
         */
        public final JsonObject check; // kind: medal (TrainingHub) | camp (TrainingCamp) | none
        /**
         * Position of the owning stage in stages(). stageOf uses it to find the stage, and the
         * weekly sort orders by it.
         */
        public final int stageIndex;

        Chapter(final String id, final String[] title, final String[] wissen, final String[] tipp, final String[] checkText,
                final String uebung, final JsonObject check, final int stageIndex) {
            this.id = id;
            this.title = title;
            this.wissen = wissen;
            this.tipp = tipp;
            this.checkText = checkText;
            this.uebung = uebung;
            this.check = check;
            this.stageIndex = stageIndex;
        }

        public String title() { return pick(title); }
        public String wissen() { return pick(wissen); }
        public String tipp() { return pick(tipp); }
        public String checkText() { return pick(checkText); }
    }

    public static final class Stage {
        public final String id;       // bronze | silber | gold | diamant
        public final String[] name;
        public final int index;
        /**
         * Filled by load in the order the chapters appear in the resource.
         */
        public final List<Chapter> chapters = new java.util.ArrayList<>();

        Stage(final String id, final String[] name, final int index) {
            this.id = id;
            this.name = name;
            this.index = index;
        }

        public String name() { return pick(name); }
    }

    /**
     * Returns "" for a null or short array instead of throwing, so callers can concatenate the
     * result directly.
     */
    private static String pick(final String[] pair) {
        return pair == null || pair.length < 2 ? "" : tr(pair[0], pair[1]);
    }

    /**
     * Null until the first stages() call. After a failed or missing load it holds an empty list,
     * and no reload is tried.
     */
    private static List<Stage> stages;

    /** Das komplette Curriculum (lazy aus {@code /ascend/curriculum.json}). */
    public static synchronized List<Stage> stages() {
        // Synchronized, so the resource is parsed only once even when several threads ask first.
        if (stages == null) stages = load();
        return stages;
    }

    /**
     * Reads the whole resource as UTF-8, parses it, and builds the stages in file order. A missing
     * id, name array or uebung string throws, and the catch below drops every stage, so the
     * curriculum is loaded either completely or not at all.
     */
    private static List<Stage> load() {
        final List<Stage> out = new java.util.ArrayList<>();
        try {
            final InputStream in = Ausbildung.class.getResourceAsStream("/ascend/curriculum.json");
            if (in == null) {
                BwLog.LOG.warn("Ausbildung: curriculum.json fehlt in der Jar");
                return out;
            }
            final BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            final StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) sb.append(line).append('\n');
            r.close();
            final JsonObject root = new JsonParser().parse(sb.toString()).getAsJsonObject();
            // Counts up once per stage, so each chapter's stageIndex equals its stage's position
            // in the returned list.
            int si = 0;
            for (final JsonElement se : root.getAsJsonArray("stages")) {
                final JsonObject so = se.getAsJsonObject();
                final Stage s = new Stage(so.get("id").getAsString(), pair(so.get("name")), si);
                for (final JsonElement ce : so.getAsJsonArray("chapters")) {
                    final JsonObject co = ce.getAsJsonObject();
                    s.chapters.add(new Chapter(
                            co.get("id").getAsString(),
                            pair(co.get("title")),
                            pair(co.get("wissen")),
                            pair(co.get("tipp")),
                            pair(co.get("checkText")),
                            co.get("uebung").getAsString(),
                            co.has("check") ? co.getAsJsonObject("check") : new JsonObject(),
                            si));
                }
                out.add(s);
                si++;
            }
        } catch (Exception e) {
            BwLog.LOG.warn("Ausbildung: Curriculum nicht lesbar", e);
            // Drops stages that were built before the failure, so no partial curriculum is
            // exposed.
            out.clear();
        }
        return out;
    }

    /**
     * Always returns two strings. Example: ["A","B","C"] gives ["A","B"] and ["A"] gives ["A",""].
     * A non-array value gives ["",""], and a non-string entry stops the copy with the earlier
     * entries kept.
     */
    private static String[] pair(final JsonElement e) {
        if (e == null) return new String[] { "", "" };
        final String[] out = { "", "" };
        try {
            for (int i = 0; i < 2 && i < e.getAsJsonArray().size(); i++) out[i] = e.getAsJsonArray().get(i).getAsString();
        } catch (Exception ignored) {}
        return out;
    }

    /** Alle Kapitel in Lernreihenfolge. */
    public static List<Chapter> chapters() {
        // Builds a new flat list on every call, stage by stage. byId therefore scans every chapter
        // each time and returns null for an unknown id.
        final List<Chapter> out = new java.util.ArrayList<>();
        for (final Stage s : stages()) out.addAll(s.chapters);
        return out;
    }

    public static Chapter byId(final String id) {
        for (final Chapter c : chapters()) if (c.id.equals(id)) return c;
        return null;
    }

    // --- Fortschritt --------------------------------------------------------------------

    private static File file() {
        return ClientConfig.dataFile("ausbildung.json");
    }

    /**
     * Lazily loaded cache of the progress file. Every read and write of progress goes through this
     * one object.
     */
    private static JsonObject states;
    /**
     * Set when the file exists but reading or parsing throws. While set, changes stay in memory
     * only and are never written, so the unreadable file is not overwritten until debugReset
     * clears the flag.
     */
    private static boolean unreadable;

    /**
     * One object holds chapter states, the "diplom_" flags and the weekPlan/weekPlanKey entries,
     * so chapter ids must not clash with those keys. A missing, unreadable or non-object file
     * starts from an empty object, and the next save writes that object back, except over a file
     * that could not be read.
     */
    private static synchronized JsonObject states() {
        if (states == null) {
            states = new JsonObject();
            try {
                final File f = file();
                if (f.isFile()) {
                    final JsonElement e = new JsonParser().parse(JsonFiles.read(f));
                    if (e.isJsonObject()) states = e.getAsJsonObject();
                }
            } catch (Exception e) {
                unreadable = true;
                BwLog.LOG.warn("Ausbildung: Fortschritt nicht lesbar: " + e);
            }
        }
        return states;
    }

    /** 0 = offen, 1 = in Arbeit, 2 = bestanden. */
    public static synchronized int state(final String chapterId) {
        final JsonObject d = states();
        try {
            return d.has(chapterId) ? d.get(chapterId).getAsInt() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Not synchronized itself, and it relies on its synchronized callers. The memory copy is
     * always updated, but the whole object is written atomically only when the file was readable.
     */
    private static void saveState(final String chapterId, final int state) {
        states().addProperty(chapterId, state);
        try {
            if (!unreadable) JsonFiles.writeAtomic(file(), states().toString());
        } catch (Exception e) {
            BwLog.LOG.warn("Ausbildung: Fortschritt nicht gespeichert: " + e);
        }
    }

    /** Öffnet ein Kapitel, ohne einen früheren Stand zurückzuwerfen. */
    public static synchronized void markStarted(final String chapterId) {
        // Only moves a chapter from 0 up to 1, so a passed chapter is never pushed back to
        // started.
        if (state(chapterId) < 1) saveState(chapterId, 1);
    }

    /** Setzt den Stand hart. */
    public static synchronized void setState(final String chapterId, final int state) {
        saveState(chapterId, state);
    }

    // --- Prüfungs-Check auf bestehende Medaillen ----------------------------------------

    public static boolean checkPassed(final Chapter c) {
        final JsonObject ck = c.check;
        if (ck == null || !ck.has("kind")) return false;
        final String kind = ck.get("kind").getAsString();
        if (kind.equals("none")) return state(c.id) >= 1; // Lerneinheit: einmal geöffnet reicht
        // Medaillen-Checks brauchen einen key.
        if (!ck.has("key")) return false;
        final int min = ck.has("min") ? ck.get("min").getAsInt() : 1;
        final String key = ck.get("key").getAsString();
        if (kind.equals("medal")) return TrainingHub.medal(key) >= min;
        if (kind.equals("camp"))  return TrainingCamp.medal(key) >= min;
        return false;
    }

    /**
     * The state is set to 2 before stageComplete runs, so this chapter already counts. The diploma
     * check also skips a stage that already has its diploma, which stops a repeated award and
     * toast.
     */
    private static void pass(final Chapter c) {
        setState(c.id, 2);
        ToastHud.notice(tr("Kapitel bestanden: ", "Chapter passed: ") + c.title(), 0xFF4ADE80);
        final Stage st = stageOf(c);
        if (st != null && stageComplete(st) && !diplomaEarned(st.id)) earnDiploma(st);
    }

    /** Prüft alle offenen Kapitel gegen die vorhandenen Medaillen. */
    public static synchronized void autoCheckAll() {
        for (final Chapter c : chapters()) {
            if (state(c.id) < 2 && checkPassed(c)) pass(c);
        }
    }

    /** Check auf Knopfdruck; meldet, was noch fehlt. */
    public static synchronized void recheck(final Chapter c) {
        // Already passed chapters return silently, with neither a success nor a missing notice.
        if (state(c.id) >= 2) return;
        if (checkPassed(c)) {
            pass(c);
        } else {
            ToastHud.notice(tr("Noch nicht erreicht: ", "Not reached yet: ") + c.checkText(), 0xFF94A3B8);
        }
    }

    // --- Diplome (Stufen-Abschluss) -----------------------------------------------------

    private static Stage stageOf(final Chapter c) {
        final List<Stage> l = stages();
        return c.stageIndex >= 0 && c.stageIndex < l.size() ? l.get(c.stageIndex) : null;
    }

    private static Stage stageById(final String id) {
        for (final Stage s : stages()) if (s.id.equals(id)) return s;
        return null;
    }

    private static boolean stageComplete(final Stage s) {
        for (final Chapter c : s.chapters) if (state(c.id) < 2) return false;
        return true;
    }

    public static synchronized boolean diplomaEarned(final String id) {
        try {
            return states().has("diplom_" + id) && states().get("diplom_" + id).getAsBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The stage flag is stored before the loop below, so this stage already counts when checking
     * whether every diploma is earned. The "komplett" flag is awarded at most once, because it is
     * checked before it is set.
     */
    private static void earnDiploma(final Stage s) {
        states().addProperty("diplom_" + s.id, true);
        try {
            if (!unreadable) JsonFiles.writeAtomic(file(), states().toString());
        } catch (Exception e) {
            BwLog.LOG.warn("Ausbildung: Diplom nicht gespeichert: " + e);
        }
        ToastHud.notice(tr("Diplom: ", "Diploma: ") + s.name() + tr(" bestanden!", " passed!"), diplomaColor(s.id));

        // Abschluss der ganzen Ausbildung, wenn kein Diplom mehr fehlt.
        boolean all = true;
        for (final Stage s2 : stages()) if (!diplomaEarned(s2.id)) { all = false; break; }
        if (all && !diplomaEarned("komplett")) {
            states().addProperty("diplom_komplett", true);
            try {
                if (!unreadable) JsonFiles.writeAtomic(file(), states().toString());
            } catch (Exception e) {
                BwLog.LOG.warn("Ausbildung: Abschluss-Diplom nicht gespeichert: " + e);
            }
            ToastHud.notice(tr("Ausbildung abgeschlossen!", "Training path completed!"), 0xFFFACC15);
        }
    }

    /**
     * Maps the four stage ids to entries of Ranked.COLOR. Any other id, "komplett" included, gets
     * the fixed colour that the completion toast also uses.
     */
    public static int diplomaColor(final String id) {
        switch (id) {
            case "bronze": return Ranked.COLOR[0];
            case "silber": return Ranked.COLOR[1];
            case "gold":   return Ranked.COLOR[2];
            case "diamant":return Ranked.COLOR[4];
            default:       return 0xFFFACC15;
        }
    }

    /** Verdiente Diplome in Stufen-Reihenfolge (+ "komplett"). */
    public static synchronized List<String> diplomaBadges() {
        final List<String> out = new java.util.ArrayList<>();
        for (final Stage s : stages()) if (diplomaEarned(s.id)) out.add(s.id);
        if (diplomaEarned("komplett")) out.add("komplett");
        return out;
    }

    /**
     * An id with no matching stage is shown raw after the prefix.
     */
    public static String diplomaLabel(final String id) {
        if (id.equals("komplett")) return tr("Ausbildung", "Training path");
        final Stage s = stageById(id);
        return tr("Diplom ", "Diploma ") + (s != null ? s.name() : id);
    }

    /** [begonnen, gesamt] je Stufe. */
    public static synchronized int[] stageProgress(final Stage s) {
        int done = 0;
        for (final Chapter c : s.chapters) if (state(c.id) >= 1) done++;
        return new int[] { done, s.chapters.size() };
    }

    // --- Aktuelle Stufe + Übung starten -------------------------------------------------

    /** Die früheste Stufe mit offenen Kapiteln. */
    public static synchronized Stage currentStage() {
        final List<Stage> l = stages();
        if (l.isEmpty()) return null;
        for (final Stage s : l) for (final Chapter c : s.chapters) if (state(c.id) < 2) return s;
        return l.get(l.size() - 1); // alles bestanden → letzte Stufe
    }

    /**
     * Startet die Übung des Kapitels und markiert es als begonnen. Springt ins
     * passende Trainer-Modul; unbekannte Übungs-Keys gehen an die
     * Trainings-Stube.
     */
    public static void startExercise(final Chapter c) {
        // Marked before the jump, so the chapter counts as started even if the chosen trainer does
        // nothing with the key.
        markStarted(c.id);
        final String ref = c.uebung;
        switch (ref) {
            case "clutch":      TrainingCamp.begin(TrainingCamp.Mode.CLUTCH); return;
            case "clutchmix":   TrainingCamp.begin(TrainingCamp.Mode.MIX); return;
            case "rush":        TrainingCamp.startRush(); return;
            case "gamesense":   { // Gamesense-Trainer als nächster Screen
                final Minecraft mc = Minecraft.func_71410_x();
                mc.func_147108_a(new GameSenseScreen(mc.field_71462_r));
                return;
            }
            default: break;
        }
        // Keys are tried in a fixed order: the named cases above, then ClutchTechniques, then
        // SkillDrills, and finally TrainingHub. A key defined in more than one place starts the
        // first match.
        for (final ClutchTechniques.Tech t : ClutchTechniques.Tech.values()) {
            if (t.key.equals(ref)) { ClutchTechniques.start(t); return; }
        }
        for (final SkillDrills.Ex e : SkillDrills.Ex.values()) {
            if (e.key.equals(ref)) { SkillDrills.start(e); return; }
        }
        // Sonst: vermutlich eine Trainings-Stube-Übung.
        TrainingHub.start(ref);
    }

    // --- Listen-Daten --------------------------------------------------------------------

    /** Lesbarer Übungsname für die Kapitelliste. */
    public static String exerciseName(final Chapter c) {
        // Uses the same lookup order as startExercise, plus TrainingDrills titles. An unmatched
        // key is returned unchanged, and "clutchmix" has the same name in both languages.
        final String ref = c.uebung;
        switch (ref) {
            case "clutch":       return tr("Clutch-Training", "Clutch training");
            case "clutchmix":    return "Clutch-Mix";
            case "rush":         return tr("Bett gegen 2er-Rush", "Bed vs 2-player rush");
            case "gamesense":    return tr("Gamesense-Trainer", "Gamesense trainer");
            case "verteidigung": return tr("Bett-Verteidigung", "Bed defence");
            case "ziele":        return tr("Ziel-Trainer", "Target trainer");
            case "kampf":        return tr("Kampf-Training", "Combat drill");
            case "wechsel":      return tr("Schnellwechsel", "Quick switch");
            case "aufwaermen":   return tr("Aufwärmen", "Warm-up");
            default: break;
        }
        for (final ClutchTechniques.Tech t : ClutchTechniques.Tech.values()) {
            if (t.key.equals(ref)) return t.name;
        }
        for (final SkillDrills.Ex e : SkillDrills.Ex.values()) {
            if (e.key.equals(ref)) return e.name;
        }
        for (final TrainingDrills.Drill d : TrainingDrills.Drill.values()) {
            if (d.key.equals(ref)) return d.title;
        }
        return ref; // unbekannt → roher Key
    }

    /** Kurzfassung: erster Satz des Wissens. */
    public static String wissenKurz(final Chapter c) {
        // Example: "Baue schnell. Dann decken." gives "Baue schnell.". Text without ". ", or one
        // that starts with it, is returned whole.
        final String w = c.wissen();
        final int i = w.indexOf(". ");
        return i > 0 ? w.substring(0, i + 1) : w;
    }

    /** Zweite Zeile: Übung plus Check-Text – nur der Check-Text, wenn er den
     *  Übungsnamen schon enthält. */
    public static String rowMeta(final Chapter c) {
        // When exerciseName returns "", contains is true, so only the check text is shown.
        final String name = exerciseName(c);
        final String chk = c.checkText();
        return chk.contains(name) ? chk : name + " · " + chk;
    }

    /** Bestleistung der Kapitel-Übung als Kurztext für die Liste ("6/12", "Gold", "" …). */
    public static String bestText(final Chapter c) {
        try {
            final String ref = c.uebung;
            if (ref.equals("clutch")) {
                final double b = TrainingCamp.best("clutch");
                return b < 0 ? "" : (int) b + "/10";
            }
            if (ref.equals("clutchmix")) {
                final double b = TrainingCamp.best("clutchmix");
                return b < 0 ? "" : (int) b + "/12";
            }
            if (ref.equals("rush")) {
                final int m = TrainingCamp.medal("rush");
                return m >= 3 ? "Gold" : m == 2 ? tr("Silber", "Silver")
                        : m == 1 ? tr("Bronze", "Bronze") : "";
            }
            if (ref.equals("gamesense")) return "";
            if (ref.equals("verteidigung")) return TrainingHub.bestText("defend");
            return TrainingHub.bestText(ref);
        } catch (RuntimeException e) {
            return ""; // kein lesbarer Wert → keine Zahl
        }
    }

    // --- Wochenplan ----------------------------------------------------------------------

    /**
     * Wochenplan für die laufende Woche (persistiert nach
     * {@link JarvisWeekly#weekKey()}). Bestandene Kapitel fallen heraus; ist nichts
     * Offenes mehr im Plan, wird neu gewählt: früheste offene Stufe zuerst, darin
     * höchster Rückstand (Mindest-Medaille minus Ist-Medaille).
     */
    public static synchronized List<Chapter> weeklyPlan() {
        // The stored plan is reused only when its key equals the current week key and at least one
        // of its chapters is still open. Unknown ids and passed chapters are left out of the
        // result.
        final String wk = JarvisWeekly.weekKey();
        final JsonObject d = states();
        if (d.has("weekPlanKey") && d.get("weekPlanKey").getAsString().equals(wk) && d.has("weekPlan")) {
            final List<Chapter> keep = new java.util.ArrayList<>();
            try {
                for (final JsonElement e : d.getAsJsonArray("weekPlan")) {
                    final Chapter c = byId(e.getAsString());
                    if (c != null && state(c.id) < 2) keep.add(c);
                }
            } catch (Exception e) {
                // A malformed plan array leads to a fresh pick instead of a partial list.
                keep.clear();
            }
            if (!keep.isEmpty()) return keep;
        }
        // When every chapter is passed, the pick is empty. The stored plan is then empty as well,
        // so every later call picks and writes again.
        final List<Chapter> picked = pickWeeklyChapters();
        final JsonArray arr = new JsonArray();
        for (final Chapter c : picked) arr.add(new JsonPrimitive(c.id));
        d.add("weekPlan", arr);
        d.addProperty("weekPlanKey", wk);
        try {
            if (!unreadable) JsonFiles.writeAtomic(file(), d.toString());
        } catch (Exception e) {
            BwLog.LOG.warn("Ausbildung: Wochenplan nicht gespeichert: " + e);
        }
        return picked;
    }

    private static List<Chapter> pickWeeklyChapters() {
        final List<Chapter> open = new java.util.ArrayList<>();
        for (final Chapter c : chapters()) if (state(c.id) < 2) open.add(c);
        // Orders by stage first, then by larger weakness. List.sort is stable, so equal weaknesses
        // keep curriculum order. Example with 2 wanted: b3 (weakness 2), b4 (0) and s1 (1) gives
        // b3 and b4, because the earlier stage wins over s1's larger weakness.
        open.sort((a, b) -> a.stageIndex != b.stageIndex
                ? Integer.compare(a.stageIndex, b.stageIndex)
                : Double.compare(weakness(b), weakness(a)));
        final int n = (int) Math.round(WEEK_CHAPTERS.value());
        // The copy lets the caller change the result without touching the sorted list behind the
        // sublist. Asking for more chapters than are open returns them all.
        return new java.util.ArrayList<>(open.subList(0, Math.min(n, open.size())));
    }

    /** Wie weit vom Prüf-Anspruch entfernt (0 = erreicht/keine Leiste). */
    private static double weakness(final Chapter c) {
        // Example: a check with min 3 and a current medal of 1 gives 2, and a medal above the
        // minimum gives 0. For "none" an unopened chapter counts 1. Any other kind that has a key
        // compares against medal 0, so it yields its minimum.
        final JsonObject ck = c.check;
        if (ck == null || !ck.has("kind")) return 0;
        final String kind = ck.get("kind").getAsString();
        if (kind.equals("none")) return state(c.id) < 1 ? 1 : 0;
        if (!ck.has("key")) return 0;
        final int min = ck.has("min") ? ck.get("min").getAsInt() : 1;
        final String key = ck.get("key").getAsString();
        final int cur = kind.equals("medal") ? TrainingHub.medal(key)
                : kind.equals("camp") ? TrainingCamp.medal(key) : 0;
        return Math.max(0, min - cur);
    }

    /** Wochenplan als Aufzählung der Kapiteltitel ("A, B und C") – leer, wenn
     *  nichts Offenes vorliegt. */
    public static String weeklyPlanText() {
        final List<Chapter> l = weeklyPlan();
        if (l.isEmpty()) return "";
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.size(); i++) {
            // Example: A, B and C give "A, B und C", two titles give "A und B", and one gives just
            // "A". In English " and " replaces " und ".
            sb.append(i == 0 ? "" : i == l.size() - 1 ? tr(" und ", " and ") : ", ").append(l.get(i).title());
        }
        return sb.toString();
    }

    // --- Debug-Helfer -------------------------------------------------------------------

    /** b1 als bestanden, b2 und s2 als in Arbeit. */
    public static synchronized void debugFill() {
        // These ids are written whether or not they exist in the curriculum. setState skips
        // pass(), so no toast or diploma follows.
        setState("b1", 2);
        setState("b2", 1);
        setState("s2", 1);
    }

    public static synchronized void debugReset() {
        // Clears the cache and the unreadable flag, so the next states() call starts from an empty
        // object with the file gone. The curriculum cache is left as it is.
        final File f = file();
        if (f.isFile()) f.delete();
        states = null;
        unreadable = false;
    }

    /** Erste Stufe vollständig bestehen und ihr Diplom verleihen. */
    public static synchronized void debugDiplomaFill() {
        // Calls earnDiploma directly without checking diplomaEarned, so repeating this shows the
        // diploma toast again. It can also award "komplett" once every other stage already has its
        // diploma.
        final List<Stage> l = stages();
        if (l.isEmpty()) return;
        final Stage bronze = l.get(0);
        for (final Chapter c : bronze.chapters) setState(c.id, 2);
        earnDiploma(bronze);
    }
}
