/*
 * Shows the Jarvis conversation as pages of wrapped text, with an input field for new questions
 * and buttons for voice, help, clearing history and paging. update rebuilds the wrapped line list
 * from client.jarvis().lines() and stores the module's revision. method_25393 calls update again
 * whenever that revision has moved, so replies that arrive later appear without any user action.
 * Pages count backwards from the newest lines, so page 0 is the end of the conversation.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.jarvis.JarvisModule;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5481;

import org.lwjgl.glfw.GLFW;

public final class JarvisScreen extends class_437 {
    private final AscendClient client;
    private final class_437 back;
    private class_342 input;
    /**
     * Mirrors the input field so unsent text survives the rebuild that the voice toggle triggers.
     */
    private String draft = "";
    private int x;
    private int w;
    private int page;
    private List<class_5481> lines = List.of();
    private long revision = -1;

    public JarvisScreen(AscendClient client, class_437 back) {
        super(class_2561.method_43470("Jarvis"));
        this.client = client;
        this.back = back;
    }

    private void button(int bx, int y, int bw, String name, Runnable run) {
        method_37063(new AscendButton(bx, y, bw, 20, class_2561.method_43470(name), b -> run.run()));
    }

    @Override
    protected void method_25426() {
        w = Math.min(640, field_22789 - 36);
        x = (field_22789 - w) / 2;
        input = method_37063(new class_342(field_22793, x, field_22790 - 80, w - 76, 20, class_2561.method_43470("Frage an Jarvis")));
        input.method_1880(500);
        input.method_1852(draft);
        input.method_1863(text -> draft = text);
        input.method_47404(class_2561.method_43470("Rang, Lobby, Karriere, Hilfe …"));
        button(x + w - 72, field_22790 - 80, 72, "Senden", this::send);
        button(x, field_22790 - 106, (w - 8) / 3, "Stimme: " + (client.jarvis().voice.on() ? "An" : "Aus"), () -> {
            client.jarvis().voice.toggle(); method_41843();
        });
        // There is no update call here; the answer shows once method_25393 sees a changed
        // revision.
        button(x + (w + 4) / 3, field_22790 - 106, (w - 8) / 3, "Hilfe", () -> client.jarvis().ask("Hilfe"));
        button(x + 2 * (w + 4) / 3, field_22790 - 106, (w - 8) / 3, "Verlauf leeren", () -> {
            client.jarvis().clear(); page = 0; update();
        });
        // ← moves to older lines by raising page, and update clamps it to the oldest page.
        button(x, field_22790 - 54, 46, "←", () -> { ++page; update(); });
        button(x + w - 46, field_22790 - 54, 46, "→", () -> { page = Math.max(0, page - 1); update(); });
        button(x, field_22790 - 28, w, "Zurück", this::method_25419);
        update();
    }

    private void send() {
        client.jarvis().ask(input.method_1882());
        draft = "";
        input.method_1852("");
        page = 0;
        update();
    }

    /**
     * Each entry gets a Du or Jarvis prefix and is wrapped to the panel width. page is then
     * clamped against the new line count: for example, 45 lines at 20 rows allow pages 0 to (45 -
     * 1) / 20 = 2.
     */
    private void update() {
        ArrayList<class_5481> out = new ArrayList<>();
        for (JarvisModule.Line line : client.jarvis().lines())
            out.addAll(field_22793.method_1728(class_2561.method_43470((line.user() ? "Du: " : "Jarvis: ") + line.text()), w));
        lines = List.copyOf(out);
        final int rows = Math.max(1, (field_22790 - 158) / 12);
        page = Math.min(page, Math.max(0, (lines.size() - 1) / rows));
        revision = client.jarvis().revision();
    }

    @Override
    public void method_25393() {
        if (revision != client.jarvis().revision()) update();
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // Enter sends only when the input field has focus. Returning true keeps super.method_25404
        // from handling the same key.
        if (event.comp_4795() == GLFW.GLFW_KEY_ENTER && input.method_25370()) {
            send();
            return true;
        }
        return super.method_25404(event);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        graphics.method_25294(0, 0, field_22789, field_22790, MenuTheme.bg0);
        graphics.method_51433(field_22793, "Jarvis", x, 18, MenuTheme.TEXT, false);
        final int rows = Math.max(1, (field_22790 - 158) / 12);
        final int end = Math.max(0, lines.size() - page * rows);
        final int start = Math.max(0, end - rows);
        for (int i = start; i < end; ++i) graphics.method_51430(field_22793, lines.get(i), x, 44 + (i - start) * 12, MenuTheme.TEXT, false);
        graphics.method_51433(field_22793, field_22793.method_27523(client.jarvis().status(), w - 100), x + 52, field_22790 - 48, MenuTheme.DESC, false);
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(back);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
