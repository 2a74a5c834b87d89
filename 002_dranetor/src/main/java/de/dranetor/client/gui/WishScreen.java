/*
 * Lists wishes page by page with their status and vote buttons, and switches in place to a form
 * for suggesting a new one; the form flag decides which layout the rebuild creates. Toggling the
 * form, paging, scrolling and a new list from Wishes all go through that rebuild. The rebuild
 * re-reads Wishes.wishes(), recreates the buttons and text fields, and clamps the page. Each tick
 * refreshes Wishes and rebuilds the list view when the returned list object changes. Drawing uses
 * the fields set by the last rebuild.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.Wishes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Liste der Wünsche mit Status und Stimmen; dieselbe Ansicht wird zum Vorschlagsformular. */
public final class WishScreen extends GuiScreen {

    /**
     * Row pitch of the list; each row box is 22 high, which leaves a 2 px gap.
     */
    private static final int ROW = 24;

    /**
     * Shown as the description limit in the form's character counter.
     */
    private static final int TEXT_CLIENT_MAX = 200;

    private final GuiScreen parent;

    private int px;
    private int py;
    private int pw;
    private int ph;

    /**
     * Zero-based page index. Buttons and the wheel may push it out of range; the next rebuild
     * clamps it.
     */
    private int page;
    /**
     * Set only by a list-mode rebuild and reused by drawing; a form-mode rebuild returns before
     * touching it.
     */
    private int rowsPerPage;
    private boolean form;
    /**
     * shown is a copy used for the rows and the vote ids. last keeps the exact list object from
     * Wishes, so the tick method can detect a new list by reference.
     */
    private List<Wishes.Wish> shown = new ArrayList<Wishes.Wish>();
    private List<Wishes.Wish> last;

    private GuiTextField title;
    private GuiTextField text;

    public WishScreen(GuiScreen parent) {
        this.parent = parent;
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    /** Öffnet direkt das Formular statt der Liste. */
    public WishScreen debugForm() {
        this.form = true;
        return this;
    }

    /**
     * Together with listBottom this bounds the list area. With ph 310 the area is 206 high, which
     * gives 8 rows of 24.
     */
    private int listTop() {
        return py + 58;
    }

    private int listBottom() {
        return py + ph - 46;
    }

    @Override
    public void func_73866_w_() {
        // Key repeat is switched on for typing and switched off again in the close handler below.
        Keyboard.enableRepeatEvents(true);
        pw = Math.min(this.field_146294_l - 20, 460);
        ph = Math.min(this.field_146295_m - 16, 310);
        px = (this.field_146294_l - pw) / 2;
        py = (this.field_146295_m - ph) / 2;
        this.field_146292_n.clear();
        // The fields are dropped and recreated on every rebuild, so typed text does not survive a
        // rebuild.
        this.title = null;
        this.text = null;
        this.last = Wishes.wishes();
        this.shown = new ArrayList<Wishes.Wish>(last);

        this.field_146292_n.add(new RoundButton(0, px + pw - 78, py + 8, 70, 20,
                tr("Zurück", "Back")));
        if (form) {
            this.title = new RoundButton.Field(1, this.field_146289_q,
                    px + 16, py + 84, pw - 32, 16);
            this.title.func_146203_f(60);
            this.title.func_146195_b(true);
            this.text = new RoundButton.Field(2, this.field_146289_q,
                    px + 16, py + 126, pw - 32, 16);
            this.text.func_146203_f(200);
            this.field_146292_n.add(new RoundButton(3, px + 16, py + 156, 120, 20,
                    "§l" + tr("Vorschlagen", "Suggest")));
            this.field_146292_n.add(new RoundButton(4, px + 140, py + 156, 90, 20,
                    tr("Abbrechen", "Cancel")));
            // Form mode stops here, so no vote or page buttons exist and rowsPerPage keeps its
            // earlier value.
            return;
        }
        // The label is bold only while suggestions are left; the button is not disabled, and the
        // quota is checked again in the click handler.
        this.field_146292_n.add(new RoundButton(5, px + pw - 78 - 134, py + 8, 130, 20,
                Wishes.left() > 0
                        ? "§l" + tr("Neuer Vorschlag", "New suggestion")
                        : tr("Neuer Vorschlag", "New suggestion")));
        rowsPerPage = Math.max(1, (listBottom() - listTop()) / ROW);
        // Ceiling division with at least one page. For example, 17 wishes at 8 rows give (17 + 7)
        // / 8 = 3 pages, and page is clamped to 0..2; an empty list still counts as one page.
        int pages = Math.max(1, (shown.size() + rowsPerPage - 1) / rowsPerPage);
        page = Math.max(0, Math.min(page, pages - 1));
        for (int i = 0; i < rowsPerPage; i++) {
            int idx = page * rowsPerPage + i;
            if (idx >= shown.size()) {
                break;
            }
            Wishes.Wish w = shown.get(idx);
            // Stimmen bekommt man nicht auf die eigenen und nicht auf fertige.
            if (!w.own && !w.status.equals("fertig")) {
                // The id is 100 plus the absolute index into shown, not the row, so the handler
                // can look the wish up directly.
                this.field_146292_n.add(new RoundButton(100 + idx, px + 16, listTop() + i * ROW + 2,
                        50, 20, (w.voted ? "§g" : "") + "▲ " + w.votes));
            }
        }
        if (pages > 1) {
            this.field_146292_n.add(new RoundButton(6, px + pw - 16 - 56, py + ph - 24, 26, 18, "◀"));
            this.field_146292_n.add(new RoundButton(7, px + pw - 16 - 26, py + ph - 24, 26, 18, "▶"));
        }
    }

    @Override
    public void func_146281_b() {
        super.func_146281_b();
        Keyboard.enableRepeatEvents(false);
    }

    private void send() {
        // Both texts are checked after trimming: the title needs at least 3 characters and the
        // description at least 10. In list mode title is null, so the check fails before text is
        // used.
        if (title == null || title.func_146179_b().trim().length() < 3 || text.func_146179_b().trim().length() < 10) {
            Wishes.setNotice(tr("Titel mindestens 3 und Beschreibung mindestens 10 Zeichen.",
                    "Title at least 3 and description at least 10 characters."));
            return;
        }
        // The callback may run after the user has moved on. It rebuilds into the list only when
        // the submission succeeded and field_71462_r is still this screen.
        Wishes.submit(title.func_146179_b().trim(), text.func_146179_b().trim(), ok -> {
            if (ok && this.field_146297_k.field_71462_r == this) {
                this.form = false;
                this.func_73866_w_();
            }
        });
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Clearing first means a notice stays only if this click sets a new one.
        Wishes.clearNotice();
        if (button.field_146127_k == 0) {
            this.field_146297_k.func_147108_a(parent);
        } else if (button.field_146127_k == 3) {
            send();
        } else if (button.field_146127_k == 4) {
            form = false;
            this.func_73866_w_();
        } else if (button.field_146127_k == 5) {
            if (Wishes.left() <= 0) {
                Wishes.setNotice(tr("Diese Woche hast du schon 3 Vorschläge gemacht. Nächste Woche gern wieder!",
                        "You've made 3 suggestions this week. Come back next week!"));
                return;
            }
            form = true;
            this.func_73866_w_();
        } else if (button.field_146127_k == 6) {
            // Page is not bounds-checked here; the rebuild clamps it, so pressing back on page 0
            // stays on page 0.
            page--;
            this.func_73866_w_();
        } else if (button.field_146127_k == 7) {
            page++;
            this.func_73866_w_();
        } else if (button.field_146127_k >= 100 && button.field_146127_k - 100 < shown.size()) {
            Wishes.vote(shown.get(button.field_146127_k - 100).id);
        }
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws java.io.IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            // In the form, Escape returns to the list; only in the list does it leave for the
            // parent screen.
            if (form) {
                form = false;
                this.func_73866_w_();
            } else {
                this.field_146297_k.func_147108_a(parent);
            }
            return;
        }
        if (!form) {
            return;
        }
        if (keyCode == Keyboard.KEY_TAB) {
            // Tab moves focus to the description only when the title had it; in every other case
            // the title gets focus.
            boolean titleFocused = title.func_146206_l();
            title.func_146195_b(!titleFocused);
            text.func_146195_b(titleFocused);
            return;
        }
        // Enter submits only from the description; in the title it goes to that field like any
        // other key.
        if ((keyCode == Keyboard.KEY_RETURN || keyCode == Keyboard.KEY_NUMPADENTER) && text.func_146206_l()) {
            send();
            return;
        }
        if (title.func_146206_l()) {
            title.func_146201_a(typedChar, keyCode);
        } else if (text.func_146206_l()) {
            text.func_146201_a(typedChar, keyCode);
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws java.io.IOException {
        if (form) {
            // Clicks go to both fields so the clicked one can take focus.
            title.func_146192_a(mouseX, mouseY, mouseButton);
            text.func_146192_a(mouseX, mouseY, mouseButton);
        }
        super.func_73864_a(mouseX, mouseY, mouseButton);
    }

    @Override
    public void func_146274_d() throws java.io.IOException {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0 && !form) {
            // Wheel up goes back one page and wheel down goes forward one; the rebuild clamps any
            // overshoot.
            page += wheel > 0 ? -1 : 1;
            this.func_73866_w_();
        }
    }

    @Override
    public void func_73876_c() {
        // Polled every tick. Outside the form, a changed list reference triggers a full rebuild,
        // which also re-clamps the page.
        Wishes.refresh(true);
        if (title != null) {
            title.func_146178_a();
            text.func_146178_a();
        }
        // The form is never rebuilt here, because a rebuild would recreate the fields and discard
        // the typed text.
        if (!form && Wishes.wishes() != last) {
            this.func_73866_w_();
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        Theme.backdrop(this.field_146294_l, this.field_146295_m, -1442511091);
        Theme.window(px, py, pw, ph, 12, 245);
        Theme.title(tr("Wünsche", "Wishes"), px + 16, py + 14, 1.3f);
        // Until Wishes reports known, only the loading line and the buttons are drawn.
        if (!Wishes.known()) {
            Render.text(tr("Wird geladen …", "Loading …"), px + 16, py + 44, -4997167, false);
            super.func_73863_a(mouseX, mouseY, partialTicks);
            return;
        }
        if (form) {
            Render.text(Render.trim(tr("Erscheint nach Freigabe durch Mira · noch ",
                    "Appears once Mira approves it · ") + Wishes.left() + tr(" von ", " of ")
                    + Wishes.max() + tr(" diese Woche", " left this week"), pw - 32),
                    px + 16, py + 38, -4997167, false);
            int length = this.title.func_146179_b().length();
            Render.text(tr("Titel", "Title") + " (" + length + "/" + 60 + ")",
                    px + 16, py + 70, -723205, false);
            length = this.text.func_146179_b().length();
            Render.text(tr("Beschreibung – kurz, was und warum",
                    "Description – short, what and why")
                    + " (" + length + "/" + TEXT_CLIENT_MAX + ")",
                    px + 16, py + 112, -723205, false);
            this.title.func_146194_f();
            this.text.func_146194_f();
            Render.text(tr("Bitte ohne Links. Mehr Platz für Details gibt es auf der Website unter „Wünsche“.",
                    "Please no links. More room for details on the website under “Wishes”."),
                    px + 16, py + 190, -4997167, false);
            drawNotice(py + ph - 18);
            super.func_73863_a(mouseX, mouseY, partialTicks);
            return;
        }

        Render.text(tr("Stimm für Ideen ab oder schlag selbst etwas vor – eine Stimme je Wunsch.",
                "Vote for ideas or suggest your own – one vote per wish."),
                px + 16, py + 38, -4997167, false);

        Wishes.Wish hover = null;
        if (shown.isEmpty()) {
            Render.text(tr("Noch keine freigegebenen Vorschläge – mach den Anfang!",
                    "No approved suggestions yet – be the first!"),
                    px + 16, listTop() + 6, -4997167, false);
        }
        for (int i = 0; i < rowsPerPage; i++) {
            int idx = page * rowsPerPage + i;
            if (idx >= shown.size()) {
                break;
            }
            Wishes.Wish w = shown.get(idx);
            int y = listTop() + i * ROW;
            // The hover area covers the row box, which is 2 px shorter than the row pitch; the
            // hovered wish feeds the info text below.
            boolean over = mouseX >= px + 12 && mouseX < px + pw - 12
                    && mouseY >= y && mouseY < y + ROW - 2;
            if (over) {
                hover = w;
            }
            Theme.box(px + 12, y, pw - 24, ROW - 2, 6, over ? Theme.cardHover() : Theme.card());
            String st = Wishes.statusName(w.status);
            float stx = px + pw - 20 - Render.width(st);
            // The title starts after the 50 px vote button (which ends at px + 66) when there is
            // one, otherwise at px + 20. It is trimmed to end 10 px before the right-aligned
            // status.
            int tx = px + (w.own || w.status.equals("fertig") ? 20 : 72);
            Render.text(Render.trim(w.title, (int) (stx - tx - 10)), tx, y + 8, -723205, false);
            Render.text(st, stx, y + 8, Wishes.statusColor(w.status), false);
        }

        // The user's own rejected wish with a non-empty reason shows that reason; any other
        // hovered wish shows its text; with no hover, nothing is shown.
        String info = hover == null ? ""
                : hover.own && hover.status.equals("rejected") && !hover.reason.isEmpty()
                        ? tr("Grund: ", "Reason: ") + hover.reason
                        : hover.text;
        if (!info.isEmpty()) {
            List<String> lines = Render.font().func_78271_c(info, pw - 32);
            for (int l = 0; l < Math.min(2, lines.size()); l++) {
                Render.text(lines.get(l), px + 16, py + ph - 44 + l * 11, -4997167, false);
            }
        } else if (Wishes.notice().isEmpty()) {
            Render.text(Wishes.left() + tr(" von ", " of ") + Wishes.max()
                    + tr(" eigenen Vorschlägen diese Woche frei.", " of your own suggestions free this week."),
                    px + 16, py + ph - 18, -4997167, false);
        }
        drawNotice(py + ph - 18);

        // The page count uses the same formula as the rebuild; the label is right-aligned just
        // left of the arrow buttons.
        int pages = Math.max(1, (shown.size() + rowsPerPage - 1) / rowsPerPage);
        if (pages > 1) {
            String pageLabel = (page + 1) + "/" + pages;
            Render.text(pageLabel, px + pw - 16 - 62 - Render.width(pageLabel),
                    py + ph - 20, -4997167, false);
        }
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    private void drawNotice(int y) {
        String notice = Wishes.notice();
        if (!notice.isEmpty()) {
            Render.text(Render.trim(notice, pw - 100), px + 16, y, Style.accText(), false);
        }
    }
}
