/*
 * Lists the players in the current lobby with their stats, one text line each, under a summary
 * line from the lobby module. method_25426 builds the lines and buttons from the module's current
 * data. method_25393 re-runs it once a second, so the list keeps refreshing while the page field
 * persists across rebuilds.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.modern.AscendClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class LobbyScreen extends class_437 {
    private final AscendClient client;
    private final class_437 back;
    private int x;
    private int w;
    private int page;
    private List<String> lines = List.of();
    private long next;

    public LobbyScreen(AscendClient client, class_437 back) {
        super(class_2561.method_43470("Live-Lobby-Statistiken"));
        this.client = client;
        this.back = back;
    }

    private void button(int bx, int y, int bw, String name, Runnable run) {
        method_37063(new AscendButton(bx, y, bw, 20, class_2561.method_43470(name), b -> run.run()));
    }

    @Override
    protected void method_25426() {
        w = Math.min(600, field_22789 - 36);
        x = (field_22789 - w) / 2;
        var module = client.lobby();
        ArrayList<String> out = new ArrayList<>();
        out.add(module.line());
        for (var p : module.players()) {
            // The local player, matched by the session UUID, gets no stats lookup.
            if (p.id().equals(field_22787.method_1548().method_44717())) { out.add(p.name() + " · Du"); continue; }
            PlayerStats s = module.cache.get(p.id());
            // Full stats need a cached entry whose isOk holds. Otherwise the star value is shown,
            // and only if that is also missing is the player marked unknown. Locale.ROOT keeps the
            // decimal point fixed, so an FKDR of 2.5 prints as 2.50 under any default locale.
            out.add(p.name() + " · " + (s != null && s.isOk()
                    ? s.level + "✫ · FKDR " + String.format(Locale.ROOT, "%.2f", s.fkdr()) + " · " + s.wins + " Siege"
                    : p.star() != null ? p.star() + "✫ · nur Sterne" : "Statistik unbekannt"));
        }
        lines = List.copyOf(out);
        // Height 300 gives (300 - 151) / 14 = 10 rows, and 23 lines then make last = 22 / 10 = 2.
        // page is pulled back if the list shrank since the last rebuild.
        final int rows = Math.max(1, (field_22790 - 151) / 14);
        final int last = Math.max(0, (lines.size() - 1) / rows);
        page = Math.max(0, Math.min(page, last));
        button(x, field_22790 - 88, w, "Online-Abfragen: " + (module.online.on() ? "An" : "Aus"), () -> { module.online.toggle(); method_41843(); });
        button(x, field_22790 - 62, 46, "←", () -> { page = Math.max(0, page - 1); method_41843(); });
        // last is fixed at rebuild time, and rebuilds happen each second, so the bound follows the
        // list size.
        button(x + w - 46, field_22790 - 62, 46, "→", () -> { page = Math.min(last, page + 1); method_41843(); });
        button(x, field_22790 - 30, w, "Zurück", this::method_25419);
        // Sets the next deadline for method_25393. Each rebuild moves it one second ahead, which
        // gives a steady one-second refresh cycle.
        next = System.nanoTime() + 1_000_000_000L;
    }

    @Override
    public void method_25393() {
        if (System.nanoTime() >= next) method_41843();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        graphics.method_25294(0, 0, field_22789, field_22790, MenuTheme.bg0);
        graphics.method_51433(field_22793, "Live-Lobby-Statistiken", x, 18, MenuTheme.TEXT, false);
        final int rows = Math.max(1, (field_22790 - 151) / 14);
        for (int i = 0; i < rows && page * rows + i < lines.size(); ++i)
            graphics.method_51433(field_22793, field_22793.method_27523(lines.get(page * rows + i), w), x, 52 + i * 14, MenuTheme.TEXT, false);
        graphics.method_51433(field_22793, field_22793.method_27523(client.lobby().status(), w), x, field_22790 - 41, MenuTheme.DESC, false);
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
