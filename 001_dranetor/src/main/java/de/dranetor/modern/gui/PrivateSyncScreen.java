/*
 * Shows a private phone-sync view with three tabs: an overview of Ascy state and the phone plan, a
 * list of own rounds, and a list of notes. Picking a list entry opens a wrapped detail text.
 * method_25426 reads everything from client.friends().mobile() once, caches it in the shown* and
 * *Line fields and builds the buttons. method_25394 only draws those cached values. method_25393
 * rebuilds about once a second, and rebuilds at once when the private owner or mobile account
 * differs from the values captured at the last build. A RuntimeException while reading leads to a
 * connection hint instead of propagating.
 */
package de.dranetor.modern.gui;

import com.google.gson.JsonObject;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.ascy.AscyState;
import de.dranetor.modern.core.JsonStore;
import de.dranetor.modern.social.MobileMirror;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public final class PrivateSyncScreen extends class_437 {
    private final AscendClient client;
    private final class_437 back;
    /**
     * Tab 0 is the overview, 1 the rounds and 2 the notes, chosen by the three tab buttons.
     */
    private int tab;
    /**
     * Zero-based page of the current list or detail text. It is clamped at each build.
     */
    private int page;
    /**
     * Left edge and width of the centred content column, set at each build and used by every
     * button and text line.
     */
    private int x;
    private int w;
    private String message = "";
    /**
     * Owner and account seen at the last build. A mismatch in tick or render means the cached data
     * no longer fits and it is not shown.
     */
    private String owner = "";
    private String account = "";
    /**
     * Id of the entry shown in detail, or empty for list mode. lines() uses it as the key into the
     * notes object.
     */
    private String selected = "";
    /**
     * System.nanoTime deadline for the next periodic rebuild.
     */
    private long next;
    private List<JsonObject> shownRounds = List.of();
    private List<String> shownNotes = List.of();
    private List<class_5481> shownLines = List.of();
    private String stageLine = "";
    private String foodLine = "";
    private String goalLine = "";
    private String progressLine = "";

    public PrivateSyncScreen(final AscendClient client, final class_437 back) {
        super(class_2561.method_43470("Privater Handy-Abgleich"));
        this.client = client;
        this.back = back;
    }

    private void button(final int bx, final int y, final int width, final String label, final Runnable action) {
        this.method_37063(new AscendButton(bx, y, width, 20, class_2561.method_43470(label), ignored -> action.run()));
    }

    private MobileMirror mirror() {
        return this.client.friends().mobile();
    }

    private List<JsonObject> rounds() {
        // Reverse key order puts the highest id first. rounds() is inserted after recent(), so on
        // a duplicate id its entry wins. Rounds without an id all share key 0.
        final TreeMap<Long, JsonObject> all = new TreeMap<>(Comparator.reverseOrder());
        for (final JsonObject round : this.mirror().recent()) {
            all.put((long) JsonStore.number(round, "id", 0), round);
        }
        for (final JsonObject round : this.mirror().rounds()) {
            all.put((long) JsonStore.number(round, "id", 0), round);
        }
        return List.copyOf(all.values());
    }

    private List<String> notes() {
        // Keys are parsed as longs, largest first. A non-numeric key throws NumberFormatException,
        // which method_25426 catches as a RuntimeException.
        return JsonStore.object(this.mirror().mirror(), "notes").keySet().stream()
                .sorted(Comparator.<String>comparingLong(Long::parseLong).reversed())
                .toList();
    }

    private List<class_5481> lines() {
        final JsonObject note = JsonStore.object(JsonStore.object(this.mirror().mirror(), "notes"), this.selected);
        String text = JsonStore.text(note, "text", "");
        // A note with a mime field gets a hint appended, after a blank line when there is text, so
        // a voice-only note still shows something.
        if (note.has("mime")) {
            text += (text.isEmpty() ? "" : "\n\n") + "Sprachnotiz in der Handy-App verfügbar.";
        }
        // Wraps the text to width w, so w must be set before this runs.
        return this.field_22793.method_1728(class_2561.method_43470(text.isEmpty() ? "Keine Textnotiz" : text), this.w);
    }

    @Override
    protected void method_25426() {
        // The column is at most 600 wide with 18 pixels margin per side, so width 500 gives w=464
        // and x=18.
        this.w = Math.min(600, this.field_22789 - 36);
        this.x = (this.field_22789 - this.w) / 2;
        try {
            this.owner = this.client.friends().privateOwner();
            this.account = this.mirror().account();
            this.shownRounds = this.rounds();
            this.shownNotes = this.notes();
            this.shownLines = this.selected.isEmpty() ? List.of() : this.lines();
            final AscyState state = this.client.ascy().state;
            this.stageLine = "Ascy · Stufe " + state.stage() + " · Level " + state.level();
            this.foodLine = "Vorrat: " + state.food(0) + " Eisen · " + state.food(1)
                    + " Gold · " + state.food(2) + " Diamant · " + state.food(3) + " Smaragd";
            final JsonObject plan = JsonStore.object(this.mirror().mirror(), "plan");
            // An empty plan object means there is no goal. A kind of "wins" labels the target as
            // wins; any other kind labels it as minutes of round time.
            this.goalLine = plan.entrySet().isEmpty()
                    ? "Kein aktives Ziel aus der Handy-App"
                    : "Dein Ziel: " + (int) JsonStore.number(plan, "target", 0)
                    + (JsonStore.text(plan, "kind", "").equals("wins") ? " Siege" : " Minuten Rundenzeit");
            this.progressLine = plan.entrySet().isEmpty()
                    ? ""
                    : "Fortschritt: " + this.mirror().progress(this.client.ascy().runningStart(),
                    System.currentTimeMillis(), this.client.roundRunning());
            this.button(this.x, 40, this.w, "Private Handy-Sync: " + (this.mirror().enabled() ? "An" : "Aus"), () -> {
                try {
                    this.client.friends().setMobile(!this.mirror().enabled());
                    this.selected = "";
                    this.message = "";
                    this.method_41843();
                } catch (Exception error) {
                    this.message = "Freigabe nicht gespeichert";
                }
            });
            final String[] tabs = {"Übersicht", "Runden", "Notizen"};
            for (int i = 0; i < 3; i++) {
                final int n = i;
                // Buttons start at thirds of w+4 and are (w-8)/3 wide. With w=464 they start at x,
                // x+156 and x+312, and each is 152 wide.
                this.button(this.x + i * (this.w + 4) / 3, 68, (this.w - 8) / 3, tabs[i], () -> {
                    this.tab = n;
                    this.page = 0;
                    this.selected = "";
                    this.message = "";
                    this.method_41843();
                });
            }
            int count = 0;
            // List rows are 23 pixels apart from y=98 with 190 pixels reserved, so height 300
            // gives 4 rows. Detail text uses 12-pixel lines: (300-200)/12+1 = 9.
            int rows = Math.max(1, (this.field_22790 - 190) / 23);
            if (!this.selected.isEmpty()) {
                rows = Math.max(1, (this.field_22790 - 200) / 12 + 1);
                count = this.shownLines.size();
            } else if (this.tab == 1) {
                final List<JsonObject> list = this.shownRounds;
                count = list.size();
                for (int i = 0; i < rows && this.page * rows + i < list.size(); i++) {
                    final JsonObject round = list.get(this.page * rows + i);
                    // The id is captured per button, and a click opens its detail view at page 0.
                    final String id = String.valueOf((long) JsonStore.number(round, "id", 0));
                    final String label = (JsonStore.bool(round, "won") ? "Sieg" : "Niederlage")
                            + " · " + JsonStore.text(round, "map", "");
                    this.button(this.x, 98 + i * 23, this.w, this.field_22793.method_27523(label, this.w - 14), () -> {
                        this.selected = id;
                        this.page = 0;
                        this.method_41843();
                    });
                }
            } else if (this.tab == 2) {
                final List<String> list = this.shownNotes;
                count = list.size();
                for (int i = 0; i < rows && this.page * rows + i < list.size(); i++) {
                    final String id = list.get(this.page * rows + i);
                    // Note ids are read as epoch milliseconds for the date label.
                    this.button(this.x, 98 + i * 23, this.w, "Notiz · " + date(Long.parseLong(id)), () -> {
                        this.selected = id;
                        this.page = 0;
                        this.method_41843();
                    });
                }
            }
            // last is the highest page index. Count 9 with 4 rows gives 8/4 = 2, and count 0 gives
            // 0 because -1/4 truncates to 0.
            final int last = Math.max(0, (count - 1) / rows);
            this.page = Math.max(0, Math.min(this.page, last));
            final AscendButton previous = this.method_37063(new AscendButton(this.x, this.field_22790 - 62, 52, 20,
                    class_2561.method_43470("←"), ignored -> {
                this.page--;
                this.method_41843();
            }));
            // The arrows are disabled at either end, so they never move page outside 0..last.
            previous.field_22763 = this.page > 0;
            final AscendButton next = this.method_37063(new AscendButton(this.x + this.w - 52, this.field_22790 - 62, 52, 20,
                    class_2561.method_43470("→"), ignored -> {
                this.page++;
                this.method_41843();
            }));
            next.field_22763 = this.page < last;
            this.button(this.x, this.field_22790 - 88, (this.w - 4) / 2, "1.8.9-Runden übernehmen", () -> {
                try {
                    // Reads from config/ascend under field_1697's path and reports the returned
                    // count. Any exception only sets a hint.
                    final int n = this.mirror().importLegacy(this.field_22787.field_1697.toPath()
                            .resolve("config/ascend"), System.currentTimeMillis());
                    this.client.friends().refresh();
                    this.message = n + " eigene Runden übernommen";
                    this.method_41843();
                } catch (Exception error) {
                    this.message = "Kein lesbarer eigener Rundenindex";
                }
            });
            this.button(this.x + (this.w + 4) / 2, this.field_22790 - 88, (this.w - 4) / 2, "Neu laden", () -> {
                // This action does not call method_41843, so new data shows up at the next
                // periodic rebuild.
                this.client.friends().enabled.set(true);
                this.client.friends().refresh();
                this.message = "";
            });
        } catch (RuntimeException invalid) {
            this.message = "Ascend-Verbindung prüfen";
        }
        this.button(this.x, this.field_22790 - 30, this.w, "Zurück", this::method_25419);
        // method_25393 compares against this one-second deadline, and each rebuild sets it again.
        this.next = System.nanoTime() + 1_000_000_000L;
    }

    private static String date(final long id) {
        // The date uses a fixed Europe/Berlin zone regardless of the system zone, and a new
        // formatter is built on each call.
        return DateTimeFormatter.ofPattern("dd.MM. HH:mm").withZone(ZoneId.of("Europe/Berlin"))
                .format(Instant.ofEpochMilli(id));
    }

    private void text(final class_332 context, final String text, final int y, final int color) {
        context.method_51433(this.field_22793,
                this.field_22793.method_27523(text, this.w), this.x, y, color, false);
    }

    @Override
    public void method_25393() {
        try {
            // A changed owner or account resets selection, page and message before rebuilding, so
            // a detail view never carries over.
            if (!this.owner.equals(this.client.friends().privateOwner()) || !this.account.equals(this.mirror().account())) {
                this.selected = "";
                this.page = 0;
                this.message = "";
                this.method_41843();
            } else if (System.nanoTime() > this.next) {
                this.method_41843();
            }
        } catch (RuntimeException ignored) {
            // On failure only the selection is dropped; no rebuild happens here.
            this.selected = "";
        }
    }

    @Override
    public void method_25394(final class_332 context, final int mouseX, final int mouseY, final float delta) {
        context.method_25294(0, 0, this.field_22789, this.field_22790, MenuTheme.bg0);
        this.text(context, "Privater Handy-Abgleich", 18, MenuTheme.TEXT);
        try {
            if (!this.owner.equals(this.client.friends().privateOwner()) || !this.account.equals(this.mirror().account())) {
                this.text(context, "Handy-Verbindung wird geprüft", this.field_22790 - 41, MenuTheme.DESC);
                // Widgets stay hidden until the connection has been re-checked
                return;
            } else {
                if (!this.selected.isEmpty()) {
                    final List<class_5481> lines = this.shownLines;
                    // Must match the detail row count in method_25426 so that drawn pages line up
                    // with the arrows' last page.
                    final int rows = Math.max(1, (this.field_22790 - 200) / 12 + 1);
                    for (int i = 0; i < rows && this.page * rows + i < lines.size(); i++) {
                        context.method_51430(this.field_22793, lines.get(this.page * rows + i), this.x, 98 + i * 12,
                                MenuTheme.TEXT, false);
                    }
                } else if (this.tab == 0) {
                    this.text(context, this.stageLine, 98, MenuTheme.TEXT);
                    this.text(context, this.foodLine, 112, MenuTheme.DESC);
                    this.text(context, this.goalLine, 126, MenuTheme.TEXT);
                    if (!this.progressLine.isEmpty()) {
                        this.text(context, this.progressLine, 140, MenuTheme.DESC);
                    }
                } else if (this.tab == 1 && this.shownRounds.isEmpty()) {
                    // These are hints for empty lists; non-empty lists are drawn by their buttons.
                    this.text(context, "Noch keine eigenen vollständigen Runden", 100, MenuTheme.DESC);
                } else if (this.tab == 2 && this.shownNotes.isEmpty()) {
                    this.text(context, "Keine bestätigten privaten Handy-Notizen", 100, MenuTheme.DESC);
                }
                // A local message overrides mobileStatus until a tab switch, toggle, reload or
                // owner change clears it.
                this.text(context, this.message.isEmpty() ? this.client.friends().mobileStatus() : this.message,
                        this.field_22790 - 41, MenuTheme.DESC);
            }
        } catch (RuntimeException ignored) {
            this.text(context, "Ascend-Verbindung prüfen", this.field_22790 - 41, MenuTheme.DESC);
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        // Back first leaves the detail view, and only a second press returns to the previous
        // screen.
        if (!this.selected.isEmpty()) {
            this.selected = "";
            this.page = 0;
            this.method_41843();
        } else {
            this.field_22787.method_1507(this.back);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
