/*
 * Shows a centred window with a heading, a fixed version line, a wrapped thanks text, counts read
 * from a bundled properties file, and three non-live AscyWidget sketches in a row. The constructor
 * loads the properties and sets up the sketches once. func_73866_w_ recomputes the layout and the
 * wrapped text on each resize, and func_73863_a stacks the text from a running y offset above the
 * sketches.
 */
package de.dranetor.client.gui;

import de.dranetor.client.ascy.AscyWidget;
import de.dranetor.client.core.Lang;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/**
 * Behind-the-scenes screen: version, thanks, build numbers and three Ascy sketches.
 */
public final class DeveloperRoomScreen extends GuiScreen {

    private final GuiScreen parent;
    /**
     * Filled from build-info.properties. Any missing key is shown as "?".
     */
    private final Properties facts = new Properties();
    private final AscyWidget[] sketches = {new AscyWidget(), new AscyWidget(), new AscyWidget()};

    private int x, y, w, h;
    private List<String> creditLines;
    private List<String> numberLines;
    private String heading, studies, version;

    public DeveloperRoomScreen(GuiScreen parent) {
        this.parent = parent;
        // A missing resource leaves facts empty, and an IOException is ignored, so every count
        // falls back to "?".
        try {
            try (InputStream in = getClass().getResourceAsStream("/assets/bwclient/build-info.properties")) {
                if (in != null) facts.load(in);
            }
        } catch (IOException ignored) {
            // The room is still the room without its numbers.
        }

        // Sketch i gets stage i+1 and expression i, so the three show different poses.
        for (int i = 0; i < sketches.length; i++) {
            sketches[i].live = false;
            sketches[i].pose.stage = i + 1;
            sketches[i].forceExpr = i;
        }
    }

    private static String tr(String deText, String en) {
        return Lang.tr(deText, en);
    }

    @Override public boolean func_73868_f() { return false; }

    @Override
    public void func_73866_w_() {
        // The window is capped at 440×270 and centred.
        w = Math.min(field_146294_l - 20, 440);
        h = Math.min(field_146295_m - 16, 270);
        x = (field_146294_l - w) / 2;
        y = (field_146295_m - h) / 2;

        heading = tr("Hinter den Kulissen", "Behind the scenes");
        studies = tr("Ascy-Studien", "Ascy studies");
        version = "Ascend 9.47.319 · Tobin";
        // Wrapped to w−28 to match the 14 px side margins.
        creditLines = Render.wrap(tr("Danke an alle, die Ascend testen und mitgestalten.",
                "Thanks to everyone who tests and shapes Ascend."), w - 28);

        // Each count is read with "?" as the default, so partial properties still produce a full
        // line.
        numberLines = Render.wrap(
                facts.getProperty("lines", "?") + tr(" Zeilen", " lines") + " · "
                        + facts.getProperty("modules", "?") + tr(" Modulklassen", " module classes") + " · "
                        + facts.getProperty("releases", "?") + " Releases", w - 28);

        field_146292_n.clear();
        field_146292_n.add(new RoundButton(0, x + 12, y + h - 30, 90, 20, tr("Zurück", "Back")));
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        // There is only the Back button, so any click returns to the parent.
        field_146297_k.func_147108_a(parent);
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        if (key == 1) field_146297_k.func_147108_a(parent);
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, y, w, h, 12f, 245);

        Theme.title(heading, x + 14, y + 14, 1.3f);
        Theme.box(x + w - 42, y + 12, 30, 30, 8f, Theme.card());
        Render.centered("A", x + w - 27, y + 23, -723205);

        Render.text(version, x + 14, y + 42, -4997167, false);
        // ty goes down 12 px per line. Number lines are drawn 8 px lower than ty, and the studies
        // label 20 px lower.
        int ty = y + 57;
        for (String line : creditLines) {
            Render.text(line, x + 14, ty, -4997167, false);
            ty += 12;
        }
        for (String line : numberLines) {
            Render.text(line, x + 14, ty + 8, -723205, false);
            ty += 12;
        }

        Render.text(studies, x + 14, ty + 20, -4997167, false);
        int sketchSize = 70;
        int sketchY = y + h - 82;
        for (int i = 0; i < sketches.length; i++) {
            // The sketches are centred at the quarter points of the window; with w 440 that is
            // 110, 220 and 330 px from x.
            float centre = x + w * (i + 1) / 4f;
            sketches[i].draw(centre, sketchY, sketchSize, mx, my, false);
        }

        super.func_73863_a(mx, my, pt);
    }
}
