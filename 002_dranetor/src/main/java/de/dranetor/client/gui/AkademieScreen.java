/*
 * Lists the academy lessons on the left and shows the selected lesson's text, mini drill and
 * practice status on the right, with buttons to start the drill, mark the lesson read, or go back.
 * The selected index is the only selection state: clicking a row changes it and rebuilds the
 * buttons, so the mark-read button matches that lesson. The row geometry fields are written during
 * drawing and read by click handling, so hit tests use the last drawn layout.
 */
package de.dranetor.client.gui;

import de.dranetor.client.ascy.AscyWidget;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.module.general.Akademie;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/** ASCEND-Akademie: Lektionen mit Mini-Übung. */
public final class AkademieScreen extends GuiScreen {
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }


    private final GuiScreen parent;
    private final AscyWidget ascy = new AscyWidget();
    private int px, py, pw, ph;
    private int selected;
    /**
     * Zero before the first draw, so clicks on the list hit nothing until then.
     */
    private float lx, ly, lw, lh;

    public AkademieScreen(GuiScreen parent) {
        this.parent = parent;
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73866_w_() {
        // Panel up to 560 × 380 with 8-pixel margins, centred on the screen.
        pw = Math.min(field_146294_l - 16, 560);
        ph = Math.min(field_146295_m - 16, 380);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        field_146292_n.clear();
        field_146292_n.add(new RoundButton(0, px + pw - 78, py + 8, 70, 20, tr("Zurück", "Back")));
        List<Akademie.Lesson> list = Akademie.lessons();
        // Needs selected to be a valid index into the lesson list; it starts at 0.
        Akademie.Lesson sel = list.get(selected);
        boolean done = Akademie.isDone(sel.id);
        field_146292_n.add(new RoundButton(1, px + 180, py + ph - 56, 190, 22, tr("Mini-Übung starten", "Start mini drill")));
        field_146292_n.add(new RoundButton(2, px + 180, py + ph - 30, 190, 22,
                done ? tr("✔ Gelesen", "✔ Read") : tr("Als gelesen markieren", "Mark as read")));
        // Index 2 is the mark-read button, the third one added, disabled once the lesson is done.
        field_146292_n.get(2).field_146124_l = !done;
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        List<Akademie.Lesson> list = Akademie.lessons();
        if (button.field_146127_k == 0) field_146297_k.func_147108_a(parent);
        else if (button.field_146127_k == 1) Akademie.startPractice(list.get(selected).id);
        else if (button.field_146127_k == 2) {
            Akademie.complete(list.get(selected).id);
            // Rebuilds so the button switches to the read label and becomes disabled.
            func_73866_w_();
        }
    }

    @Override
    protected void func_73869_a(char typed, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(parent);
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        super.func_73864_a(mx, my, button);
        // Only the left button selects rows.
        if (button != 0) {
            return;
        }
        List<Akademie.Lesson> list = Akademie.lessons();
        for (int i = 0; i < list.size(); i++) {
            float y = ly + i * lh;
            // Clicking the row that is already selected neither plays the sound nor rebuilds.
            if (mx >= lx && mx < lx + lw && my >= y && my < y + lh && selected != i) {
                selected = i;
                UiSound.play("tab_wechsel");
                func_73866_w_();
            }
        }
    }

    @Override
    public void func_73863_a(int mx, int my, float partialTicks) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(px, py, pw, ph, 12, 245);

        List<Akademie.Lesson> list = Akademie.lessons();
        int done = Akademie.doneCount();
        String head = tr("ASCEND-AKADEMIE · ", "ASCEND ACADEMY · ") + done + "/" + list.size();
        Render.textScaledShadow("\u00a7l" + head, px + 16, py + 12, 1.1f, 0xFFFFFFFF);
        if (Akademie.allDone()) {
            String title = tr("Titel: Absolvent", "Title: Graduate");
            // The badge ends 10 px left of the Back button at pw - 78; its width is the title plus
            // 16, and the text is inset by 8.
            Render.rounded(px + pw - 78 - Render.width(title) - 26, py + 10,
                    Render.width(title) + 16, 16, 8, Render.withAlpha(0xFFFACC15, 60));
            Render.text("\u00a76" + title, px + pw - 78 - Render.width(title) - 18, py + 14, 0xFFFFFFFF, false);
        }

        lx = px + 14;
        ly = py + 36;
        lw = 150;
        lh = 36;
        for (int i = 0; i < list.size(); i++) {
            Akademie.Lesson l = list.get(i);
            float y = ly + i * lh;
            boolean hover = mx >= lx && mx < lx + lw && my >= y && my < y + lh;
            boolean active = i == selected;
            boolean lDone = Akademie.isDone(l.id);
            if (active) {
                Render.rounded(lx, y + 1, lw, lh - 3, 8, Render.withAlpha(Theme.accent(), 40));
            } else if (hover) {
                Render.rounded(lx, y + 1, lw, lh - 3, 8, 0x14FFFFFF);
            }
            // Green for done lessons, which takes precedence, accent for the selected one, grey
            // otherwise.
            int iconColor = lDone ? 0xFF4ADE80 : active ? Theme.accent() : 0xFF7A8699;
            Icons.draw(l.icon, lx + 8, y + lh / 2f - 8, 16, iconColor);
            Render.text((active ? "\u00a7f" : "\u00a77") + (i + 1) + ". " + l.title(),
                    lx + 30, y + 7, 0xFFFFFFFF, false);
            if (lDone) Render.text("\u00a7g\u2714", lx + lw - 16, y + 7, 0xFFFFFFFF, false);
        }
        Render.rect(px + 172, py + 36, 1, ph - 36 - 14, 0x33FFFFFF);

        Akademie.Lesson sel = list.get(selected);
        float dx = px + 188, dy = py + 40, dw = pw - 188 - 16;
        Icons.draw(sel.icon, dx, dy, 22, Theme.accent());
        Render.textScaledShadow("\u00a7l" + sel.title(), dx + 30, dy + 2, 1.15f, 0xFFFFFFFF);
        Render.text(Akademie.practiced(sel.id)
                        ? tr("\u00a7gPraxis nachgewiesen", "\u00a7gPractice verified")
                        : tr("Praxis noch offen", "Practice pending"),
                dx, py + ph - 72, 0xFFB3BFD1, false);
        List<String> lines = Render.font().func_78271_c(sel.text(), (int) dw);
        // The description shows at most 8 wrapped lines, and the drill below shows at most 3.
        for (int i = 0; i < lines.size() && i < 8; i++) {
            Render.text("\u00a77" + lines.get(i), dx, dy + 26 + i * 10, 0xFFFFFFFF, false);
        }
        // The drill starts 10 px below the last shown line; 5 lines give dy + 26 + 50 + 10 = dy +
        // 86.
        float uy = dy + 26 + Math.min(lines.size(), 8) * 10 + 10;
        List<String> uLines = Render.font().func_78271_c(
                tr("Mini-Übung: ", "Mini drill: ") + sel.uebung(), (int) dw - 100);
        for (int i = 0; i < uLines.size() && i < 3; i++) {
            Render.text((i == 0 ? "\u00a7e" : "\u00a77") + uLines.get(i), dx, uy + i * 10, 0xFFFFFFFF, false);
        }
        // Drawn before the buttons, so the buttons paint over it.
        ascy.draw(px + pw - 36, py + ph - 70, 46, mx, my, true);
        super.func_73863_a(mx, my, partialTicks);
    }
}
