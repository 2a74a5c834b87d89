/*
 * Shows a scrollable round analysis, an optional clickable round map, and, when the local AI is on
 * for the live round, a question field whose text goes to AiCoach. The screen works either on a
 * stored round passed in (archive mode) or on AiCoach's current round. The helpers round(),
 * hasRound(), report() and localAi() choose between the two, so the other methods need no mode
 * checks. The layout fields px, py, pw and ph are set in func_73866_w_ and reused by drawing and
 * by hit tests. Drawing rebuilds the whole screen, keeping any typed draft, whenever ClipOfDay's
 * revision changes, and it re-wraps the text every frame.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.AiCoach;
import de.dranetor.client.module.general.ClipOfDay;
import de.dranetor.client.module.general.MobileCompanion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * KI-Coach zur Runde. Zeigt die eingebaute Analyse samt privater Notiz/Sprachnotiz; optional
 * beantwortet eine lokale KI zusaetzlich Fragen zur Runde.
 */
public final class AiScreen extends GuiScreen {
    /** Archiv-Modus: eine gespeicherte Runde, eigener Bericht. Null = aktuelle/letzte Runde. */
    private final AiCoach.RoundLog archived;
    /**
     * Only read through report(), and only while archived is non-null.
     */
    private final String archivedReport;

    public AiScreen(GuiScreen parent) {
        this(parent, null, null);
    }

    /**
     * A null round makes the screen show the live round, and the report argument is then ignored.
     */
    public AiScreen(GuiScreen parent, AiCoach.RoundLog round, String report) {
        this.parent = parent;
        this.archived = round;
        this.archivedReport = report;
    }

    private AiCoach.RoundLog round() {
        // Callers such as content and func_73866_w_ still null-check the result, even after
        // hasRound() returned true.
        return archived != null ? archived : AiCoach.mapRound();
    }

    private boolean hasRound() {
        return archived != null || AiCoach.hasRound();
    }

    private String report() {
        return archived != null ? archivedReport : AiCoach.lastReport();
    }
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }


    private final GuiScreen parent;
    private GuiTextField input;
    private int scroll;
    private int maxScroll;
    private int px;
    private int py;
    private int pw;
    private int ph;
    private ClipOfDay.Choice bestClip;
    private long clipRevision;

    private boolean localAi() {
        // Archived rounds never get the AI dialog, whatever the global setting is; this decides
        // whether an input field exists at all.
        return archived == null && AiCoach.localAiEnabled();
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);
        // The panel is at most 760 wide, with 15-pixel margins; for example, a 1000-wide screen
        // gives pw 760 and px 120.
        pw = Math.min(field_146294_l - 30, 760);
        ph = field_146295_m - 30;
        px = (field_146294_l - pw) / 2;
        py = 15;
        field_146292_n.clear();
        // The best clip is looked up by the round's start time; null hides the clip card, and
        // drawing then moves the text up by 52.
        bestClip = hasRound() && round() != null ? ClipOfDay.forRound(round().startMillis()) : null;
        // Remembered so drawing can notice a changed clip choice and rebuild.
        clipRevision = ClipOfDay.revision();
        ClipOfDayCard.buttons(field_146292_n,
                bestClip, px + 10, py + 32, pw - 20, 51);
        int by = py + ph - 26;
        if (localAi()) {
            // The width pw - 276 leaves room for Map at pw - 262, Ask at pw - 176 and Close at pw
            // - 90; with pw 760 the field spans px + 10 to px + 494.
            input = new RoundButton.Field(0, field_146289_q, px + 10, by + 1, pw - 276, 18);
            input.func_146203_f(200);
            input.func_146195_b(true);
            field_146292_n.add(new RoundButton(1, px + pw - 176, by, 80, 20, tr("Fragen", "Ask")));
        } else {
            input = null;
        }
        field_146292_n.add(new RoundButton(0, px + pw - 90, by, 80, 20, archived != null ? tr("Zurück", "Back") : tr("Schließen", "Close")));
        // Without a field, the row lists Map, then Round Center (live round only), then 3D replay
        // from the left; replay moves to x 104 when Round Center is absent.
        if (input == null) {
            field_146292_n.add(new RoundButton(2, px + 10, by, 90, 20, tr("Karte", "Map")));
            if (archived == null) {
                field_146292_n.add(new RoundButton(3, px + 104, by, 110, 20, tr("Rundenzentrale", "Round Center")));
            }
            field_146292_n.add(new RoundButton(5, px + (archived == null ? 218 : 104), by, 90, 20,
                "\u00a7b" + tr("3D-Replay", "3D replay")));
        } else {
            field_146292_n.add(new RoundButton(2, px + pw - 262, by, 80, 20, tr("Karte", "Map")));
        }
    }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        RoundMapView.release();
    }

    private int mapWidth() {
        // The map appears only on panels at least 520 wide that have a round, at 44% of the panel
        // width capped at ph - 60; pw 760 with ph 400 gives min(334, 340) = 334. Zero means no
        // map, which drawing and click handling both test.
        return pw >= 520 && hasRound() ? Math.min((int) (pw * 0.44f), ph - 60) : 0;
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // IDs 51 and 52 belong to the clip card, which was built with base id 51; after 52 the
        // screen is rebuilt, and because that replaces the field, the draft is restored.
        if (button.field_146127_k == 51 || button.field_146127_k == 52) {
            String draft = input == null ? null : input.func_146179_b();
            ClipOfDayCard.action(button.field_146127_k, 51, bestClip);
            if (button.field_146127_k == 52) {
                func_73866_w_();
                if (draft != null && input != null) {
                    input.func_146180_a(draft);
                }
            }
            return;
        }
        if (button.field_146127_k == 0) {
            field_146297_k.func_147108_a(parent);
        } else if (button.field_146127_k == 1) {
            send();
        } else if (button.field_146127_k == 2) {
            field_146297_k.func_147108_a(new RoundMapScreen(this, archived));
        } else if (button.field_146127_k == 5 && hasRound()) {
            ReplayOpen.open(this, round());
        } else if (button.field_146127_k == 3) {
            field_146297_k.func_147108_a(new RoundCenterScreen(this));
        }
    }

    /** Sendet die Frage an die lokale KI. */
    private void send() {
        // Returns while an answer is pending, so only one question is asked at a time.
        if (input == null || AiCoach.aiBusy || !hasRound()) {
            return;
        }
        String q = input.func_146179_b().trim();
        if (q.isEmpty()) {
            return;
        }
        input.func_146180_a("");
        AiCoach.askLocalAi(q);
        // MAX_VALUE is clamped to maxScroll on the next draw, which jumps to the bottom where the
        // new exchange appears.
        scroll = Integer.MAX_VALUE;
    }

    @Override
    protected void func_73869_a(char typed, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(parent);
            return;
        }
        // Enter sends the question instead of reaching the field.
        if (input != null && (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER)) {
            send();
            return;
        }
        if (input != null) {
            input.func_146201_a(typed, key);
        }
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        int mw = mapWidth();
        // Left clicks inside the map column, between py + 34 and ph - 34 from the top, open the
        // large map; they return before the buttons see the click.
        if (mw > 0 && button == 0 && mx >= px + pw - 14 - mw && mx < px + pw - 14
            && my >= py + 34 && my < py + ph - 34) {
            field_146297_k.func_147108_a(new RoundMapScreen(this, archived));
            return;
        }
        super.func_73864_a(mx, my, button);
        if (input != null) {
            input.func_146192_a(mx, my, button);
        }
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int w = Mouse.getEventDWheel();
        if (w != 0) {
            // Each wheel event moves 20 px against the wheel's sign, so a positive value scrolls
            // toward the top; the result is clamped to the maxScroll from the last draw.
            scroll = Math.max(0, Math.min(maxScroll, scroll - Integer.signum(w) * 20));
        }
    }

    @Override
    public void func_73876_c() {
        if (input != null) {
            input.func_146178_a();
        }
    }

    /** Alle Zeilen (Bericht + KI-Dialog), fertig umgebrochen. */
    private List<String> content(int wrap) {
        // Entries may still contain line breaks from notes or AI text; these are split below.
        List<String> raw = new ArrayList<>();
        if (!hasRound()) {
            raw.add("\u00a77" + tr("Noch keine Runde ausgewertet. Spiel eine Runde Bedwars – danach erscheint hier deine Analyse.", "No round analysed yet. Play a round of Bed Wars – your analysis will appear here afterwards."));
        } else {
            for (String l : report().split("\n")) {
                raw.add(l);
            }
            // 0 is the note key when no round object exists.
            long noteRound = round() == null ? 0L : round().startMillis();
            String privateNote = MobileCompanion.note(noteRound);
            if (!privateNote.isEmpty()) {
                raw.add("");
                raw.add("\u00a7l" + tr("Deine private Rundennotiz", "Your private round note"));
                raw.add(privateNote);
            }
            if (MobileCompanion.voice(noteRound)) {
                raw.add(tr("Sprachnotiz: Handy-App → Rundentagebuch", "Voice note: mobile app → round diary"));
            }
            if (localAi()) {
                raw.add("");
                raw.add("\u00a7d\u00a7l" + tr("Echte KI (lokal auf deinem PC)", "Real AI (running locally on your PC)"));
                // A snapshot copy, so the loop does not iterate the shared list directly.
                List<String[]> conv = new ArrayList<>(AiCoach.conversation);
                // Starts at index 1, so the first entry is never shown; each entry is a role/text
                // pair, and any role other than "user" is shown as Coach.
                for (int i = conv.isEmpty() ? 0 : 1; i < conv.size(); i++) {
                    String[] m = conv.get(i);
                    if ("user".equals(m[0])) {
                        raw.add("");
                        raw.add("\u00a7b" + tr("Du: ", "You: ") + "\u00a7f" + m[1]);
                    } else {
                        raw.add("\u00a7d" + tr("Coach: ", "Coach: ") + "\u00a7f"
                            + m[1].replace("**", "").replace("\r", ""));
                    }
                }
                if (AiCoach.aiBusy) {
                    // Cycles 0 to 3 dots every 400 ms; at 1000 ms, 1000 / 400 = 2 and 2 % 4 = 2
                    // dots.
                    int dots = (int) (System.currentTimeMillis() / 400 % 4);
                    raw.add("\u00a77" + tr("Die KI denkt nach", "The AI is thinking") + "....".substring(0, dots));
                } else if (conv.size() <= 1 && !AiCoach.aiAnswer.isEmpty()) {
                    raw.add(AiCoach.aiAnswer);
                }
            } else {
                raw.add("");
                raw.add("\u00a78" + tr("Tipp: Mit einer kostenlosen lokalen KI (Ollama) bekommst du eine ausführlichere Analyse", "Tip: with a free local AI (Ollama) you get a more detailed analysis"));
                raw.add("\u00a78" + tr("und kannst Fragen stellen – einschalten im Menü unter Training → KI-Coach.", "and can ask questions – enable it in the menu under Training → AI coach."));
            }
        }
        List<String> out = new ArrayList<>();
        for (String l : raw) {
            // Empty entries stay as blank spacer rows without going through wrapping.
            if (l.isEmpty()) {
                out.add("");
                continue;
            }
            // Each embedded line is wrapped on its own to the text width.
            for (String part : l.split("\n")) {
                out.addAll(field_146289_q.func_78271_c(part, wrap));
            }
        }
        return out;
    }

    @Override
    public void func_73863_a(int mx, int my, float partialTicks) {
        long revision = ClipOfDay.revision();
        // Rebuilds when the clip choice changed elsewhere, then restores the draft into the new
        // field.
        if (revision != clipRevision) {
            String draft = input == null ? null : input.func_146179_b();
            func_73866_w_();
            if (draft != null && input != null) {
                input.func_146180_a(draft);
            }
        }
        func_146276_q_();
        Style.frame(px, py, pw, ph, 26);
        Render.text("\u00a7l" + tr("KI-Coach", "AI Coach")
            + (archived != null ? " \u00a77– "
                + RoundCenterScreen.title(archived) : ""),
            px + 10, py + 9, 0xFFFFFFFF, true);
        String sub = localAi()
            ? tr("eingebaute Analyse + lokale KI", "built-in analysis + local AI")
            : tr("eingebaute Analyse (offline)", "built-in analysis (offline)");
        Render.text("\u00a77" + sub, px + pw - 10 - Render.width(sub), py + 9, 0xFFFFFFFF, true);
        ClipOfDayCard.draw(bestClip, tr("Bester Moment", "Best moment"),
            px + 10, py + 32, pw - 20);
        int top = py + 34 + (bestClip != null ? 52 : 0);
        int bottom = py + ph - 34;

        int mw = mapWidth();
        // Subtracts the map and its gaps; without a map only the side padding is removed.
        int textW = mw > 0 ? pw - mw - 40 : pw - 28;
        String hover = null;
        if (mw > 0) {
            AiCoach.RoundLog r = round();
            float mapX = px + pw - 14 - mw;
            // Returns hover text for the cursor or null; it is drawn last, above everything else.
            hover = RoundMapView.draw(r, mapX, top, mw, bottom - top - 12,
                r == null ? 0 : r.durationSec, mx, my);
            String hint = "\u00a78" + tr("Klicken: große Karte & Zeitraffer", "Click: big map & replay");
            Render.text(hint, mapX + mw / 2f - Render.width(hint) / 2f, bottom - 9, 0xFFFFFFFF, false);
        }

        List<String> lines = content(textW);
        int lh = 10;
        // For example, 50 lines × 10 = 500 px in a 300 px area gives maxScroll 200; the clamp
        // below also resolves the MAX_VALUE set by send.
        maxScroll = Math.max(0, lines.size() * lh - (bottom - top));
        scroll = Math.max(0, Math.min(maxScroll, scroll));
        Render.pushScissor(px, top, textW + 14, bottom - top);
        int y = top - scroll;
        for (String l : lines) {
            // Only rows at least partly inside the area are drawn; the scissor trims the edges.
            if (y > top - lh && y < bottom) {
                Render.text(l, px + 14, y, Render.opaque(0xFFFFFFFF), true);
            }
            y += lh;
        }
        Render.popScissor();
        if (maxScroll > 0) {
            // The thumb length is the visible height times visible/total; 300 visible and 500
            // total give 180 px, and its top moves from top to bottom - bar in proportion to
            // scroll.
            float bar = (float) ((bottom - top) * (bottom - top)) / (lines.size() * lh);
            float by = top + (bottom - top - bar) * scroll / maxScroll;
            Render.rect(px + 14 + textW + 4, by, 2, bar, 0x80FFFFFF);
        }
        if (input != null) {
            input.func_146194_f();
            // A placeholder hint is drawn inside the empty field.
            if (input.func_146179_b().isEmpty() && !input.func_146206_l()) {
                Render.text("\u00a78" + tr("Frage zur Runde …", "Question about the round …"), input.field_146209_f + 4, input.field_146210_g + 5, Render.opaque(0xFFFFFFFF),
                    false);
            }
        }
        super.func_73863_a(mx, my, partialTicks);
        // Drawn after the buttons so it sits on top of them.
        if (hover != null) {
            func_146283_a(Collections.singletonList(hover), mx, my);
        }
    }
}
