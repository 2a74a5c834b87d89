/*
 * Shows the ranked and career progression menu with five tabs, rebuilding every widget whenever
 * the tab, page, selection or underlying data changes. Init reads the progression module's state
 * and turns it into a snapshot of text lines; on the history tab it builds one button per game
 * instead. It then adds the pager, action and back buttons, and render draws the current page of
 * lines under a status line. A game picked on the history tab replaces any tab's content with its
 * Elo breakdown until closing clears it. Tick rebuilds once per second and resets the view when
 * the progression owner changes.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.progression.ProgressLedger;
import de.dranetor.modern.progression.ProgressionModule;
import de.dranetor.modern.progression.RankedRules;
import de.dranetor.modern.social.FriendSession;
import de.dranetor.modern.social.Roles;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ProgressionScreen extends class_437 {
    private final AscendClient client;
    private final class_437 back;
    /**
     * Tab index: 0 is Ranked, 1 history, 2 missions, 4 league, and any other value (3) falls to
     * the career branch.
     */
    private int tab;
    /**
     * Zero-based page, clamped again on every init, so stale values from a longer list are safe.
     */
    private int page;
    private int x;
    private int w;
    /**
     * When non-empty this replaces the module status line in render; clicking a tab clears it.
     */
    private String message = "";
    /**
     * Owner captured at init; tick and render compare it with the module's current owner to detect
     * a switch.
     */
    private String owner = "";
    /**
     * System.nanoTime deadline for the next periodic rebuild.
     */
    private long next;
    private List<String> lines = List.of();
    /**
     * A history game whose breakdown is shown; non-null overrides the tab content.
     */
    private RankedRules.Game selected;

    public ProgressionScreen(AscendClient client, class_437 back) {
        super(class_2561.method_43470("Ranked & Karriere")); this.client = client; this.back = back;
    }

    private void button(int bx, int y, int width, String text, Runnable run) {
        method_37063(new AscendButton(bx, y, width, 20, class_2561.method_43470(text), btn -> run.run()));
    }

    /**
     * Flattens the games of all seasons and sorts them by id, highest first: ids 3, 7, 5 become 7,
     * 5, 3. The list is rebuilt on each call.
     */
    private List<RankedRules.Game> games() {
        ArrayList<RankedRules.Game> out = new ArrayList<>();
        for (RankedRules.Season season : client.progression().state().seasons) out.addAll(season.games);
        out.sort(Comparator.comparingLong((RankedRules.Game game) -> game.id).reversed());
        return out;
    }

    @Override protected void method_25426() {
        // Caps the panel at 640 px and keeps 18 px margins; a 854 px screen gives w=640, x=107.
        w = Math.min(640, field_22789 - 36);
        x = (field_22789 - w) / 2;
        ProgressionModule module = client.progression();
        try {
            // Refresh runs before owner and state are read so the lines match the latest data; any
            // exception jumps to the catch, which leaves only the back button.
            module.refresh(false); owner = module.owner(); RankedRules.State state = module.state();
            ArrayList<String> out = new ArrayList<>();
            String[] labels = {"Ranked", "Verlauf", "Missionen", "Karriere", "Liga"};
            // Tab i starts at i*(w+4)/5 and is (w-16)/5 wide; the local copy is needed for the
            // lambda, and a click resets page, selection and message before rebuilding.
            for (int i = 0; i < 5; i++) { int tab = i; button(x + i * (w + 4) / 5, 40, (w - 16) / 5, labels[i], () -> { this.tab = tab; page = 0; selected = null; message = ""; method_41843(); }); }
            if (selected != null) {
                // Index i of selected.parts is labelled by labelsParts[i]; zero parts are skipped.
                String[] labelsParts={"Platz / Ergebnis","Finals / Betten","Lobby","Gut gekämpft","Finale","Siegesserie","Erster Tagessieg","Wochenmission","Rangschutz / Puffer","Comeback","Abgänger-Schutz","Party"};
                out.add((selected.won?"Sieg":"Niederlage")+" · "+selected.map+" · "+selected.delta+" Elo");
                // A part of 12 prints as "Platz / Ergebnis: +12"; negatives keep their own minus
                // sign.
                for(int i=0;i<selected.parts.length;i++) if(selected.parts[i]!=0) out.add(labelsParts[i]+": "+(selected.parts[i]>=0?"+":"")+selected.parts[i]);
                out.add("Danach: "+selected.after+" Elo");
            } else if (tab == 0) {
                out.add(module.rankLine());
                String role = client.roles().own();
                if (!role.isEmpty()) out.add(Roles.label(role, false));
                out.add("Saison " + state.current().number + " · Höchststand " + state.current().peak + " Elo");
                out.add("Serie " + state.streak + " · Beste " + state.bestStreak + " · Schutz " + state.shield);
                out.add("Pause: " + (module.paused() ? "An" : "Aus") + " · " + state.current().unrated + " ungewertete Runden");
                // A negative goal means none is set; otherwise it indexes RankedRules.TIERS.
                int g = module.ledger.goal(owner, System.currentTimeMillis());
                out.add(g < 0 ? "Kein Saisonziel" : "Saisonziel: " + RankedRules.TIERS[g]);
                if (!module.preview().isEmpty()) out.add(module.preview());
            } else if (tab == 1) {
                // Rows are 24 px tall starting at y=72; a 480 px screen fits (480-170)/24 = 12,
                // and there is never fewer than one.
                int rows = Math.max(1, (field_22790 - 170) / 24);
                List<RankedRules.Game> games = games();
                // With 25 games and 12 rows the last page is 24/12 = 2, so the page is kept within
                // 0..2.
                page = Math.max(0, Math.min(page, Math.max(0, (games.size() - 1) / rows)));
                // Each game button's label is trimmed to w-12; a click selects the game and resets
                // the page so the breakdown starts at its top.
                for (int i = 0; i < rows && page * rows + i < games.size(); i++) { RankedRules.Game g = games.get(page * rows + i); button(x, 72 + i * 24, w, field_22793.method_27523((g.won ? "Sieg" : "Niederlage") + " · " + g.map + " · " + (g.delta >= 0 ? "+" : "") + g.delta + " Elo", w - 12), () -> { selected = g; page = 0; method_41843(); }); }
            } else if (tab == 2) {
                // Progress is capped at the goal for display, so overshoot shows as "5 / 5".
                for (RankedRules.Mission mission : state.missions) { out.add(mission.de); out.add(Math.min(mission.goal, mission.progress) + " / " + mission.goal + (mission.done ? " · geschafft" : "")); }
            } else if (tab == 4) {
                out.add("Freunde · aktuelle Saison");
                // Passes the own profile name, the rating or -1 when not yet placed, the season
                // number and the current nanoTime; a row gets a role label only when one is known.
                for (FriendSession.Row row : client.friends().session().league(field_22787.method_53462().name(), state.placed()?state.rating:-1, state.current().number, System.nanoTime())) out.add(row.name()+" · "+row.score()+" Elo"+(row.self()?" · Du":"")+(client.roles().of(row.name()).isEmpty()?"":" · "+Roles.label(client.roles().of(row.name()),false)));
                out.add("Nur gegenseitige Freunde mit geteiltem Rang.");
            } else {
                // level[0] is the real level and level[1]/level[2] the progress within it, as
                // printed below.
                int[] level = module.ledger.level(); out.add("Karriere im Spielprofil");
                out.add("Level " + ProgressLedger.displayLevel(level[0]) + " · " + ProgressLedger.title(level[0]));
                out.add("Gesamt: " + module.ledger.xp() + " XP · " + level[1] + " / " + level[2] + " im Level");
                out.add("Echtes Level " + level[0] + " · Prestige-Sterne " + ProgressLedger.stars(level[0]));
                out.add("Hypixel: 5 + Kills×2 + Finals×5 + Betten×8");
                out.add("Sieg +30 XP · Ascy-Tagesaufgabe +40 XP");
            }
            // Immutable snapshot that render reads between rebuilds.
            lines = List.copyOf(out);
            // Must match render: the history list uses 24 px rows, the Ranked overview uses
            // (h-196)/14+1 because of its extra action row, and other views use (h-170)/14. At
            // h=480 that is 21 and 22 lines.
            int rows = tab == 1 && selected == null ? Math.max(1, (field_22790 - 170) / 24) : Math.max(1, tab == 0 && selected == null ? (field_22790 - 196) / 14 + 1 : (field_22790 - 170) / 14);
            // Count is games on the history list and lines elsewhere; the page is clamped to the
            // last page index.
            int count = tab == 1 && selected == null ? games().size() : lines.size(), last = Math.max(0, (count - 1) / rows); page = Math.max(0, Math.min(page, last));
            // The back arrow is disabled on page 0 and the forward arrow on the last page.
            AscendButton prev = method_37063(new AscendButton(x, field_22790 - 62, 46, 20, class_2561.method_43470("←"), btn -> { page--; method_41843(); })); prev.field_22763 = page > 0;
            AscendButton following = method_37063(new AscendButton(x + w - 46, field_22790 - 62, 46, 20, class_2561.method_43470("→"), btn -> { page++; method_41843(); })); following.field_22763 = page < last;
            if (tab == 0 && selected == null) {
                // On success the message is cleared and the widgets rebuilt; on failure only the
                // message is set, and render shows it at once.
                button(x, field_22790 - 114, (w - 4) / 2, "Ranked-Pause: " + (module.paused() ? "An" : "Aus"), () -> { try { module.pause(!module.paused()); message = ""; method_41843(); } catch (Exception blocked) { message = "Pause nur vor einer Runde ändern"; } });
                button(x + (w + 4) / 2, field_22790 - 114, (w - 4) / 2, "Saisonziel wählen", () -> { try { module.goal(); method_41843(); } catch (Exception failure) { message = "Ziel nicht gespeichert"; } });
            }
            button(x, field_22790 - 88, (w - 4) / 2, "1.8.9-Fortschritt übernehmen", () -> {
                // Imports from config/ascend under the game directory; the message survives the
                // rebuild because fields persist.
                try { module.importLegacy(field_22787.field_1697.toPath().resolve("config/ascend")); message = "Fortschritt übernommen · Quelle erhalten"; method_41843(); }
                catch (Exception failure) { message = "Kein lesbarer 1.8.9-Fortschritt"; }
            });
            // Friends are refreshed after toggling sharing so the league data reflects the new
            // setting.
            button(x + (w + 4) / 2, field_22790 - 88, (w - 4) / 2, "Rang / Level teilen: " + (module.share.on() ? "An" : "Aus"), () -> { module.share.toggle(); client.friends().refresh(); method_41843(); });
        } catch (Exception error) { message = "Fortschritt nicht verfügbar · Quelldatei erhalten"; }
        // Added outside the try so the screen can always be left, even after a failure.
        button(x, field_22790 - 30, w, "Zurück", this::method_25419);
        // Arms the one-second rebuild that tick checks.
        next = System.nanoTime() + 1_000_000_000L;
    }

    /**
     * An owner change drops the selection and page before rebuilding; otherwise a rebuild runs
     * once the deadline passes, and init re-arms it. Runtime errors only clear the selection.
     */
    @Override public void method_25393() { try { if (!owner.equals(client.progression().owner())) { selected = null; page = 0; method_41843(); } else if (System.nanoTime() >= next) method_41843(); } catch (RuntimeException ignored) { selected = null; } }
    @Override public void method_25394(class_332 graphics, int mx, int my, float delta) {
        graphics.method_25294(0, 0, field_22789, field_22790, MenuTheme.bg0);
        graphics.method_51433(field_22793, "Ranked & Karriere", x, 18, MenuTheme.TEXT, false);
        try {
            // On an owner mismatch the text is skipped until tick rebuilds; background, title and
            // widgets still draw.
            if (!owner.equals(client.progression().owner())) return;
            int rows = Math.max(1, tab == 0 && selected == null ? (field_22790 - 196) / 14 + 1 : (field_22790 - 170) / 14);
            // The history list draws nothing here because its rows are buttons.
            if (tab != 1 || selected != null)
                for (int i = 0; i < rows && page * rows + i < lines.size(); i++) graphics.method_51433(field_22793, field_22793.method_27523(lines.get(page * rows + i), w), x, 72 + i * 14, MenuTheme.TEXT, false);
            String status = message.isEmpty() ? client.progression().status() : message;
            graphics.method_51433(field_22793, field_22793.method_27523(status, w), x, field_22790 - 41, MenuTheme.DESC, false);
        } catch (RuntimeException ignored) {}
        super.method_25394(graphics, mx, my, delta);
    }
    /**
     * Closing first steps back from a game breakdown to the list; a second close returns to the
     * previous screen.
     */
    @Override public void method_25419() { if (selected != null) { selected = null; page = 0; method_41843(); } else field_22787.method_1507(back); }
    /**
     * Keeps the game running while this menu is open.
     */
    @Override public boolean method_25421() { return false; }
}
