/*
 * Shows the player's mentoring state from Mentoring as text rows and buttons inside a centred
 * panel, and lets them request, accept, end, report or sign up. func_73866_w_ rebuilds the rows,
 * the buttons and their actions from scratch, and it snapshots the state into signature.
 * func_73876_c refreshes Mentoring each tick and rebuilds whenever that snapshot changes. A click
 * runs the matching action and clears signature, so the next tick rebuilds. func_73863_a only
 * draws the rows that were last built, plus the header and the footer.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.Mentoring;
import de.dranetor.client.module.general.Ranked;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/** Mentoring-Seite: eigener Mentor, Schützlinge, Anfragen und Eintrag in die Mentoren-Liste. */
public final class MentorScreen extends GuiScreen
{
    /**
     * Screen that Back and Escape return to.
     */
    private final GuiScreen parent;
    /**
     * Panel rectangle, recomputed on every rebuild; rows, buttons and drawing are all placed
     * relative to it.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;

    /**
     * Height of a card row in pixels; the layout also uses it for the vertical step between rows.
     */
    private static final int ROW = 24;
    /**
     * kind 0 is a heading, kind 2 is a trimmed text line and any other kind is a card; bar below
     * zero means no progress bar, otherwise it is a fraction from 0 to 1; limit is where the row's
     * buttons begin, and it stays 0 when the row has none.
     */
    private static final class Row { int kind; String left; String right; int y; float bar; int limit; }
    private final List<Row> rows = new ArrayList<Row>();
    /**
     * Button ids are 1-based positions in this list, so it is cleared together with the button
     * list on every rebuild.
     */
    private final List<Runnable> acts = new ArrayList<Runnable>();
    /**
     * An empty value never equals signature(), which always contains '|', so clearing it forces a
     * rebuild on the next tick.
     */
    private String signature = "";

    /** Melden-Maske (null = nicht offen). */
    private String reportTarget;
    /** Bestätigungsfrage beim Beenden (null = nicht offen). */
    private String endTarget;
    /** Interessen-Auswahl für die erste Anmeldung (bis zu 3). */
    private final List<String> pickedFocus = new ArrayList<String>();

    public MentorScreen(GuiScreen parent) { this.parent = parent; }
    @Override public boolean func_73868_f() { return false; }

    /**
     * Returns the English text when Lang.english() is set, else the German one.
     */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /**
     * Concatenates the Mentoring flags and lists that the layout depends on, plus the open dialogs
     * and the picked focus; func_73876_c rebuilds on any difference.
     */
    private String signature()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Mentoring.known()).append(Mentoring.eligible()).append(Mentoring.newbie())
          .append(Mentoring.banned()).append(Mentoring.listed()).append('|')
          .append(Mentoring.outgoing()).append('|')
          .append(reportTarget).append('|').append(endTarget).append('|').append(pickedFocus);
        Mentoring.Link m = Mentoring.mentor();
        if (m != null) sb.append("|m").append(m.name).append(m.wins).append(m.online);
        for (Mentoring.Link l : Mentoring.mentees())  sb.append("|s").append(l.name).append(l.wins).append(l.online);
        for (Mentoring.Link l : Mentoring.requests()) sb.append("|r").append(l.name);
        for (Mentoring.Link l : Mentoring.available()) sb.append("|a").append(l.name).append(l.mentees);
        return sb.toString();
    }

    /**
     * The action is added first, so the new button's id equals acts.size(); the first button gets
     * id 1, which func_146284_a maps back to index 0.
     */
    private void button(int x, int y, int w, String label, Runnable act)
    {
        acts.add(act);
        this.field_146292_n.add(new RoundButton(acts.size(), x, y, w, 20, label));
    }

    /** Rechtsbündig v.r.n.l.; schreibt auch die Buttongrenze für die freie Name-Spalte
     *  der zuletzt angelegten Zeile. */
    private int rightButtons(int y, Object... labelAndAct)
    {
        // Pairs are placed from the last one to the first, starting 18 px inside the right edge,
        // so the first label ends up leftmost. Example: px 10 and pw 460 give x 452; a label 40 px
        // wide gets w = max(54, 54) = 54 and a button at 398, and x moves on to 394.
        int x = this.px + this.pw - 18;
        for (int i = labelAndAct.length - 2; i >= 0; i -= 2)
        {
            String label = (String) labelAndAct[i];
            int w = Math.max(54, Render.width(label) + 14);
            x -= w;
            button(x, y + 2, w, label, (Runnable) labelAndAct[i + 1]);
            x -= 4;
        }
        // The caller must add its row before calling, otherwise the limit lands on the previous
        // row.
        if (!this.rows.isEmpty()) this.rows.get(this.rows.size() - 1).limit = x;
        return x;
    }

    /** Freundes-Knopf: Haken, wenn schon gespeichert, sonst Plus. */
    private String friendLabel(String name)
    {
        return (Mentoring.isFriend(name) ? "\u2714 " : "+ ") + tr("Freund", "Friend");
    }

    /** Freund merken. Bestätigt kurz per Toast. */
    private Runnable addFriend(String name)
    {
        // Clears signature because friend status is not part of the snapshot; the rebuild then
        // shows the check mark.
        return () ->
        {
            if (Mentoring.addFriend(name))
                ToastHud.notice(name + tr(" steht jetzt in deiner Freundesliste.", " is now on your friend list."), 0xFF22C55E);
            this.signature = "";
        };
    }

    @Override
    public void func_73866_w_()
    {
        // The panel is capped at 460×300 with at least 10 and 8 px of margin and is centred; a
        // width of 400 gives pw 380 and px 10.
        Keyboard.enableRepeatEvents(false);
        this.pw = Math.min(this.field_146294_l - 20, 460);
        this.ph = Math.min(this.field_146295_m - 16, 300);
        this.px = (this.field_146294_l - this.pw) / 2;
        this.py = (this.field_146295_m - this.ph) / 2;

        // Buttons, actions and rows are reset together so that button ids keep matching their
        // actions.
        this.field_146292_n.clear();
        this.acts.clear();
        this.rows.clear();
        button(this.px + this.pw - 78, this.py + 8, 70, tr("Zurück", "Back"), () -> this.field_146297_k.func_147108_a(this.parent));

        // Taken before any early return, so the loading and dialog states are compared too.
        this.signature = signature();
        // Content starts below the title, the stats line at py+36 and the notice at py+50; bottom
        // keeps 30 px free for the footer line.
        int y = this.py + 68;
        final int bottom = this.py + this.ph - 30;

        // Until the state is known, only the loading line and Back are shown.
        if (!Mentoring.known())
        {
            this.rows.add(row(2, tr("Wird geladen …", "Loading …"), "", y, -1));
            return;
        }

        /* ── Melden-Maske ── */
        if (this.reportTarget != null)
        {
            // The name is captured so the actions still know it after reportTarget is reset.
            final String who = this.reportTarget;
            this.rows.add(row(0, tr("MELDEN", "REPORT"), "", y, -1)); y += 14;
            this.rows.add(row(2, tr("Was ist mit ", "What's wrong with ") + "§f" + who + "§r" + tr(" los?", "?"), "", y, -1)); y += 18;
            int x = this.px + 16;
            // Each entry holds an id, a German label and an English label; the buttons run on one
            // line without wrapping.
            for (String[] r : Mentoring.REASONS)
            {
                final String id = r[0];
                String label = Lang.english() ? r[2] : r[1];
                int w = Render.width(label) + 16;
                // Sends the report and closes the form; the rebuild then returns to the normal
                // sections.
                button(x, y, w, label, () -> { Mentoring.report(who, id); this.reportTarget = null; });
                x += w + 4;
            }
            button(this.px + 16, y + 26, 90, tr("Abbrechen", "Cancel"), () -> this.reportTarget = null);
            return;
        }

        /* ── Beenden-Bestätigung ── */
        if (this.endTarget != null)
        {
            // The confirmation replaces all sections until it is answered or cancelled.
            final String who = this.endTarget;
            this.rows.add(row(0, tr("VERBINDUNG BEENDEN", "END LINK"), "", y, -1)); y += 14;
            this.rows.add(row(2, tr("Verbindung mit ", "End your link with ") + "§f" + who + "§r"
                + tr(" beenden? Das geht ohne Begründung.", "? No reason needed."), "", y, -1)); y += 18;
            button(this.px + 16, y, 110, "§l" + tr("Ja, beenden", "Yes, end it"), () -> { Mentoring.end(who); this.endTarget = null; });
            button(this.px + 130, y, 90, tr("Abbrechen", "Cancel"), () -> this.endTarget = null);
            return;
        }

        // The ban note is added above the other sections, which are still built.
        if (Mentoring.banned())
        {
            this.rows.add(row(2, tr("Du kannst gerade kein Mentor sein. Fragen dazu gern im Discord.",
                "You can't be a mentor right now. Questions are welcome in Discord."), "", y, -1));
            y += 18;
        }

        /* ── dein Mentor (falls du Schützling bist) ── */
        Mentoring.Link m = Mentoring.mentor();
        // The player has a mentor: show that link with its progress toward five shared wins.
        if (m != null)
        {
            this.rows.add(row(0, tr("DEIN MENTOR", "YOUR MENTOR"), "", y, -1)); y += 14;
            final String name = m.name;
            // Wins are capped at 5: 3 wins give "3/5" and a bar of 0.6, while a finished link
            // shows a check mark and no bar.
            String sub = m.done ? "§g✔" : "§f" + Math.min(m.wins, 5) + "/" + 5;
            this.rows.add(row(1, (m.online ? "§g● " : "§8○ ") + "§f" + name, sub, y,
                m.done ? -1 : Math.min(1f, m.wins / 5.0f)));
            // The casts give the lambdas a functional type inside the Object varargs; on screen
            // the order is Friend, End, Report from left to right.
            rightButtons(y, friendLabel(name), addFriend(name), tr("Beenden", "End"),
                (Runnable) () -> this.endTarget = name, tr("Melden", "Report"), (Runnable) () -> this.reportTarget = name);
            y += 26;
            this.rows.add(row(2, m.done
                ? tr("Ihr habt eure 5 gemeinsamen Siege geschafft!", "You reached your 5 wins together!")
                : tr("Ziel: 5 Siege im selben Team – jeder gemeinsame Sieg zählt automatisch.",
                     "Goal: 5 wins in the same team – every win together counts automatically."), "", y, -1));
            y += 18;
        }
        /* ── Neuling ohne Mentor: verfügbare Mentoren / eigene Anfrage ── */
        else if (Mentoring.newbie())
        {
            // No outgoing request yet, so list the free mentors; otherwise show the pending
            // request.
            if (Mentoring.outgoing().isEmpty())
            {
                this.rows.add(row(0, tr("FREIE MENTOREN", "AVAILABLE MENTORS"), "", y, -1)); y += 14;
                if (Mentoring.available().isEmpty())
                {
                    this.rows.add(row(2, tr("Gerade ist kein Mentor frei – schau später wieder vorbei.",
                        "No mentor is free right now – check back later."), "", y, -1)); y += 18;
                }
                for (Mentoring.Link a : Mentoring.available())
                {
                    // Stops when the next row would cross bottom; any entries after that are not
                    // shown.
                    if (y + ROW > bottom) break;
                    final String name = a.name;
                    String f = Mentoring.focusNames(a.focus);
                    this.rows.add(row(1, (a.online ? "§g● " : "§8○ ") + "§f" + name + (f.isEmpty() ? "" : "§r · " + f),
                        a.mentees + "/" + 3, y, -1));
                    rightButtons(y, "§l" + tr("Anfragen", "Ask"), (Runnable) () -> Mentoring.request(name));
                    y += ROW + 2;
                }
            }
            else
            {
                this.rows.add(row(0, tr("DEINE ANFRAGE", "YOUR REQUEST"), "", y, -1)); y += 14;
                this.rows.add(row(1, tr("Wartet auf ", "Waiting for ") + "§f" + Mentoring.outgoing(), "", y, -1));
                // The method reference needs the Runnable cast for the varargs parameter.
                rightButtons(y, tr("Zurückziehen", "Withdraw"), (Runnable) Mentoring::cancel);
                y += ROW + 4;
            }
        }

        /* ── Anfragen an dich ── */
        if (!Mentoring.requests().isEmpty())
        {
            this.rows.add(row(0, tr("ANFRAGEN", "REQUESTS"), "", y, -1)); y += 14;
            for (Mentoring.Link r : Mentoring.requests())
            {
                // Same cut-off at bottom as the mentor list.
                if (y + ROW > bottom) break;
                final String name = r.name;
                this.rows.add(row(1, "§f" + name, "", y, -1));
                rightButtons(y, "§l" + tr("Annehmen", "Accept"), (Runnable) () -> Mentoring.answer(name, true),
                    tr("Ablehnen", "Decline"), (Runnable) () -> Mentoring.answer(name, false));
                y += ROW + 2;
            }
            // Extra gap before the next section.
            y += 4;
        }

        /* ── deine Schützlinge ── */
        if (!Mentoring.mentees().isEmpty())
        {
            // Header shows the mentee count against the limit of three.
            this.rows.add(row(0, tr("DEINE SCHÜTZLINGE", "YOUR PROTÉGÉS") + " ("
                + Mentoring.mentees().size() + "/" + 3 + ")", "", y, -1));
            y += 14;
            for (Mentoring.Link s : Mentoring.mentees())
            {
                if (y + ROW > bottom) break;
                final String name = s.name;
                String sub = s.done ? "§g✔" : "§f" + Math.min(s.wins, 5) + "/" + 5;
                this.rows.add(row(1, (s.online ? "§g● " : "§8○ ") + "§f" + name, sub, y,
                    s.done ? -1 : Math.min(1f, s.wins / 5.0f)));
                rightButtons(y, friendLabel(name), addFriend(name), tr("Beenden", "End"),
                    (Runnable) () -> this.endTarget = name, tr("Melden", "Report"), (Runnable) () -> this.reportTarget = name);
                y += ROW + 2;
            }
            y += 4;
        }

        /* ── noch nicht berechtigt: Hinweis auf die Voraussetzungen ── */
        if (!Mentoring.eligible())
        {
            // The requirements hint appears only for a player who is no newcomer, has no mentor or
            // mentees and is not banned.
            if (!Mentoring.newbie() && m == null && Mentoring.mentees().isEmpty() && !Mentoring.banned())
            {
                this.rows.add(row(2, tr("Mentor werden kannst du ab ", "You can become a mentor from ")
                    + "§f" + 500 + "§r" + tr(" Runden und ", " games and ")
                    + "§f" + tierName(3) + "§r.", "", y, -1)); y += 14;
                this.rows.add(row(2, tr("Neulinge unter 50 Runden finden hier einen Mentor.",
                    "Newcomers under 50 games find a mentor here."), "", y, -1));
            }
        }
        else
        {
            /* ── Listenzustand: Schwerpunkte wählen + freigeben / rausnehmen ── */
            if (Mentoring.listed())
            {
                String f = Mentoring.focusNames(Mentoring.focus());
                this.rows.add(row(1, tr("Du stehst in der Mentoren-Liste", "You're on the mentor list")
                    + (f.isEmpty() ? "" : " · " + f), "", y, -1));
                rightButtons(y, tr("Aus der Liste", "Leave list"), (Runnable) Mentoring::unregister);
                y += ROW + 4;
            }
            else if (y + 14 + 18 + 26 <= bottom)
            {
                this.rows.add(row(0, tr("MENTOR WERDEN – SCHWERPUNKTE (BIS ZU 3)",
                    "BECOME A MENTOR – FOCUS (UP TO 3)"), "", y, -1)); y += 14;
                int x = this.px + 16;
                for (final String[] f : Mentoring.FOCUS)
                {
                    final String id = f[0];
                    boolean on = this.pickedFocus.contains(id);
                    String label = (on ? "§g✔ " : "") + (Lang.english() ? f[2] : f[1]);
                    int w = Render.width(label) + 12;
                    // Wraps to a new line when a button would pass 16 px from the right edge.
                    if (x + w > this.px + this.pw - 16) { x = this.px + 16; y += ROW; }
                    button(x, y, w, label, () ->
                    {
                        // remove unselects a picked focus; otherwise it is added only while fewer
                        // than three are picked, so a fourth pick is ignored.
                        if (!this.pickedFocus.remove(id) && this.pickedFocus.size() < 3) this.pickedFocus.add(id);
                    });
                    x += w + 4;
                }
                y += ROW + 2;
                button(this.px + 16, y, 130, "§l" + tr("Mentor werden", "Become a mentor"),
                    () -> Mentoring.register(new ArrayList<String>(this.pickedFocus)));
                y += ROW + 2;
            }
        }
    }

    /**
     * Negative tiers read as unplaced; larger tiers are clamped to the last name in the table.
     */
    private static String tierName(int t)
    {
        if (t < 0) return tr("nicht platziert", "unplaced");
        String[] n = Lang.english() ? Ranked.TIERS_EN : Ranked.TIERS;
        return n[Math.min(t, n.length - 1)];
    }

    private static Row row(int kind, String left, String right, int y, float bar)
    {
        Row r = new Row(); r.kind = kind; r.left = left; r.right = right; r.y = y; r.bar = bar; return r;
    }

    @Override
    protected void func_146284_a(GuiButton btn)
    {
        // Turns the 1-based id back into an index; ids outside the action list are ignored.
        int i = btn.field_146127_k - 1;
        if (i < 0 || i >= this.acts.size()) return;
        this.acts.get(i).run();
        // Any action clears the shown notice.
        Mentoring.clearNotice();
        this.signature = ""; // Neuaufbau im nächsten Tick
    }

    @Override
    protected void func_73869_a(char typedChar, int key) throws IOException
    {
        // Key code 1 is Escape: it closes an open dialog first, and only a second press returns to
        // the parent screen.
        if (key == 1)
        {
            if (this.reportTarget != null || this.endTarget != null)
            {
                this.reportTarget = null;
                this.endTarget = null;
                this.signature = "";
            }
            else this.field_146297_k.func_147108_a(this.parent);
        }
    }

    @Override
    public void func_73876_c()
    {
        // Refreshes every tick, then rebuilds only if the snapshot differs.
        Mentoring.refresh(true);
        if (!this.signature.equals(signature())) this.func_73866_w_();
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks)
    {
        // Drawn back to front: backdrop, window, title, stats line, notice, rows, footer, and
        // finally the buttons via super.
        Theme.backdrop(this.field_146294_l, this.field_146295_m, 0xAA05070D);
        Theme.window(this.px, this.py, this.pw, this.ph, 12f, 245);
        Theme.title(tr("Mentoren", "Mentors"), this.px + 16, this.py + 14, 1.3f);

        // Stats line with the player's rounds and tier, shown once the state is known.
        if (Mentoring.known())
            Render.text(tr("Du: ", "You: ") + "§f" + Mentoring.rounds() + "§r" + tr(" Runden · ", " games · ")
                + "§f" + tierName(Mentoring.tier()) + "§r", this.px + 16, this.py + 36, 0xFFB3BFD1, false);

        String notice = Mentoring.notice();
        if (!notice.isEmpty())
            Render.text(Render.trim(notice, this.pw - 32), this.px + 16, this.py + 50, Style.accText(), false);

        for (Row r : this.rows)
        {
            if (r.kind == 0)
            {
                Render.text(r.left, this.px + 16, r.y, 0xFFB3BFD1, false);
            }
            else if (r.kind == 2)
            {
                Render.text(Render.trim(r.left, this.pw - 32), this.px + 16, r.y, 0xFFB3BFD1, false);
            }
            else
            {
                Theme.box(this.px + 12, r.y, this.pw - 24, ROW, 6f, Theme.card());
                // Rows with buttons end their text 8 px before the buttons; other rows run to 20
                // px inside the right edge.
                int limit = r.limit > 0 ? r.limit - 8 : this.px + this.pw - 20;
                // The right column is as wide as its text, but at least 50 px when a bar is drawn,
                // so "3/5" gets a 50 px bar.
                float rw = r.right.isEmpty() ? 0 : Math.max(Render.width(r.right), r.bar >= 0 ? 50 : 0);
                float rx = limit - rw;
                // The left text is trimmed to end 10 px before the right column.
                Render.text(Render.trim(r.left, (int) (rx - 10 - (this.px + 20))), this.px + 20, r.y + 8, 0xFFF4F6FB, false);
                if (!r.right.isEmpty())
                {
                    // With a bar, the text moves up to y+4 so the bar fits below it at y+15.
                    Render.text(r.right, rx, r.y + (r.bar >= 0 ? 4 : 8), 0xFFB3BFD1, false);
                    if (r.bar >= 0)
                    {
                        Render.rect(rx, r.y + 15, rw, 3, 0x22FFFFFF);
                        // The fill is at least 3 px wide, so zero wins still shows; 50 px × 0.6
                        // gives 30 px.
                        Render.rounded(rx, r.y + 15, Math.max(3, rw * r.bar), 3, 1.5f, Theme.accent());
                    }
                }
            }
        }

        // Footer line, trimmed to the panel width.
        Render.text(Render.trim(tr("Kein privater Chat – schreibt euch über die Freundesliste. "
            + "Beenden geht jederzeit.", "No private chat – talk via your friend list. "
            + "You can end a link any time."), this.pw - 32), this.px + 16, this.py + this.ph - 18, 0xFFB3BFD1, false);

        // Buttons are drawn last, on top of the cards.
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
