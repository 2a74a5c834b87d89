/*
 * Takes the path to a .replay.gz from a text field and hands it to client.importer(), whose status
 * text is drawn near the bottom of the panel. A second button opens the training world with the
 * sparring drill. The input's listener stores the typed path in a field so it survives rebuilds of
 * the widgets.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.training.TrainingRules;

import java.nio.file.Path;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public final class LegacyImportScreen extends class_437 {
    private final AscendClient client;
    private final class_437 back;
    private String path = "";
    private int x;
    private int w;

    public LegacyImportScreen(AscendClient client, class_437 back) {
        super(class_2561.method_43470("1.8.9-3D-Replay importieren"));
        this.client = client;
        this.back = back;
    }

    private void button(int y, String label, Runnable run) {
        method_37063(new AscendButton(x + 12, y, w - 24, 22, class_2561.method_43470(label), b -> run.run()));
    }

    @Override protected void method_25426() {
        w = Math.min(640, field_22789 - 24); x = (field_22789 - w) / 2;
        class_342 input = method_37063(new class_342(field_22793, x + 12, 60, w - 24, 22, class_2561.method_43470("Pfad zur .replay.gz")));
        input.method_1880(500); input.method_1852(path); input.method_47404(class_2561.method_43470("Vollständiger Pfad zur .replay.gz"));
        input.method_1863(text -> path = text);
        // Importieren and Trainingswelt split the row into two halves, with a 4 px gap between
        // them inside the 12 px side margins.
        method_37063(new AscendButton(x + 12, 96, (w - 28) / 2, 22, class_2561.method_43470("Importieren"), b -> {
            // Surrounding whitespace is stripped before Path.of, which throws InvalidPathException
            // for malformed text. That exception, and any exception from start, is reported
            // through invalidPath instead of escaping the click handler.
            try { client.importer().start(Path.of(path.strip())); }
            catch (Exception e) { client.importer().invalidPath(); }
        }));
        method_37063(new AscendButton(x + 16 + (w - 28) / 2, 96, (w - 28) / 2, 22, class_2561.method_43470("Trainingswelt"), b -> client.openTraining(TrainingRules.Drill.SPARRING)));
        button(field_22790 - 36, "Zurück", this::method_25419);
    }

    @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        // Draws the panel background plus a 2 px accent strip along its top edge.
        graphics.method_25294(x, 12, x + w, field_22790 - 12, MenuTheme.bg0); graphics.method_25294(x, 12, x + w, 14, MenuTheme.acc);
        graphics.method_51433(field_22793, "1.8.9-3D-Replay importieren", x + 12, 24, MenuTheme.TEXT, false);
        graphics.method_51433(field_22793, "Dateipfad", x + 12, 45, MenuTheme.DESC, false);
        int y = 132;
        for (class_5481 line : field_22793.method_1728(class_2561.method_43470("Importiert .replay.gz v1–6: Karte und Spielerbewegungen. Öffne dafür eine eigene Trainingswelt. Die Quelle bleibt erhalten. .ascr-Paketreplays und POV-Videos werden nicht importiert."), w - 24)) {
            // Stops the wrapped description before it reaches the status line at height - 56. With
            // height 240 the limit is 165, so lines at 132, 143, 154 and 165 are drawn and the
            // next one is dropped.
            if (y > field_22790 - 75) break;
            graphics.method_51430(field_22793, line, x + 12, y, MenuTheme.DESC, false); y += 11;
        }
        graphics.method_51433(field_22793, field_22793.method_27523(client.importer().status(), w - 24), x + 12, field_22790 - 56, MenuTheme.TEXT, false);
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    @Override public void method_25419() { field_22787.method_1507(back); }
    @Override public boolean method_25421() { return false; }
}
