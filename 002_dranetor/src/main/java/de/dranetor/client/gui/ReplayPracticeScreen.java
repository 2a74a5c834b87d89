/*
 * Lets the player pick one of several recorded deaths and passes that moment's start time to a
 * callback. The nested Session screen shows status while a practice attempt runs, and afterwards a
 * before/after table, a paged per-scene history and drill suggestions. Both screens rebuild their
 * buttons in func_73866_w_ and dispatch on button ids in func_146284_a. Session keeps its view
 * flags and page index across rebuilds, so each toggle only flips a field and rebuilds. It reads
 * all its data from static ReplayPractice state, including a history future that it polls every
 * tick until the future has finished normally.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.ReplayPractice;
import de.dranetor.client.module.general.ReplayPracticeHistory;
import de.dranetor.client.module.general.ReplayPracticeReview;
import de.dranetor.client.module.general.TrainingPartner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.LongConsumer;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;

/** Auswahl eines Todes aus dem Replay, um die Szene davor gegen Bots nachzuspielen. */
public final class ReplayPracticeScreen extends GuiScreen {
    /** Ein angebotener Trainingspunkt. */
    public static final class Moment {
        /**
         * start is never negative, because the constructor clamps it; label is the text shown,
         * trimmed, in the picker.
         */
        public final long start; public final String label;
        /**
         * Negative starts are raised to zero, so a moment at -500 gets start 0.
         */
        public Moment(long start, String label) { this.start = Math.max(0, start); this.label = label; }
    }

    /**
     * Returns the English variant when Lang.english() is true and the German one otherwise;
     * Session uses it too.
     */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }
    /**
     * selected indexes moments and must stay valid, because the draw code and button 3 call
     * moments.get(selected). An empty moments list also fails, since floorMod by a size of zero
     * throws ArithmeticException.
     */
    private final GuiScreen parent; private final List<Moment> moments; private final LongConsumer start; private final String source; private int selected;
    /**
     * The list is stored as passed and selected is not range-checked here, so callers must supply
     * a valid index.
     */
    public ReplayPracticeScreen(GuiScreen parent, List<Moment> moments, int selected, String source, LongConsumer start) { this.parent = parent; this.moments = moments; this.selected = selected; this.source = source; this.start = start; }

    /**
     * Clears the list before adding, so rebuilding after a style or auto change replaces the
     * buttons instead of duplicating them and picks up the new TrainingPartner labels.
     */
    @Override public void func_73866_w_() {
        field_146292_n.clear();
        // Same origin as the draw method, so the buttons line up with the 380 by 228 panel drawn
        // there.
        int x = field_146294_l / 2 - 190, y = field_146295_m / 2 - 112;
        // Ids 1 and 2 step backwards and forwards through the moments.
        field_146292_n.add(new RoundButton(1, x + 16, y + 58, 26, 20, "<"));
        field_146292_n.add(new RoundButton(2, x + 338, y + 58, 26, 20, ">"));
        field_146292_n.add(new RoundButton(3, x + 16, y + 169, 120, 20, tr("§lSzene trainieren", "§lPractice scene")));
        field_146292_n.add(new RoundButton(8, x + 140, y + 169, 120, 20, TrainingPartner.botStyleLabel()));
        field_146292_n.add(new RoundButton(7, x + 264, y + 169, 100, 20, TrainingPartner.adaptive() ? tr("Auto: an", "Auto: on") : tr("Auto: aus", "Auto: off")));
        field_146292_n.add(new RoundButton(0, x + 16, y + 193, 348, 20, tr("Zurück zum Replay", "Back to replay")));
    }

    /**
     * The id checks run one after another without else; ids 7 and 8 return early because they
     * rebuild the screen.
     */
    @Override protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) field_146297_k.func_147108_a(parent);
        // floorMod wraps in both directions: with 3 moments, "<" at index 0 gives floorMod(-1, 3)
        // = 2, and ">" at index 2 gives 0.
        if (button.field_146127_k == 1 || button.field_146127_k == 2) selected = Math.floorMod(selected + (button.field_146127_k == 1 ? -1 : 1), moments.size());
        if (button.field_146127_k == 8) {
            TrainingPartner.cycleBotStyle();
            // Rebuilding is what refreshes the style label on button 8.
            func_73866_w_();
            return;
        }
        if (button.field_146127_k == 7) {
            TrainingPartner.toggleAdaptive();
            // Rebuilding relabels button 7 as on or off.
            func_73866_w_();
            return;
        }
        // Only hands the selected start time to the callback; this screen does not switch away by
        // itself.
        if (button.field_146127_k == 3) start.accept(moments.get(selected).start);
    }

    /**
     * Returns false, unlike Session, which returns true while an attempt is playing or finished.
     */
    @Override public boolean func_73868_f() { return false; }
    @Override public void func_73863_a(int mx, int my, float pt) {
        // Recomputed with the same offsets as in func_73866_w_, so text and buttons share one
        // origin.
        int x = field_146294_l / 2 - 190, y = field_146295_m / 2 - 112;
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, y, 380, 228, 12, 245);
        Theme.title(tr("Fehler nachspielen", "Replay your mistake"), x + 16, y + 14, 1.3F);
        Render.text(tr("Tod auswählen: Einstieg 3 Sekunden davor.", "Choose a death: start 3 seconds before it."), x + 16, y + 38, 0xFFB3BFD1, false);
        // Centred on the horizontal midpoint, between the arrow buttons at x+16 and x+338, and
        // trimmed to 280 so it stays clear of them.
        Render.centered(Render.trim(moments.get(selected).label, 280), field_146294_l / 2F, y + 65, Theme.accent());
        Render.text(tr("Lokale Kopie · 49 × 49 Blöcke · bis zu 4 Gegner", "Local copy · 49 × 49 blocks · up to 4 opponents"), x + 16, y + 91, 0xFFB3BFD1, false);
        Render.text(tr("Gegner reagieren als Bots. Überlebe 20 Sekunden.", "Opponents react as bots. Survive 20 seconds."), x + 16, y + 107, 0xFFB3BFD1, false);
        // Wrapped at 346 on every frame with 12 px between lines, so four lines start at y+127,
        // 139, 151 and 163; a fifth would start at 175, below the top of the button row at y+169.
        int ly = y + 127; for (String line : Render.wrap(source, 346)) { Render.text(line, x + 16, ly, 0xFFB3BFD1, false); ly += 12; }
        // Buttons are drawn last, on top of the panel.
        super.func_73863_a(mx, my, pt);
    }

    /**
     * Key code 1 (Escape in LWJGL) returns to parent; every other key goes to the default
     * handling.
     */
    @Override protected void func_73869_a(char c, int key) throws IOException { if (key == 1) field_146297_k.func_147108_a(parent); else super.func_73869_a(c, key); }

    /** Menü während und nach einem Trainingsversuch mit Auswertung, Verlauf und Übungsvorschlägen. */
    public static final class Session extends GuiScreen {
        /**
         * A null result means there is no review yet, which selects the small status layout and
         * the three-button layout.
         */
        private ReplayPracticeReview.Result result;
        /**
         * Each row holds a measurement label, the replay value and the attempt value, drawn in
         * three columns.
         */
        private String[][] rows;
        /**
         * All three are pre-wrapped at 464; note is later overwritten by prepareHistory or
         * prepareAdvice, and func_73866_w_ restores it from result.
         */
        private List<String> better, tip, note;
        /**
         * Both flags survive rebuilds; showAdvice only has an effect while showHistory is on and
         * history is loaded.
         */
        private boolean showHistory, showAdvice;
        private List<ReplayPracticeHistory.Advice> advice;
        /**
         * adviceGoals and adviceRows run parallel to advice by index.
         */
        private List<List<String>> adviceGoals;
        private List<String> adviceEmptyLines;
        private String[][] adviceRows;
        private String adviceEmpty, adviceCaption;
        /**
         * Page 0 shows the newest four entries; prepareHistory clamps this value to the valid
         * pages.
         */
        private int historyPage;
        private String botCaption;
        /**
         * Stays null until the history future has completed normally.
         */
        private ReplayPracticeHistory.Snapshot history;
        private String historySummary, historyCaption;
        private String[][] historyCounts, historyRows;
        @Override public void func_73866_w_() {
            // The default y places the buttons under the status panel; with a result it moves down
            // to y+135, below the comparison table.
            int x = field_146294_l / 2 - 174, y = field_146295_m / 2 + 4;
            result = ReplayPractice.review();
            botCaption = ReplayPractice.difficulty() + " · " + ReplayPractice.nextDifficulty();
            if (result != null) {
                rows = result.rows(Lang.english());
                better = Render.wrap(result.better(Lang.english()), 464); tip = Render.wrap(result.tip(Lang.english()), 464); note = Render.wrap(result.note(Lang.english()), 464); y = field_146295_m / 2 + 135;
            }
            // Buttons are added as resume, retry and back; the index-based code below and in
            // func_73876_c relies on this order.
            field_146292_n.clear();
            GuiButton resume = new RoundButton(1, x, y, 348, 20, tr("Weiterspielen", "Continue")); resume.field_146124_l = ReplayPractice.playing(); field_146292_n.add(resume);
            // The label has three cases: review while playing, retry with its R hint once a result
            // exists, and plain retry otherwise. The button is enabled while playing or finished.
            GuiButton retry = new RoundButton(2, x, y + 24, 172, 20, ReplayPractice.playing() ? tr("Versuch auswerten", "Review attempt") : result != null ? tr("Nochmal ab Start (R)", "Retry from start (R)") : tr("Nochmal ab Start", "Retry from start")); retry.field_146124_l = ReplayPractice.playing() || ReplayPractice.finished(); field_146292_n.add(retry);
            field_146292_n.add(new RoundButton(0, x + 176, y + 24, 172, 20, ReplayPractice.playing() ? tr("Beenden & auswerten", "End and review") : tr("Zum Replay", "Back to replay")));
            // With a result, resume is removed, so retry and back shift to indexes 0 and 1 and
            // move up 24 px into its row, for example from y+159 to y+135 when y is the midpoint
            // plus 135.
            if (result != null) { field_146292_n.remove(0); field_146292_n.get(0).field_146129_i -= 24; field_146292_n.get(1).field_146129_i -= 24; }
            if (result != null) {
                CompletableFuture<ReplayPracticeHistory.Snapshot> future = ReplayPractice.history();
                // getNow is only reached after isDone and a normal completion have been checked,
                // so it never blocks and never throws here.
                history = future == null || !future.isDone() || future.isCompletedExceptionally() ? null : future.getNow(null);
                // Because of operator precedence, the count suffix only applies to the "Progress"
                // label: an ellipsis while loading, otherwise the total, such as "Progress (12)".
                GuiButton toggle = new RoundButton(3, field_146294_l / 2 + 102, field_146295_m / 2 - 156, 132, 20, showHistory ? tr("Einzelversuch", "Single attempt") : tr("Verlauf", "Progress") + (history == null ? " …" : " (" + history.total + ")"));
                // Stays disabled until history has loaded; func_73876_c rebuilds when it arrives.
                toggle.field_146124_l = history != null; field_146292_n.add(toggle);
                if (showHistory && history != null) {
                    // Adds paging buttons 4 and 5, so it must run after the button list was
                    // cleared above.
                    prepareHistory();
                    int bx = field_146294_l / 2 - 2, by = field_146295_m / 2 - 156;
                    field_146292_n.add(new RoundButton(6, bx, by, 98, 20, showAdvice ? tr("Verlauf", "Progress") : tr("Übungen", "Exercises")));
                    // Must follow prepareHistory, because it removes the paging buttons added
                    // there and adds one button per suggestion.
                    if (showAdvice) { prepareAdvice(); }
                }
            }
        }
        @Override public void func_73876_c() {
            // Leaves for the main menu as soon as practice is no longer active.
            if (!ReplayPractice.active()) { field_146297_k.func_147108_a(new GuiMainMenu()); return; }
            // Without a result, indexes 0 and 1 are resume and retry; their enabled state is
            // refreshed every tick, because playing and finished change without a rebuild.
            if (result == null) { field_146292_n.get(0).field_146124_l = ReplayPractice.playing(); field_146292_n.get(1).field_146124_l = ReplayPractice.playing() || ReplayPractice.finished(); }
            // Polls the future until it finishes normally, then rebuilds once so the toggle
            // becomes enabled; after an exceptional completion no rebuild happens and the toggle
            // stays disabled.
            if (result != null && history == null && ReplayPractice.history() != null && ReplayPractice.history().isDone() && !ReplayPractice.history().isCompletedExceptionally()) func_73866_w_();
        }
        @Override public boolean func_73868_f() { return ReplayPractice.playing() || ReplayPractice.finished(); }
        @Override protected void func_146284_a(GuiButton button) {
            // Switching views resets advice mode and the page, so the history always opens at the
            // newest entries.
            if (button.field_146127_k == 3) { showHistory = !showHistory; showAdvice = false; historyPage = 0; func_73866_w_(); return; }
            if (button.field_146127_k == 6) { showAdvice = !showAdvice; func_73866_w_(); return; }
            // Ids from 20 up map to suggestion index id-20; the size check ignores ids that do not
            // match the current advice list.
            if (button.field_146127_k >= 20 && advice != null && button.field_146127_k - 20 < advice.size()) { ReplayPractice.practiceSuggestion(advice.get(button.field_146127_k - 20).drill); return; }
            // Button 4 lowers the page towards newer entries and 5 raises it towards older ones;
            // the rebuild clamps any overshoot.
            if (button.field_146127_k == 4 || button.field_146127_k == 5) { historyPage += button.field_146127_k == 4 ? -1 : 1; func_73866_w_(); return; }
            // While playing, button 0 ends the attempt; otherwise it goes back to the replay.
            if (button.field_146127_k == 0) { if (ReplayPractice.playing()) ReplayPractice.endAttempt(); else ReplayPractice.back(); }
            // Closes this screen without opening another one.
            if (button.field_146127_k == 1) field_146297_k.func_147108_a(null);
            if (button.field_146127_k == 2) { if (ReplayPractice.playing()) ReplayPractice.endAttempt(); else ReplayPractice.retry(); }
        }
        @Override public void func_73863_a(int mx,int my,float pt) {
            // Three layouts: status without a result, history or advice when that view is shown
            // and loaded, and the comparison table otherwise.
            if (result == null) {
                int x=field_146294_l/2-190,y=field_146295_m/2-92; Theme.backdrop(field_146294_l,field_146295_m,0xAA05070D); Theme.window(x,y,380,160,12,245); Theme.title(tr("Replay-Training","Replay practice")+" · "+ReplayPractice.attempt(),x+16,y+14,1.3F);
                int ly=y+43; for(String line:Render.wrap(ReplayPractice.status(),346)) { Render.text(line,x+16,ly,0xFFB3BFD1,false); ly+=12; }
                Render.text(tr("R: auswerten · M / Esc: dieses Menü","R: review · M / Esc: this menu"),x+16,y+75,0xFFB3BFD1,false); super.func_73863_a(mx,my,pt); return;
            }
            if (showHistory && history != null) { drawHistory(mx,my,pt); return; }
            int x=field_146294_l/2-250,y=field_146295_m/2-168; Theme.backdrop(field_146294_l,field_146295_m,0xAA05070D); Theme.window(x,y,500,336,12,245); Theme.title(tr("Vorher → Nachher","Before → After")+" · "+ReplayPractice.attempt(),x+16,y+14,1.3F);
            Render.text(Render.trim(result.outcome(Lang.english())+" · "+botCaption,464),x+16,y+39,0xFFB3BFD1,false); Render.text(tr("Messwert","Measurement"),x+16,y+61,0xFFB3BFD1,false); Render.text("Replay",x+270,y+61,0xFFB3BFD1,false); Render.text(tr("Versuch","Attempt"),x+384,y+61,Theme.accent(),false);
            // Rows are 17 px apart from y+81, in columns at 16, 270 and 384, matching the headers
            // at y+61.
            int ly=y+81; for(String[] row:rows){ Render.text(row[0],x+16,ly,0xFFB3BFD1,false); Render.text(row[1],x+270,ly,0xFFB3BFD1,false); Render.text(row[2],x+384,ly,Theme.accent(),false); ly+=17; }
            Render.text(tr("Was besser lief","What improved"),x+16,y+157,Theme.accent(),false); ly=y+173; for(String line:better){Render.text(line,x+16,ly,0xFFB3BFD1,false); ly+=12;}
            Render.text(tr("Nächster Schritt","Next step"),x+16,y+204,Theme.accent(),false); ly=y+220; for(String line:tip){Render.text(line,x+16,ly,0xFFB3BFD1,false); ly+=12;}
            // In this view note holds the review note, because func_73866_w_ reassigns it from
            // result on every rebuild.
            ly=y+260; for(String line:note){Render.text(line,x+16,ly,0xFFB3BFD1,false); ly+=12;}
            super.func_73863_a(mx,my,pt);
        }
        private void prepareHistory() {
            boolean en = Lang.english(); ReplayPracticeHistory.Trend trend = history.trend();
            historySummary = trend.summary(en);
            // The trend compares two groups of equal size, so a group of 5 reads "last 10
            // completions".
            historyCaption = tr("Diese Szene · ", "This scene · ") + history.total + tr(" Versuche · letzte ", " attempts · last ") + trend.group * 2 + tr(" Abschlüsse", " completions");
            historyCounts = new String[5][3];
            // Five outcome categories, each shown as a count over the group size for the earlier
            // and recent halves, such as "1/4"; with a group below 2 both columns show a dash.
            for (int i = 0; i < 5; i++) historyCounts[i] = new String[] { ReplayPracticeHistory.label(i, en), trend.group < 2 ? "—" : trend.earlier[i] + "/" + trend.group, trend.group < 2 ? "—" : trend.recent[i] + "/" + trend.group };
            // Ceiling division with a minimum of 1: 9 entries give (9+3)/4 = 3 pages and the page
            // is clamped to 0 to 2; 0 entries still give one page.
            int pages = Math.max(1, (history.entries.size() + 3) / 4); historyPage = Math.max(0, Math.min(pages - 1, historyPage));
            // Entries are read from the end, so page 0 begins at the last index. With 9 entries,
            // page 2 starts at 8 - 8 = 0 and has one row; an empty list gives first = -1 and no
            // rows.
            int first = history.entries.size() - 1 - historyPage * 4; historyRows = new String[Math.max(0, Math.min(4, first + 1))][4];
            // Indexes count down from first, so rows are listed newest first.
            for (int i = 0; i < historyRows.length; i++) { ReplayPracticeHistory.Entry e = history.entries.get(first - i); historyRows[i] = new String[] { "#" + e.number, Render.trim(ReplayPracticeHistory.outcome(e, en), 196), e.alive(), e.health() }; }
            int x = field_146294_l / 2 - 250, y = field_146295_m / 2 - 168; GuiButton prev = new RoundButton(4, x + 410, y + 34, 26, 20, "<"); prev.field_146124_l = historyPage > 0; field_146292_n.add(prev);
            // Next is enabled only while a later page exists, for example on page 1 of 3.
            GuiButton next = new RoundButton(5, x + 442, y + 34, 26, 20, ">"); next.field_146124_l = historyPage + 1 < pages; field_146292_n.add(next);
            // The note depends on history.durable, which selects the persisted or the session-only
            // wording.
            note = Render.wrap(history.durable ? tr("Nur diese Szene · letzte 40 Versuche. Abbrüche/Szenenrand zählen nicht. Kleine Stichprobe; Botstufen können variieren.", "This scene only · last 40 attempts. Stops/boundaries excluded. Small sample; bot levels may differ.") : tr("Verlauf nicht speicherbar/lesbar: neue Werte nur für diese Sitzung. Bestehende Datei bleibt erhalten.", "History could not be saved/read: new results last this session only. Existing file is preserved."), 464);
        }
        private void drawHistory(int mx,int my,float pt) {
            // Advice mode replaces the whole history view.
            if (showAdvice) { drawAdvice(mx,my,pt); return; }
            int x=field_146294_l/2-250,y=field_146295_m/2-168; Theme.backdrop(field_146294_l,field_146295_m,0xAA05070D); Theme.window(x,y,500,336,12,245); Theme.title(tr("Trainingsverlauf","Practice progress"),x+16,y+14,1.3F);
            Render.text(historyCaption,x+16,y+39,0xFFB3BFD1,false); Render.text(tr("Ausgang","Outcome"),x+16,y+61,0xFFB3BFD1,false); Render.text(tr("Früher","Earlier"),x+270,y+61,0xFFB3BFD1,false); Render.text(tr("Zuletzt","Recent"),x+384,y+61,Theme.accent(),false);
            int ly=y+79; for(String[] row:historyCounts){Render.text(row[0],x+16,ly,0xFFB3BFD1,false); Render.text(row[1],x+270,ly,0xFFB3BFD1,false); Render.text(row[2],x+384,ly,Theme.accent(),false); ly+=15;}
            Render.text(historySummary,x+16,y+158,0xFFB3BFD1,false); Render.text(tr("Versuch / Ausgang","Attempt / outcome"),x+16,y+184,0xFFB3BFD1,false); Render.text(tr("Am Leben","Time alive"),x+270,y+184,0xFFB3BFD1,false); Render.text(tr("LP / Fenster","HP / window"),x+364,y+184,0xFFB3BFD1,false); ly=y+205;
            // Up to four entry rows, 15 px apart from y+205, with columns matching the headers at
            // y+184.
            for(String[] row:historyRows){Render.text(row[0],x+16,ly,0xFFB3BFD1,false); Render.text(row[1],x+65,ly,0xFFB3BFD1,false); Render.text(row[2],x+270,ly,0xFFB3BFD1,false); Render.text(row[3],x+364,ly,0xFFB3BFD1,false); ly+=15;}
            ly=y+272; for(String line:note){Render.text(line,x+16,ly,0xFFB3BFD1,false); ly+=12;} super.func_73863_a(mx,my,pt);
        }
        private void prepareAdvice() {
            // The caption counts history.recentSample() completions.
            boolean en = Lang.english(); advice = history.suggestions(); adviceGoals = new ArrayList<>(); adviceRows = new String[advice.size()][2]; adviceCaption = tr("Diese Szene · letzte ", "This scene · latest ") + history.recentSample() + tr(" Abschlüsse", " completions");
            // The empty text is shown only when there are no suggestions: below 3 completions it
            // explains the threshold, otherwise it reports that there were no recent defeats.
            adviceEmpty = history.recentSample() < 3 ? tr("Ab 3 abgeschlossenen Versuchen gibt es Vorschläge. Abbrüche und Szenenrand zählen nicht.", "Suggestions appear after 3 completed attempts. Stops and boundaries do not count.") : tr("In den letzten Abschlüssen ist keine Niederlage mehr aufgetreten. Aktuell kein Fehlerschwerpunkt.", "No defeats in the latest completions. There is no current error focus.");
            adviceEmptyLines = Render.wrap(adviceEmpty, 464);
            // The advice view has no pages, so the paging buttons from prepareHistory are removed.
            field_146292_n.removeIf(button -> button.field_146127_k == 4 || button.field_146127_k == 5); int x=field_146294_l/2-250,y=field_146295_m/2-168;
            // Each suggestion gets button 20+i at 68 px steps, 5 px above its title in drawAdvice;
            // an empty drill labels the button as repeating the scene.
            for (int i=0; i<advice.size(); i++) { ReplayPracticeHistory.Advice a=advice.get(i); adviceRows[i]=new String[] { a.title(en), a.reason(en) }; adviceGoals.add(Render.wrap(a.goal(en),464)); field_146292_n.add(new RoundButton(20+i,x+352,y+73+i*68,132,20,a.drill.isEmpty()?tr("Szene wiederholen","Repeat scene"):tr("Übung starten","Start exercise"))); }
            note = Render.wrap(history.durable ? tr("Vorläufige Vorschläge aus dieser Szene. Übung starten öffnet die Trainingsinsel. Replay und Verlauf bleiben erhalten.", "Provisional suggestions from this scene. Starting a drill opens the training island. Replay and history are preserved.") : tr("Verlauf nur für diese Sitzung. Vorschläge sind vorläufig; Übungen öffnen die Trainingsinsel.", "History lasts this session only. Suggestions are provisional; drills open the training island."),464);
        }
        private void drawAdvice(int mx,int my,float pt) {
            int x=field_146294_l/2-250,y=field_146295_m/2-168; Theme.backdrop(field_146294_l,field_146295_m,0xAA05070D); Theme.window(x,y,500,336,12,245); Theme.title(tr("Passende Übungen","Suggested exercises"),x+16,y+14,1.3F); Render.text(adviceCaption,x+16,y+39,0xFFB3BFD1,false);
            if(advice.isEmpty()){ int ly=y+82; for(String line:adviceEmptyLines){Render.text(line,x+16,ly,0xFFB3BFD1,false); ly+=12;} }
            // Each block has its title at top, its reason 19 px lower and goal lines from top+34
            // at 12 px spacing.
            for(int i=0;i<advice.size();i++){ int top=y+78+i*68; Render.text(adviceRows[i][0],x+16,top,Theme.accent(),false); Render.text(adviceRows[i][1],x+16,top+19,0xFFB3BFD1,false); int ly=top+34; for(String line:adviceGoals.get(i)){Render.text(line,x+16,ly,0xFFB3BFD1,false); ly+=12;} }
            int ly=y+275; for(String line:note){Render.text(line,x+16,ly,0xFFB3BFD1,false); ly+=12;} super.func_73863_a(mx,my,pt);
        }
        /**
         * R retries once a result exists. Escape closes the menu only while playing; otherwise it
         * is not passed on, so it does nothing here.
         */
        @Override protected void func_73869_a(char c,int key) throws IOException { if(key==org.lwjgl.input.Keyboard.KEY_R&&result!=null) ReplayPractice.retry(); else if(key==1&&ReplayPractice.playing()) field_146297_k.func_147108_a(null); else if(key!=1) super.func_73869_a(c,key); }
    }
}
