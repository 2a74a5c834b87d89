/*
 * Holds a fixed, ordered list of eight BedWars lessons and records which ones the player has read
 * and which practice tasks they have finished. Lesson text is chosen in German or English each
 * time it is asked for, through Lang.english(). On the first query or completion, load() reads
 * both records from their JSON files into maps of id to completion time in milliseconds. After
 * each change the whole map is written back through JsonFiles.writeAtomic. complete() and
 * practiceComplete() are the only writers, and both post a chat line and a toast.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalColors;
import de.dranetor.client.gui.ToastHud;

import java.util.ArrayList;
import java.util.List;

/** Die Akademie: kurze Lektionen darüber, wie man BedWars spielt, jede mit
 * einer Übung. Gelesene Lektionen liegen in akademie.json, geübte in
 * akademie-practice.json. */
public final class Akademie {

    /** Eine Lektion; Titel und Text werden je nach Sprache gewählt. */
    public static final class Lesson {
        /**
         * id is the key used by byId, by both record files and by AcademyPractice; icon is stored
         * as given.
         */
        public final String id, icon;
        private final String titleDe, titleEn, textDe, textEn, uebungDe, uebungEn;

        /**
         * Package-private, so lessons are built inside this package; here only l() creates them.
         */
        Lesson(String id, String icon, String titleDe, String titleEn, String textDe, String textEn, String uebungDe, String uebungEn) {
            this.id = id; this.icon = icon;
            this.titleDe = titleDe; this.titleEn = titleEn;
            this.textDe = textDe; this.textEn = textEn;
            this.uebungDe = uebungDe; this.uebungEn = uebungEn;
        }

        /**
         * Chosen again on every call, so switching the language changes the text without
         * rebuilding the list.
         */
        public String title() { return Lang.english() ? titleEn : titleDe; }
        public String text()  { return Lang.english() ? textEn : textDe; }
        /**
         * The goal text is looked up through AcademyPractice.goal using this lesson's id.
         */
        public String uebung() { return AcademyPractice.goal(id); }
    }

    /**
     * Filled once by the static block, in display order. Its size is the total used by allDone()
     * and by the "(n/total)" count in complete().
     */
    private static final List<Lesson> LESSONS = new ArrayList<Lesson>();
    static {
        // Each l(...) call appends one lesson, so the order of these calls is the order of
        // lessons().
        l("bett", "bed", "Bett sichern", "Secure your bed",
                "Dein Bett ist das Wichtigste auf der Insel: ist es weg, bist du nach dem nächsten Tod raus. Baue früh eine zweite Schicht um dein Bett – Wolle reicht am Anfang, ab der zweiten Minute lieber Holz, und sobald du Diamanten hast Endstein. Endstein lässt sich nicht mit Feuerbällen wegsprengen, das macht es so stark.",
                "Your bed is the most important thing on your island: lose it and you're out after your next death. Build a second layer around it early – wool is fine at first, switch to wood from minute two, and once you have diamonds use end stone. End stone can't be blown up by fireballs, which makes it so strong.",
                "Geh zur Übungsinsel und baue um dein Bett eine komplette zweite Schicht aus Wolle und Holz.", "Go to the practice island and build a full second layer of wool and wood around your bed.");
        l("bruecke", "bridge", "Brücken bauen", "Bridge building",
                "Mit Blöcken in der Hand, nach vorne schauen, nach hinten gehen und klicken, sobald der Block vor dir landen würde – so entsteht eine gerade Brücke, ohne dass du fällst. Schau zwischendurch kurz nach links und rechts: viele Rushes kommen von der Seite, während du brückst.",
                "With blocks in hand, look forward, walk backward and click right as the block would land in front of you – that's how a straight bridge happens without falling. Glance left and right while you do it: many rushes come from the side while you're bridging.",
                "Lauf im Bridge-Parcours eine gerade Strecke über das Void, ohne hineinzufallen.", "Run a straight stretch in the bridge course over the void without falling in.");
        l("shop", "shop", "Ressourcen und Shop", "Resources and shop",
                "Eisen, Gold, Diamanten und Smaragde sammelst du automatisch an deinem Generator und in der Mitte der Karte. Beim Shop-Dorfbewohner kaufst du Blöcke, Werkzeuge und Rüstung dafür. Kauf dir früh Schwert-Upgrade und etwas Rüstung – das gewinnt mehr Kämpfe als jeder Trick.",
                "You collect iron, gold, diamonds and emeralds automatically at your generator and in the map's middle. The shop villager sells blocks, tools and armor for them. Buy a sword upgrade and some armor early – it wins more fights than any trick.",
                "Öffne im Training den Shop und kauf dir ein Schwert-Upgrade und ein Rüstungsteil.", "Open the shop in training and buy a sword upgrade and one piece of armor.");
        l("upgrade", "upgrade", "Team-Upgrades", "Team upgrades",
                "Beim Team-Dorfbewohner kauft ihr Upgrades, die dem ganzen Team helfen: schnellere Generatoren, stärkere Rüstung, Fallen und mehr. Hol Diamanten in den ersten fünf Minuten, damit euer Team früh das erste Upgrade kaufen kann – das macht ab da jede Runde stärker.",
                "The team villager sells upgrades that help your whole team: faster generators, stronger armor, traps and more. Grab diamonds in the first five minutes so your team can buy the first upgrade early – that makes every round from then on stronger.",
                "Sammle im Training Diamanten und kauf beim Team-Dorfbewohner ein Upgrade.", "Collect diamonds in training and buy one upgrade from the team villager.");
        l("rush", "versus", "Rush oder Verteidigen?", "Rush or defend?",
                "Rushen heißt: früh zu einem Gegner-Bett laufen und es zerstören, bevor es gut verteidigt ist. Verteidigen heißt: am eigenen Bett bleiben und Angriffe abwehren. Beides hat seinen Platz – schau dir zu Beginn die Karte an und entscheide mit deinem Team, wer rusht und wer zu Hause bleibt.",
                "Rushing means running to an enemy bed early and destroying it before it's well defended. Defending means staying at your own bed and fending off attacks. Both have their place – look at the map at the start and decide with your team who rushes and who stays home.",
                "Übe im Simulator einen schnellen Rush auf das nächste Gegner-Bett.", "Practice a fast rush on the nearest enemy bed in the simulator.");
        l("kampf", "fist", "Kämpfen mit Abstand", "Fighting at range",
                "Jeder Treffer stößt den Gegner mit Rückstoß (Knockback) zurück. Triff zuerst, dann hat dein Gegner weniger Zeit zum Zurückschlagen. Halte etwas Abstand, statt direkt draufzuhalten – so triffst du öfter zuerst und stehst seltener selbst im Rückstoß des Gegners.",
                "Every hit pushes the enemy back with knockback. Land the first hit and your enemy has less time to strike back. Keep a little distance instead of standing right on top of them – that way you land the first hit more often and get caught in their knockback less.",
                "Kämpfe im Kampf-Training gegen einen Bot und versuch, immer zuerst zu treffen.", "Fight a bot in combat training and try to always land the first hit.");
        l("void", "void", "Void-Rettung", "Void rescue",
                "Fällst du Richtung Void, rettet dich ein schneller Block unter deinen Füßen oder eine Enderperle, die du vor dir hinwirfst. Eine Enderperle im Inventar rettet dich öfter, als du denkst – trag am besten immer eine mit dir.",
                "Falling toward the void, a quick block under your feet or an ender pearl thrown ahead of you can save you. An ender pearl in your inventory saves you more often than you think – always carry one if you can.",
                "Übe im Clutch-Training, dich mit einem Block unter dir vor dem Void zu retten.", "Practice saving yourself from the void with a block below you in clutch training.");
        l("endgame", "crown", "Endgame", "Endgame",
                "Sind nur noch wenige Teams übrig, kommt der Enderdrache und am Ende Sudden Death: alle restlichen Betten werden zerstört, nur noch Kills zählen. Spar dir dafür etwas Rüstung und Werkzeug auf und bleib in der Nähe deines Teams – allein gegen den Rest ist schwer.",
                "Once only a few teams remain, the ender dragon arrives and finally sudden death: all remaining beds are destroyed, only kills count from then on. Save some armor and tools for that moment and stay near your team – going it alone against the rest is hard.",
                "Spiel eine Runde im Simulator bis zum Ende und erlebe Sudden Death einmal mit.", "Play a round in the simulator to the end and experience sudden death once.");
    }

    /**
     * Wraps the constructor so the static block can append one lesson per call.
     */
    private static void l(String id, String icon, String titleDe, String titleEn, String textDe, String textEn, String uebungDe, String uebungEn) {
        LESSONS.add(new Lesson(id, icon, titleDe, titleEn, textDe, textEn, uebungDe, uebungEn));
    }

    private Akademie() {}

    /**
     * Returns the internal list itself, not a copy, so a caller that changes it changes the list.
     */
    public static List<Lesson> lessons() { return LESSONS; }

    /**
     * Linear search that returns the first lesson whose id matches. For example, byId("bett")
     * gives the first lesson, while an unknown id or null gives null, because equals(null) is
     * false.
     */
    public static Lesson byId(String id) {
        for (Lesson l : LESSONS) if (l.id.equals(id)) return l;
        return null;
    }

    /**
     * Read lessons, mapping each id to the time it was first completed. The LinkedHashMap keeps
     * completion order, which is also the order save() writes.
     */
    private static final java.util.Map<String, Long> DONE = new java.util.LinkedHashMap<String, Long>();
    /**
     * Makes load() read the files at most once per run, even after a failure.
     */
    private static boolean loaded;
    /** Set when a file exists but cannot be read; that file is then never written over. */
    private static boolean doneFailed, practiceFailed;

    private static java.io.File file() { return ClientConfig.dataFile("akademie.json"); }

    /**
     * Every query and both completion methods call this first, so callers never need to load by
     * hand.
     */
    private static synchronized void load() {
        if (loaded) return;
        // Set before reading, so a broken file is logged once and not read again. The maps then
        // keep whatever was read before the error, and that file is not written over.
        loaded = true;
        try {
            // A missing file is not an error: the map stays empty, doneFailed stays false, and the
            // first save() creates the file.
            if (file().isFile())
                for (java.util.Map.Entry<String, com.google.gson.JsonElement> en
                        : new com.google.gson.JsonParser().parse(JsonFiles.read(file())).getAsJsonObject().entrySet())
                    DONE.put(en.getKey(), en.getValue().getAsLong());
        } catch (Exception ex) { doneFailed = true; BwLog.LOG.warn("Akademie nicht lesbar: " + ex); }

        // Read in its own try block, so a broken practice file does not stop the read list from
        // loading, and the other way round.
        try {
            java.io.File practice = ClientConfig.dataFile("akademie-practice.json");
            // Ids that no lesson has are dropped here; the read list, by contrast, keeps every id
            // found in its file.
            if (practice.isFile())
                for (java.util.Map.Entry<String, com.google.gson.JsonElement> en
                        : new com.google.gson.JsonParser().parse(JsonFiles.read(practice)).getAsJsonObject().entrySet())
                    if (byId(en.getKey()) != null) PRACTICED.put(en.getKey(), en.getValue().getAsLong());
        } catch (Exception ex) { practiceFailed = true; BwLog.LOG.warn("Akademie-Praxis nicht lesbar: " + ex); }
    }

    // ---- GEÜBTE LEKTIONEN -----------------------------------------------
    private static final java.util.Map<String, Long> PRACTICED =
            new java.util.LinkedHashMap<String, Long>();

    /**
     * Writes the whole DONE map each time, not just the new entry. Write errors are only logged,
     * so memory can run ahead of the file until the next successful save.
     */
    private static synchronized void save() {
        // If the file existed but could not be read, it is never overwritten and its contents stay
        // as they are.
        if (doneFailed) return;
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        for (java.util.Map.Entry<String, Long> en : DONE.entrySet()) o.addProperty(en.getKey(), en.getValue());
        try { JsonFiles.writeAtomic(file(), o.toString()); }
        catch (Exception ex) { BwLog.LOG.warn("Akademie nicht gespeichert", ex); }
    }

    /**
     * Because each of these calls load() first, the first call of any of them reads both files.
     */
    public static boolean isDone(String id) { load(); return DONE.containsKey(id); }
    public static int doneCount() { load(); return DONE.size(); }
    /**
     * Compares counts, not ids: it is true once the number of stored ids reaches the number of
     * lessons, for example 8 stored with 8 lessons.
     */
    public static boolean allDone() { load(); return DONE.size() >= LESSONS.size(); }

    public static boolean practiced(String id) { load(); return PRACTICED.containsKey(id); }
    public static int practiceCount() { load(); return PRACTICED.size(); }

    /** Startet die Übung zur Lektion. */
    public static void startPractice(String id) { AcademyPractice.start(id); }

    /** Praxis geschafft: markieren, speichern und melden. */
    static void practiceComplete(String id) {
        // Checked before any state changes, so an unknown id leaves both the map and the file
        // untouched and reaches the caller as an IllegalArgumentException.
        if (byId(id) == null) throw new IllegalArgumentException(id);
        load();
        // Unlike complete(), a repeat is not skipped: the stored time is replaced, the file is
        // rewritten and the messages are shown again.
        PRACTICED.put(id, System.currentTimeMillis());
        com.google.gson.JsonObject out = new com.google.gson.JsonObject();
        for (java.util.Map.Entry<String, Long> en : PRACTICED.entrySet())
            out.addProperty(en.getKey(), en.getValue());
        // Writes the full map, and only when the practice file was readable at load time, the same
        // rule save() keeps for the read list.
        if (!practiceFailed) try { JsonFiles.writeAtomic(ClientConfig.dataFile("akademie-practice.json"), out.toString()); }
        catch (Exception ex) { BwLog.LOG.warn("Akademie-Praxis nicht gespeichert", ex); }
        OriginalExtras.chat("§g" + tr("Praxis geschafft: ", "Practice completed: ") + byId(id).title());
        ToastHud.notice(tr("Praxis: ", "Practice: ") + byId(id).title(), SignalColors.of(true));
    }

    /**
     * Picks the German or English string at call time, following Lang.english().
     */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /** Lektion gelesen: merken, feiern, Titel prüfen. */
    public static void complete(String id) {
        load();
        // A second call for the same id saves nothing and posts no message, so looping complete()
        // over all lessons only announces the new ones.
        if (DONE.containsKey(id)) return;
        // The entry is in DONE before save() and before the count in the message, so the message
        // already includes this lesson.
        DONE.put(id, System.currentTimeMillis());
        save();
        Lesson lesson = byId(id);
        // An id with no lesson is still stored and counted, and is shown by its raw id; for
        // example, with 3 stored ids the chat shows "(3/8)".
        String name = lesson != null ? lesson.title() : id;
        OriginalExtras.chat("§8» §g[" + tr("Akademie", "Academy") + "] §r" + tr("Lektion abgeschlossen: ", "Lesson completed: ") + "§e" + name + " §8(" + DONE.size()
                + "/" + LESSONS.size() + ")");
        ToastHud.notice(tr("Akademie: ", "Academy: ") + name, -11870592);
        // Called after DONE already holds the new entry.
        Career.checkBadges();
        // True on the completion that brings the count up to the lesson total, and on every new id
        // stored after that, so the title messages can appear more than once.
        if (allDone()) {
            OriginalExtras.chat("§8» §6§l✦ " + tr("Titel freigeschaltet: Absolvent", "Title unlocked: Graduate"));
            ToastHud.notice(tr("Titel: Absolvent", "Title: Graduate"), -340971);
        }
    }
}
