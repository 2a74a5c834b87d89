/*
 * Builds a four-tab screen for a friends list, friend leaderboards, phone invites and account
 * linking, all backed by client.friends(). Each init builds widgets for the current tab only. Most
 * actions change state and then call method_41843 to run init again, so layout and paging are
 * recomputed from fields that survive the rebuild (tab, page, game, draft, message). Rendering
 * reads the same lists again with the same row formulas as the widget builders, so text rows line
 * up with their buttons. A tick timer rebuilds the ranks and phone tabs about once a second.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.ascy.arcade.ArcadeStore;
import de.dranetor.modern.social.FriendSession;
import de.dranetor.modern.social.Roles;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class FriendsScreen extends class_437 {
    private final AscendClient client;
    private final class_437 back;
    /**
     * Selects the tab: 0 friends, 1 leaderboards, 2 phone; any other value falls through to the
     * account tab.
     */
    private int tab;
    private int page;
    /**
     * Index into ArcadeStore.KEYS for the leaderboard tab; it is set by the game buttons and is
     * not reset when switching tabs.
     */
    private int game;
    /**
     * Left edge and width of the centred content column, recomputed on every init.
     */
    private int x, w;
    /**
     * Holds the text field contents, because the field itself is recreated on each rebuild.
     */
    private String draft = "";
    /**
     * When non-empty, replaces friends().status() in the footer line.
     */
    private String message = "";
    private class_342 input;
    /**
     * nanoTime deadline for the next periodic rebuild in the tick method.
     */
    private long refreshAt;

    public FriendsScreen(AscendClient client, class_437 back, int tab) {
        super(class_2561.method_43470("Freunde & Handy"));
        this.client = client;
        this.back = back;
        this.tab = tab;
    }

    /**
     * Adds a 20-pixel-high button whose click runs the given action.
     */
    private void button(int bx, int y, int width, String text, Runnable action) {
        method_37063(new AscendButton(bx, y, width, 20, class_2561.method_43470(text), b -> action.run()));
    }

    private void status(String text) {
        message = text;
    }

    /**
     * Does not rebuild; clearing the message lets the footer fall back to the session status on
     * the next frame.
     */
    private void connect() {
        client.friends().enabled.set(true);
        client.friends().refresh();
        message = "";
    }

    /**
     * Computes the last page index and clamps page to it before the caller's row loop reads page.
     * For example, count 10 with rows 4 gives (9)/4 = 2, so pages 0 to 2. Count 0 gives -1/4,
     * which truncates to 0, so the result is a single empty page. The arrow buttons change page by
     * one and rebuild; they are enabled only when a neighbouring page exists.
     */
    private void pages(int y, int count, int rows) {
        int max = Math.max(0, (count - 1) / rows);
        page = Math.max(0, Math.min(page, max));
        AscendButton prev = method_37063(new AscendButton(x, y, 52, 20, class_2561.method_43470("←"), b -> { page--; method_41843(); }));
        prev.field_22763 = page > 0;
        AscendButton next = method_37063(new AscendButton(x + w - 52, y, 52, 20, class_2561.method_43470("→"), b -> { page++; method_41843(); }));
        next.field_22763 = page < max;
    }

    @Override
    protected void method_25426() {
        // Caps the column at 600 pixels and keeps at least 18 pixels of margin on each side, then
        // centres it.
        w = Math.min(600, field_22789 - 36);
        x = (field_22789 - w) / 2;
        // Four tab buttons share the width with three 4-pixel gaps, so w = 600 gives bw = 147.
        int bw = (w - 12) / 4;
        String[] labels = {"Freunde", "Ranglisten", "Handy", "Konto"};
        for (int i = 0; i < 4; i++) {
            int n = i;
            button(x + i * (bw + 4), 40, bw, labels[i], () -> {
                if (input != null) draft = input.method_1882();
                tab = n;
                // Each tab has its own rows per page, so paging starts over.
                page = 0;
                draft = "";
                message = "";
                method_41843();
            });
        }
        // If a tab builder throws a RuntimeException, a hint is shown instead. Widgets added
        // before the throw stay, and the back button below is still added.
        try {
            switch (tab) {
                case 0 -> friends();
                case 1 -> ranks();
                case 2 -> mobile();
                default -> account();
            }
        } catch (RuntimeException invalid) {
            message = "Ascend-Server in Cosmetics teilen prüfen";
        }
        button(x, field_22790 - 30, w, "Zurück", this::method_25419);
        // The first periodic refresh comes one second after each rebuild, so every rebuild pushes
        // it back.
        refreshAt = System.nanoTime() + 1_000_000_000L;
    }

    private void friends() {
        List<String> list = client.friends().book().names();
        // Rows are 23 pixels tall with 200 pixels reserved for header and footer controls. For
        // example, height 430 gives 230/23 = 10 rows; at least one row is used.
        int rows = Math.max(1, (field_22790 - 200) / 23);
        pages(field_22790 - 126, list.size(), rows);
        for (int i = 0; i < rows && page * rows + i < list.size(); i++) {
            String name = list.get(page * rows + i);
            // Captures the name rather than the index, so the click removes that friend even if
            // the list has changed since the build.
            button(x + w - 86, 70 + i * 23, 86, "Entfernen", () -> {
                try {
                    client.friends().book().remove(name);
                    client.friends().changed();
                    method_41843();
                } catch (Exception e) {
                    status("Freundesliste nicht gespeichert");
                }
            });
        }
        // The field is recreated on each rebuild, restored from draft, and kept in sync with draft
        // through its responder; names are limited to 16 characters.
        input = method_37063(new class_342(field_22793, x, field_22790 - 100, w - 90, 20, class_2561.method_43470("Minecraft-Name")));
        input.method_1880(16);
        input.method_1852(draft);
        input.method_47404(class_2561.method_43470("Minecraft-Name"));
        input.method_1863(s -> draft = s);
        button(x + w - 86, field_22790 - 100, 86, "Hinzufügen", () -> {
            try {
                // Any failure, such as a rejected name or a storage error, only sets a message;
                // draft is cleared only on success.
                client.friends().book().add(input.method_1882().strip());
                client.friends().changed();
                draft = "";
                method_41843();
            } catch (Exception e) {
                status("Gültigen Namen eingeben / Speicher prüfen");
            }
        });
        button(x, field_22790 - 74, (w - 4) / 2, "1.8.9-Freunde importieren", () -> {
            try {
                // The legacy settings file is resolved under the client's field_1697 directory.
                client.friends().book().importLegacy(field_22787.field_1697.toPath().resolve("config/ascend/settings.json"));
                client.friends().changed();
                message = "Freunde importiert";
                method_41843();
            } catch (Exception e) {
                status("Keine lesbare 1.8.9-Freundesliste");
            }
        });
        button(x + (w + 4) / 2, field_22790 - 74, (w - 4) / 2, "Verbinden / Neu laden", this::connect);
    }

    private void ranks() {
        String[] labels = {"Regen", "Brücke", "Bett", "Sprung"};
        for (int i = 0; i < 4; i++) {
            int n = i;
            // Because of precedence this is x + (i*(w+4))/4. With w = 600 the offsets are 0, 151,
            // 302 and 453, each 147 wide.
            button(x + i * (w + 4) / 4, 70, (w - 12) / 4, labels[i], () -> {
                game = n;
                page = 0;
                method_41843();
            });
        }
        // Rows come from the friends session for the chosen game key.
        List<FriendSession.Row> list = client.friends().rows(ArcadeStore.KEYS.get(game));
        // Rows are 18 pixels tall, plus one. For example, height 430 gives 230/18 + 1 = 13 rows.
        int rows = Math.max(1, (field_22790 - 200) / 18 + 1);
        pages(field_22790 - 62, list.size(), rows);
        button(x, field_22790 - 88, (w - 4) / 2, "Rekorde senden: " + (client.friends().shareArcade.on() ? "An" : "Aus"), () -> {
            client.friends().shareArcade.toggle();
            method_41843();
        });
        button(x + (w + 4) / 2, field_22790 - 88, (w - 4) / 2, "Lokale Rekorde übernehmen", () -> {
            try {
                // Assigns local arcade records to the week computed from the current time, then
                // refreshes the session so the new scores are fetched.
                client.friends().book().importRecords(client.ascy().arcade, FriendSession.week(System.currentTimeMillis()));
                client.friends().refresh();
                message = "Lokale Rekorde diesem Konto zugeordnet";
                method_41843();
            } catch (Exception failure) {
                message = "Rekorde nicht übernommen";
            }
        });
    }

    private void mobile() {
        List<FriendSession.Invite> list = client.friends().session().invites(System.nanoTime());
        // Each invite uses 51 pixels: a text line drawn at 73 + i*51 in render, with answer
        // buttons 15 pixels lower.
        int rows = Math.max(1, (field_22790 - 180) / 51);
        pages(field_22790 - 62, list.size(), rows);
        for (int i = 0; i < rows && page * rows + i < list.size(); i++) {
            FriendSession.Invite invite = list.get(page * rows + i);
            int y = 88 + i * 51;
            // Only open invites get answer buttons; accepted and declined ones appear as text
            // alone.
            if (invite.state().equals("open")) {
                AscendButton accept = method_37063(new AscendButton(x, y, (w - 4) / 2, 20, class_2561.method_43470("Annehmen"), b -> answer(invite.id(), "accept")));
                AscendButton decline = method_37063(new AscendButton(x + (w + 4) / 2, y, (w - 4) / 2, 20, class_2561.method_43470("Ablehnen"), b -> answer(invite.id(), "decline")));
                // The chained assignment disables both buttons while another answer is still in
                // progress.
                accept.field_22763 = decline.field_22763 = !client.friends().actionBusy();
            }
        }
        button(x, field_22790 - 88, (w - 4) / 2, "Handy-Hinweise: " + (client.friends().notices.on() ? "An" : "Aus"), () -> {
            client.friends().notices.toggle();
            method_41843();
        });
        button(x + (w + 4) / 2, field_22790 - 88, (w - 4) / 2, "Privater Abgleich", client::openPrivateSync);
    }

    /**
     * The callback stores the reply line and rebuilds only while this screen is still the current
     * one. The immediate rebuild after the call picks up the busy state, so the buttons grey out
     * at once.
     */
    private void answer(String id, String action) {
        client.friends().respond(id, action, (ok, line) -> {
            message = line;
            if (field_22787.field_1755 == this) method_41843();
        });
        method_41843();
    }

    private void account() {
        input = method_37063(new class_342(field_22793, x, 100, w - 110, 20, class_2561.method_43470("Konto-Code")));
        // The account code field accepts at most 6 characters.
        input.method_1880(6);
        input.method_1852(draft);
        input.method_47404(class_2561.method_43470("Konto-Code"));
        input.method_1863(s -> draft = s);
        // Sends the typed code; the reply line is shown through the same current-screen check as
        // in answer.
        button(x + w - 106, 100, 106, "Verknüpfen", () -> client.friends().link(input.method_1882(), (ok, line) -> {
            message = line;
            if (field_22787.field_1755 == this) method_41843();
        }));
        button(x, 142, w, "Freunde-Verbindung: " + (client.friends().isEnabled() ? "An" : "Aus"), () -> {
            // After the toggle, refresh lets the session react to the new enabled value.
            client.friends().enabled.toggle();
            client.friends().refresh();
            method_41843();
        });
        button(x, 168, w, "Spielstatus teilen: " + (client.friends().shareStatus.on() ? "An" : "Aus"), () -> {
            client.friends().shareStatus.toggle();
            method_41843();
        });
    }

    @Override
    public void method_25393() {
        // Only the leaderboard tab, and the phone tab while no answer is pending, are rebuilt; the
        // friends and account tabs keep their widgets until an action happens.
        if (System.nanoTime() >= refreshAt) {
            refreshAt = System.nanoTime() + 1_000_000_000L;
            if (tab == 1 || (tab == 2 && !client.friends().actionBusy())) method_41843();
        }
    }

    private void text(class_332 g, String line, int y, int color) {
        // Trims the line to the column width and draws it at the column's left edge with the last
        // argument false.
        g.method_51433(field_22793, field_22793.method_27523(line, w), x, y, color, false);
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        g.method_25294(0, 0, field_22789, field_22790, MenuTheme.bg0);
        text(g, "Freunde & Handy", 18, MenuTheme.TEXT);
        try {
            // Row counts and indices here must match the builders above, or names would sit beside
            // the wrong buttons.
            if (tab == 0) {
                List<String> names = client.friends().book().names();
                int rows = Math.max(1, (field_22790 - 200) / 23);
                for (int i = 0; i < rows && page * rows + i < names.size(); i++) {
                    String name = names.get(page * rows + i);
                    // Looks up the confirmed session entry by case-insensitive name; if there is
                    // none, the name is treated as not yet confirmed.
                    FriendSession.Friend friend = client.friends().session().friends(System.nanoTime()).stream()
                        .filter(f -> f.name().equalsIgnoreCase(name)).findFirst().orElse(null);
                    String state = friend == null ? "noch nicht bestätigt"
                        : !friend.mutual() ? "wartet auf Gegenseitigkeit" : friend.online() ? friend.status() : "offline";
                    // Width w - 96 leaves room for the 86-pixel remove button, and y = 76 + i*23
                    // centres the text within that button's row.
                    g.method_51433(field_22793, field_22793.method_27523(name + (friend == null || friend.role().isEmpty() ? "" : " · " + Roles.label(friend.role(), false)) + " · " + state, w - 96), x, 76 + i * 23, MenuTheme.TEXT, false);
                }
            } else if (tab == 1) {
                String key = ArcadeStore.KEYS.get(game);
                List<FriendSession.Row> rows = client.friends().rows(key);
                int count = Math.max(1, (field_22790 - 200) / 18 + 1);
                for (int i = 0; i < count && page * count + i < rows.size(); i++) {
                    FriendSession.Row row = rows.get(page * count + i);
                    // The rank number uses the overall index, so numbering continues across pages.
                    text(g, (page * count + i + 1) + ". " + row.name() + (row.self() ? " · du" : "") + " · " + row.score(), 101 + i * 18, MenuTheme.TEXT);
                }
            } else if (tab == 2) {
                List<FriendSession.Invite> list = client.friends().session().invites(System.nanoTime());
                int count = Math.max(1, (field_22790 - 180) / 51);
                if (list.isEmpty()) text(g, "Keine aktuellen Handy-Einladungen", 76, MenuTheme.DESC);
                for (int i = 0; i < count && page * count + i < list.size(); i++) {
                    FriendSession.Invite inv = list.get(page * count + i);
                    text(g, inv.name() + " · " + (inv.state().equals("open") ? "möchte mit dir spielen" : inv.state().equals("accepted") ? "angenommen" : "abgelehnt"), 73 + i * 51, MenuTheme.TEXT);
                }
                // Badge count for the current time, appended only when positive.
                int badges = client.friends().session().badges(System.nanoTime()).size();
                text(g, "Annehmen startet nichts automatisch." + (badges > 0 ? " · Abzeichen: " + badges : ""), field_22790 - 108, MenuTheme.DESC);
            } else {
                String account = client.friends().session().account(System.nanoTime());
                // An empty account string means no phone account is linked.
                text(g, account.isEmpty() ? "Handy-Konto nicht verknüpft" : "Handy-Konto: " + account, 76, MenuTheme.TEXT);
                text(g, "Code aus der Kontoseite der Handy-App", 126, MenuTheme.DESC);
            }
        } catch (RuntimeException ignored) {
        }
        text(g, message.isEmpty() ? client.friends().status() : message, field_22790 - 41, MenuTheme.DESC);
        // Widgets are drawn last, over the text.
        super.method_25394(g, mx, my, delta);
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
