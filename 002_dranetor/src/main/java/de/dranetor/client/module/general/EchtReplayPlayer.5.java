package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.Cinema;
import de.dranetor.client.gui.ToastHud;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;

public final class EchtReplayPlayer {

    private static EchtReplayPlayer cur;

    private final EchtReplay.Info info;
    private String selfName = "";
    /** Eigene Figur in der Wiedergabe. */
    private EntityOtherPlayerMP fake;
    long t;
    int speed = 2;
    private Entity follow;
    boolean bars = true;
    boolean director;
    private VideoRender video;
    private int renderMode;
    private int warm;
    private boolean holding;
    private long renderEnd;
    private boolean renderWasCinema;
    private long pendingSeek = -1L;
    boolean reel;
    private String titleText;
    private String titleSub;

    // ---- Montage-Modus ----

    private static List<EchtReplay.Info> montageList;
    private static int montageIdx;
    /** Bleibt beim Szenenwechsel erhalten, damit alle Szenen in ein Video laufen. */
    private static VideoRender montageVideo;
    private static boolean clipMode;
    private static List<Object[]> clipItems;
    private List<Object[]> customMarks;
    private static boolean coachMode;
    private static List<Object[]> coachItems;
    private final List<String[]> cardQueue = new ArrayList<>();

    // ---- Monats-Rückblick (JARVIS) ----

    private static boolean monthMode;
    private static List<Object[]> monthItems;
    private static List<String[]> monthCards;
    private static String monthTitle;
    private static String monthSub;
    private static String monthVoice;
    private String panelTitle;
    private String panelText;
    private boolean voicePending;
    private boolean montageBegin;

    /** Zustand des Web-Renders. */
    private static long webRound = -1;
    private static long webOffset;
    private static boolean webThenFull;
    private static boolean webFull;
    private static boolean webSavedFilter;
    private static boolean webSavedHitbox;
    private static int webSavedMusic = -1;

    private int reelLimit;
    private double montageTitleAt;
    private int cardFrames;
    private int cardTotal;
    private boolean cardOutro;
    private String cardTitle;
    private String cardSub;

    /**
     * Director mode is left first. Every other player matching the own figure or name is followed
     * in turn, so the last match wins.
     */
    private void followSelf(Minecraft mc) {
        if (director) toggleDirector();
        for (EntityPlayer pl : mc.field_71441_e.field_73010_i) {
            if (pl == mc.field_71439_g) continue;
            if (pl == fake || pl.func_70005_c_().equalsIgnoreCase(selfName)) {
                follow = pl;
                mc.func_175607_a(pl);
            }
        }
    }

    private void webGo(Minecraft mc) {
        // The hitbox setting is saved before hiding hitboxes. restoreWebLook always puts it back,
        // in both highlight and full mode.
        webSavedHitbox = mc.func_175598_ae().func_178634_b();
        mc.func_175598_ae().func_178629_b(false);
        boolean ok;
        if (!webFull) {
            customMarks = null;
            reelLimit = 0;
            ok = startRender(2, 0, 60);
            if (ok) {
                followSelf(mc);
                video.title(tr("Highlights", "Highlights"));
            }
        } else {
            // "full" heisst: die ganze Runde ohne Musik, Filter und Zeitachse.
            webSavedMusic = VideoRender.music;
            VideoRender.music = 0;
            webSavedFilter = Cinema.filter;
            Cinema.filter = false;
            bars = false;
            // Seeks only forward. An offset at or before the current time leaves playback where it
            // is.
            if (webOffset > t) seek(webOffset);
            followSelf(mc);
            ok = startRender(3, 0, 60);
            if (ok) video.title(tr("Ganze Runde", "Full game"));
        }
        if (!ok) {
            webEnd();
            return;
        }
        renderWasCinema = false;
        // The target is "<round>|full" or "<round>|hl" for the render that just started.
        VideoRender.webTarget = webRound + "|" + (webFull ? "full" : "hl");
    }

    /** Headless-Web-Render beendet: erst die ganze Runde nachreichen, dann endgueltig. */
    private void webNext() {
        restoreWebLook();
        // After the highlight pass, the same round is rendered once more in full mode. webThenFull
        // is cleared first, so the chain stops after that second pass.
        if (webThenFull && !webFull) {
            webFull = true;
            webThenFull = false;
            ToastHud.notice(tr("Highlights fertig – jetzt die ganze Runde",
                    "Highlights done – now the full game"), 0xFF22B8E6);
            webStart(info);
            return;
        }
        webEnd();
    }

    private static void restoreWebLook() {
        Minecraft.func_71410_x().func_175598_ae().func_178629_b(webSavedHitbox);
        if (webSavedMusic >= 0) {
            VideoRender.music = webSavedMusic;
            Cinema.filter = webSavedFilter;
            webSavedMusic = -1;
        }
    }

    private static void webEnd() {
        restoreWebLook();
        // -1 means no web render is in progress.
        webRound = -1;
        webThenFull = false;
        webFull = false;
        Minecraft mc = Minecraft.func_71410_x();
        // The player is stopped before the main menu is opened.
        if (cur != null) cur.stop(false);
        mc.func_147108_a(new GuiMainMenu());
        ToastHud.notice(tr("Web-Video gerendert – wird hochgeladen, der Link kommt in den Chat",
                "Web video rendered – uploading, the link will show in chat"), 0xFF22C55E);
    }

    public static boolean startMontage(int rounds) {
        if (VideoRender.ffmpeg() != null && !VideoRender.active()) {
            List<EchtReplay.Info> pick = new ArrayList<>();
            for (EchtReplay.Info i : EchtReplay.list()) {
                boolean good = !MontageEdit.select(i.marks, i.duration, 3, Lang.english()).isEmpty();
                if (!good) {
                    // Zweiter Versuch mit den Markierungen aus der eigenen Sicht
                    try {
                        good = !MontageEdit.select(ReplayPovTrack.read(i.file).montageMarks(i.marks, Lang.english()),
                                i.duration, 3, Lang.english()).isEmpty();
                    } catch (IOException | RuntimeException e) {
                        BwLog.LOG.debug("Could not scan clutch candidates", e);
                    }
                }
                if (good) {
                    pick.add(i);
                }
                // The check comes after adding, so even rounds <= 0 still yields one pick when any
                // round qualifies.
                if (pick.size() >= rounds) {
                    break;
                }
            }
            if (pick.isEmpty()) {
                return false;
            }
            // Scenes play in the reverse of the order EchtReplay.list() returned them.
            Collections.reverse(pick);
            montageList = pick;
            montageIdx = 0;
            montageVideo = null;
            start(pick.get(0), 0L, 0, null);
            if (cur != null) {
                // pendingSeek -1 means no seek. 0 requests a seek to the start before the scene is
                // recorded.
                cur.pendingSeek = 0L;
                cur.montageBegin = true;
            }
            BwLog.LOG.info("Montage: " + pick.size() + " Runden");
            return true;
        }
        return false;
    }

    public static boolean startClips(List<Object[]> items) {
        // Every item must hold an EchtReplay.Info at index 0. An empty list returns false without
        // touching any state.
        if (!items.isEmpty() && VideoRender.ffmpeg() != null && !VideoRender.active()) {
            // The list is copied, so later changes to the caller's list do not affect the running
            // clip sequence.
            clipItems = new ArrayList<>(items);
            List<EchtReplay.Info> infos = new ArrayList<>();
            for (Object[] it : items) {
                infos.add((EchtReplay.Info) it[0]);
            }
            montageList = infos;
            montageIdx = 0;
            montageVideo = null;
            clipMode = true;
            start(infos.get(0), 0L, 0, null);
            if (cur != null) {
                cur.pendingSeek = 0L;
                cur.montageBegin = true;
            }
            BwLog.LOG.info("Auto-Video: " + items.size() + " Clip(s)");
            return true;
        }
        return false;
    }

    public static String startCoach() {
        if (VideoRender.ffmpeg() != null && !VideoRender.active()) {
            // Zeitfenster: 14 Tage
            long since = System.currentTimeMillis() - 1209600000L;
            Map<String, List<Object[]>> byCat = new LinkedHashMap<>();
            for (EchtReplay.Info i : EchtReplay.list()) {
                // A replay older than the 14-day window is skipped only once at least one category
                // has been collected, so when the window holds no "D" marks, older replays still
                // fill the list.
                if (i.start < since && !byCat.isEmpty()) {
                    continue;
                }
                for (Object[] m : i.marks) {
                    if (!"D".equals(m[1])) {
                        continue;
                    }
                    String text = String.valueOf(m[2]);
                    String cat = CoachWissen.category(text, text.toLowerCase(Locale.ROOT).contains("final"), -1.0F, 0,
                            false);
                    byCat.computeIfAbsent(cat, key -> new ArrayList<>()).add(new Object[]{i, m[0]});
                }
            }
            if (byCat.isEmpty()) {
                return "keine";
            }
            // Haeufigste Fehlerkategorien zuerst
            List<Map.Entry<String, List<Object[]>>> top = new ArrayList<>(byCat.entrySet());
            // Sorted by count, descending. The sort is stable, so equal counts keep the order in
            // which the categories were first seen.
            top.sort((a, b) -> b.getValue().size() - a.getValue().size());
            List<Object[]> items = new ArrayList<>();
            for (int k = 0; k < Math.min(3, top.size()); k++) {
                Object[] ex = top.get(k).getValue().get(0);
                // Layout is {info, mark time, category, count}. coachItem reads indexes 1 to 3.
                // Each entry uses the first example found for its category.
                items.add(new Object[]{ex[0], ex[1], top.get(k).getKey(), Integer.valueOf(top.get(k).getValue().size())});
            }
            coachItems = items;
            coachMode = true;
            List<EchtReplay.Info> infos = new ArrayList<>();
            for (Object[] it : items) {
                infos.add((EchtReplay.Info) it[0]);
            }
            montageList = infos;
            montageIdx = 0;
            montageVideo = null;
            start(infos.get(0), 0L, 0, null);
            if (cur != null) {
                cur.pendingSeek = 0L;
                cur.montageBegin = true;
            }
            BwLog.LOG.info("Coach-Video: " + items.size() + " Fehler");
            return "ok";
        }
        return "ffmpeg";
    }

    public static String startMonthly() {
        if (VideoRender.ffmpeg() != null && !VideoRender.active()) {
            long now = System.currentTimeMillis();
            // Aktueller Monat: letzte 30 Tage, Vormonat: die 30 Tage davor
            long from = now - 2592000000L;
            long prevFrom = now - 5184000000L;
            // This local list shadows the static field cur, which is why the field is named with
            // the class further down.
            List<RoundArchive.Entry> cur = new ArrayList<>();
            List<RoundArchive.Entry> prev = new ArrayList<>();
            for (RoundArchive.Entry e : RoundArchive.list()) {
                if (e.sim) {
                    continue;
                }
                // e.id is compared as a millisecond time. Entries older than 60 days go into
                // neither list.
                if (e.id >= from) {
                    cur.add(e);
                    continue;
                }
                if (e.id >= prevFrom) {
                    prev.add(e);
                }
            }
            List<Object[]> cand = new ArrayList<>();
            for (EchtReplay.Info i : EchtReplay.list()) {
                if (i.start < from) {
                    continue;
                }
                for (Object[] m : i.marks) {
                    int rank = markRank((String) m[1]);
                    if (rank > 0) {
                        cand.add(new Object[]{Integer.valueOf(rank), i, m[0],
                                m[2] + (i.map.isEmpty() ? "" : " · " + i.map)});
                    }
                }
            }
            if (cand.isEmpty()) {
                return "keine";
            }
            // Highest rank first. Ties keep their scan order.
            cand.sort((a, b) -> ((Integer) b[0]).intValue() - ((Integer) a[0]).intValue());
            // Hoechstens drei Momente, jeder aus einer anderen Runde
            List<Object[]> items = new ArrayList<>();
            Set<EchtReplay.Info> used = new HashSet<>();
            for (Object[] c : cand) {
                // Short-circuit means a round is marked used only while fewer than three items are
                // taken. Because cand is sorted by rank, this keeps the highest-ranked moment of
                // each round, at most three rounds.
                if (items.size() < 3 && used.add((EchtReplay.Info) c[1])) {
                    items.add(new Object[]{c[1], c[2], c[3]});
                }
            }
            List<String[]> cards = new ArrayList<>();
            String month = new SimpleDateFormat("MMMM yyyy", Lang.english() ? Locale.ENGLISH : Locale.GERMANY)
                    .format(new Date(now));
            cards.add(new String[]{tr("Dein Monat", "Your month"),
                    month + " · " + cur.size() + tr(" Runden", " games")});
            double[] c1 = monthStats(cur);
            double[] p1 = monthStats(prev);
            String[] names = {tr("Siegquote", "Win rate"), tr("Finals pro Runde", "Finals per game"),
                    tr("Tode pro Runde", "Deaths per game"), tr("Betten pro Runde", "Beds per game")};
            // For deaths a lower value is better, so its gain is negated.
            boolean[] higher = {true, true, false, true};
            int bestIdx = -1;
            int worstIdx = -1;
            double bestGain = 0.0;
            double worstGain = 0.0;
            // With no games this month, no stat cards are added and bestIdx stays -1.
            for (int k = 0; k < 4 && !cur.isEmpty(); k++) {
                // The win rate is stored as a fraction and shown as a whole percent, so 0.625
                // becomes "63 %".
                String now1 = k == 0 ? Math.round(c1[0] * 100.0) + " %" : CoachWeek.num(c1[k]);
                String before = prev.isEmpty() ? ""
                        : (k == 0 ? Math.round(p1[0] * 100.0) + " %" : CoachWeek.num(p1[k])) + "  →  ";
                cards.add(new String[]{names[k], before + now1});
                if (!prev.isEmpty()) {
                    // Relative Veraenderung, so gerichtet, dass positiv immer besser heisst
                    double gain = (c1[k] - p1[k]) / Math.max(0.05, Math.abs(p1[k])) * (higher[k] ? 1 : -1);
                    if (bestIdx < 0 || gain > bestGain) {
                        bestIdx = k;
                        bestGain = gain;
                    }
                    if (worstIdx < 0 || gain < worstGain) {
                        worstIdx = k;
                        worstGain = gain;
                    }
                }
            }
            double vNow = CoachWeek.avg(CoachWeek.Focus.VOID, CoachWeek.rounds(from, now));
            double vBefore = CoachWeek.avg(CoachWeek.Focus.VOID, CoachWeek.rounds(prevFrom, from));
            // A negative average is treated as no data. The card is skipped, or shown without the
            // earlier value.
            if (vNow >= 0.0) {
                cards.add(new String[]{tr("Void-Tode pro Runde", "Void deaths per game"),
                        (vBefore >= 0.0 ? CoachWeek.num(vBefore) + "  →  " : "") + CoachWeek.num(vNow)});
            }
            String comment;
            // Only a change of more than 5 % counts as better or worse.
            if (bestIdx >= 0 && bestGain > 0.05) {
                comment = tr("Stark: " + names[bestIdx] + " ist besser geworden.",
                        "Strong: your " + names[bestIdx].toLowerCase(Locale.ROOT) + " improved.") + (worstIdx >= 0
                        && worstIdx != bestIdx && worstGain < -0.05
                        ? tr(" Als Nächstes: " + names[worstIdx] + ".",
                        " Next up: " + names[worstIdx].toLowerCase(Locale.ROOT) + ".") : "");
            } else if (!prev.isEmpty()) {
                comment = tr("Ein ruhiger Monat – bleib dran, der Wochenfokus zeigt dir, was du üben kannst.",
                        "A steady month – keep going, the weekly focus shows you what to practise.");
            } else {
                comment = tr("Dein erster Monat mit Ascend – nächsten Monat zeige ich dir, wie du dich verbessert hast.",
                        "Your first month with Ascend – next month I'll show you how you improved.");
            }
            monthMode = true;
            monthItems = items;
            monthCards = cards;
            monthTitle = "JARVIS";
            monthSub = comment;
            monthVoice = comment;
            List<EchtReplay.Info> infos = new ArrayList<>();
            for (Object[] it : items) {
                infos.add((EchtReplay.Info) it[0]);
            }
            montageList = infos;
            montageIdx = 0;
            montageVideo = null;
            start(infos.get(0), 0L, 0, null);
            if (EchtReplayPlayer.cur != null) {
                EchtReplayPlayer p = EchtReplayPlayer.cur;
                p.pendingSeek = 0L;
                p.montageBegin = true;
            }
            BwLog.LOG.info("Monats-Rückblick: " + cards.size() + " Karten, " + items.size() + " Momente");
            return "ok";
        }
        return "ffmpeg";
    }

    /** Durchschnitte je Runde: Siegquote, Finals, Tode, Betten. */
    private static double[] monthStats(List<RoundArchive.Entry> es) {
        double[] r = new double[4];
        if (es.isEmpty()) {
            return r;
        }
        for (RoundArchive.Entry e : es) {
            r[0] += e.won ? 1.0 : 0.0;
            r[1] += (double) e.finals;
            r[2] += (double) e.deaths;
            r[3] += (double) e.beds;
        }
        for (int k = 0; k < 4; k++) {
            r[k] /= (double) es.size();
        }
        return r;
    }

    /**
     * Needs coachItems set and montageIdx within range. The intro card is queued only for the
     * first scene.
     */
    private void coachItem(boolean first) {
        Object[] it = coachItems.get(montageIdx);
        String cat = (String) it[2];
        int count = (Integer) it[3];
        customMarks = new ArrayList<>();
        customMarks.add(new Object[]{it[1], "D", CoachWissen.categoryName(cat)});
        reelLimit = 0;
        cardQueue.clear();
        if (first) {
            cardQueue.add(new String[]{"JARVIS",
                    tr("Coaching · deine häufigsten Fehler", "Coaching · your most common mistakes")});
        }
        cardQueue.add(new String[]{tr("Fehler ", "Mistake ") + (montageIdx + 1) + ": " + CoachWissen.categoryName(cat),
                count + "× " + tr("in deinen letzten Runden", "in your recent games")});
        panelTitle = tr("Fehler ", "Mistake ") + (montageIdx + 1) + ": " + CoachWissen.categoryName(cat);
        panelText = CoachWissen.tipFor(cat);
        nextCard();
    }

    /**
     * Shows the next queued card for 150 frames. With an empty queue the current card stays as it
     * is.
     */
    private void nextCard() {
        if (cardQueue.isEmpty()) {
            return;
        }
        String[] c = cardQueue.remove(0);
        cardTitle = c[0];
        cardSub = c[1];
        cardOutro = false;
        cardFrames = 150;
        cardTotal = 150;
    }

    public static boolean montageRunning() {
        return montageList != null;
    }

    /** Startet die Aufnahme der aktuellen Szene bzw. setzt das laufende Video fort. */
    private void montageGo() {
        if (monthMode) {
            Object[] it = monthItems.get(montageIdx);
            customMarks = new ArrayList<>();
            customMarks.add(new Object[] {it[1], "F", it[2]});
            reelLimit = 0;
            boolean first = montageVideo == null;
            if (first) {
                // When rendering cannot start, montageList is cleared so montageRunning reports
                // false.
                if (!startRender(2, 0, 60)) { monthMode = false; montageList = null; return; }
                montageVideo = video;
                video.title(tr("Monats-Rückblick", "Monthly review"));
                renderWasCinema = false;
                cardQueue.clear();
                // The month cards are shown one after another, starting with the title card.
                cardQueue.addAll(monthCards);
                nextCard();
            } else {
                video = montageVideo;
                renderMode = 2;
                // Long.MAX_VALUE puts no end time on the continued scene.
                renderEnd = Long.MAX_VALUE;
                renderWasCinema = false;
                speed = 2;
                holding = true;
                warm = 40;
                video.rewarm();
                reel = false;
                startReel();
            }
            return;
        }
        if (coachMode) {
            boolean first = montageVideo == null;
            coachItem(first);
            if (first) {
                if (!startRender(2, 0, 60)) { coachMode = false; montageList = null; return; }
                montageVideo = video;
                video.title(tr("Coaching", "Coaching"));
                renderWasCinema = false;
            } else {
                video = montageVideo;
                renderMode = 2;
                renderEnd = Long.MAX_VALUE;
                renderWasCinema = false;
                speed = 2;
                holding = true;
                warm = 40;
                video.rewarm();
            }
            if (!first) {
                reel = false;
                startReel();
            }
            voicePending = true;
            return;
        }
        if (clipMode) {
            Object[] it = clipItems.get(montageIdx);
            customMarks = new ArrayList<>();
            customMarks.add(it.length > 4
                    ? new Object[] {it[1], "K", it[2], it[3], it[4]}
                    : new Object[] {it[1], "K", it[2]});
            reelLimit = 0;
            if (!startRender(2, 0, 60)) { clipMode = false; montageList = null; return; }
            video.title((String) it[2]);
            renderWasCinema = false;
            return;
        }
        // Only the plain montage limits the reel. The other modes pass their own marks and use 0.
        reelLimit = 3;
        if (montageVideo == null) {
            if (!startRender(2, 0, 60)) { montageList = null; return; }
            montageVideo = video;
            video.title(tr("Montage", "Montage"));
            renderWasCinema = false;
            card(false);
        } else {
            // Das Video der vorigen Szene laeuft weiter
            video = montageVideo;
            renderMode = 2;
            renderEnd = Long.MAX_VALUE;
            renderWasCinema = false;
            speed = 2;
            holding = true;
            warm = 40;
            video.rewarm();
            startReel();
        }
    }

    private void montageNext() {
        if (monthMode) {
            montageIdx++;
            if (montageIdx < monthItems.size()) {
                // The running video moves to montageVideo and is cleared from this player, so the
                // next player's montageGo reuses it and all scenes go into one file.
                VideoRender v = video; video = null;
                montageVideo = v;
                EchtReplay.Info next = montageList.get(montageIdx);
                // The next scene is queued rather than started inside this call. The seek to 0 and
                // montageBegin are set on the new cur once it exists.
                Minecraft.func_71410_x().func_152344_a(() -> {
                    start(next, 0, 0, null);
                    if (cur != null) { cur.pendingSeek = 0; cur.montageBegin = true; }
                });
            } else {
                monthMode = false;
                cardOutro = true;
                cardTitle = monthTitle;
                cardSub = monthSub;
                cardFrames = 420;
                cardTotal = 420;
                if (video != null) video.voice(monthVoice);
            }
            return;
        }
        if (coachMode) {
            montageIdx++;
            panelText = null;
            if (montageIdx < coachItems.size()) {
                VideoRender v = video; video = null;
                montageVideo = v;
                EchtReplay.Info next = montageList.get(montageIdx);
                Minecraft.func_71410_x().func_152344_a(() -> {
                    start(next, 0, 0, null);
                    if (cur != null) { cur.pendingSeek = 0; cur.montageBegin = true; }
                });
            } else {
                coachMode = false;
                // The weekly focus comes from the most frequent category, since coachItems is
                // sorted by count.
                CoachWeek.Focus f = CoachWeek.adopt((String) coachItems.get(0)[2]);
                String drills = CoachWeek.drillNames(f);
                cardOutro = true;
                cardTitle = tr("Dein Trainingsplan", "Your practice plan");
                cardSub = tr("Trainiere ", "Practise ") + drills
                        + tr(" – Wochenfokus: ", " – weekly focus: ") + f.label();
                cardFrames = 420;
                cardTotal = 420;
                if (video != null) video.voice(tr("Dein Plan für diese Woche: übe " + drills
                        + ". Ich messe in deinen nächsten Runden, ob es besser wird.",
                        "Your plan for this week: practise " + drills
                        + ". I'll measure in your next games whether it gets better."));
                CoachWeek.sendPractice(f);
                ToastHud.notice(tr("Wochenfokus gesetzt: ", "Weekly focus set: ")
                        + f.label() + tr(" – Übungen im Chat",
                        " – drills in chat"), 0xFF22C55E);
            }
            return;
        }
        if (clipMode) {
            // Jeder Clip wird als eigenes Video gespeichert
            VideoRender v = video; video = null;
            setCinema(false);
            v.finish(true, file -> {
                if (file != null) ToastHud.notice(tr("Clip gespeichert: ", "Clip saved: ") + file.getName(), 0xFF22C55E);
            });
            montageIdx++;
            if (montageIdx < clipItems.size()) {
                EchtReplay.Info next = montageList.get(montageIdx);
                Minecraft.func_71410_x().func_152344_a(() -> {
                    start(next, 0, 0, null);
                    if (cur != null) { cur.pendingSeek = 0; cur.montageBegin = true; }
                });
            } else {
                // Montage state is cleared before the deferred stop, so montageRunning is already
                // false when the player closes.
                clipMode = false;
                montageList = null;
                clipItems = null;
                Minecraft.func_71410_x().func_152344_a(() -> {
                    if (cur != null) cur.stop(false);
                    Minecraft.func_71410_x().func_147108_a(new GuiMainMenu());
                });
            }
            return;
        }
        montageIdx++;
        if (montageIdx < montageList.size()) {
            VideoRender v = video; video = null;
            montageVideo = v;
            EchtReplay.Info next = montageList.get(montageIdx);
            Minecraft.func_71410_x().func_152344_a(() -> {
                start(next, 0, 0, null);
                if (cur != null) { cur.pendingSeek = 0; cur.montageBegin = true; }
            });
        } else {
            card(true);
        }
    }

    /** Titel zu Beginn der Montage bzw. Schlusskarte am Ende. */
    private void card(boolean outro) {
        if (!outro) {
            // The opening title uses titleText, not a card. montageTitleAt records where in the
            // video it begins, or 0 without a video.
            cardFrames = 0;
            titleText = "Bed Wars · " + tr("Montage", "Montage");
            titleSub = info.map.isEmpty() ? "Ascend" : info.map;
            montageTitleAt = video == null ? 0 : video.seconds();
            return;
        }
        cardOutro = outro;
        cardFrames = 60;
        cardTotal = 60;
        cardTitle = "ASCEND";
        cardSub = tr("Der Client, der dir hilft, besser zu werden", "The client that helps you get better");
    }

}
