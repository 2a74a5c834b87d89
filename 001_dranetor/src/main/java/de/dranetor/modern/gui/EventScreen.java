/*
 * Shows one event definition from the event module's store in three tabs: an overview with live
 * status, points and today's task; the pass rewards; and one advent calendar door. The constructor
 * starts on the first definition that is running or not yet started, otherwise on index 0. Clicks
 * change event, tab or page and rebuild through method_41843, which reruns method_25426 to
 * regenerate text and buttons. method_25393 forces such a rebuild about once a second so status
 * and countdown text stay current. On the calendar tab page is the door index rather than a text
 * page.
 */
package de.dranetor.modern.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.JsonStore;
import de.dranetor.modern.events.EventModule;
import de.dranetor.modern.events.EventRules;
import de.dranetor.modern.events.EventStore;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** Event archive with live status, personal task progress, Event-Pass and optional Adventskalender tabs. */
public final class EventScreen extends class_437 {
    private final AscendClient client;
    private final class_437 back;
    /**
     * event indexes store.definitions, tab is 0 overview, 1 pass, 2 calendar; rows counts 12-pixel
     * text lines.
     */
    private int x, w, page, event, tab, rows;
    private List<class_5481> lines = List.of();
    /**
     * System.nanoTime deadline after which method_25393 rebuilds the screen.
     */
    private long next;

    public EventScreen(AscendClient client, class_437 back) {
        super(class_2561.method_43470("Events & Kalender"));
        this.client = client; this.back = back;
        long now = System.currentTimeMillis();
        List<EventRules.Definition> defs = client.events().store.definitions;
        // Only the first match is taken; if no definition is running or upcoming, event stays 0.
        for (int i = 0; i < defs.size(); i++) if (defs.get(i).active(now) || defs.get(i).start() > now) { event = i; break; }
    }

    private void button(int bx, int y, int width, String name, Runnable run) {
        method_37063(new AscendButton(bx, y, width, 22, class_2561.method_43470(name), b -> run.run()));
    }

    @Override protected void method_25426() {
        w = Math.min(680, field_22789 - 24); x = (field_22789 - w) / 2;
        // Example: height 300 gives (300 - 206) / 12 = 7 rows.
        rows = Math.max(1, (field_22790 - 206) / 12);
        EventModule module = client.events(); EventStore store = module.store;
        EventRules.Definition def = store.definitions.get(event); String owner = module.owner(); long now = System.currentTimeMillis();
        List<String> text = new ArrayList<>();
        // Cycles to the next definition, wrapping from the last to the first, and restarts at page
        // 0.
        button(x + 12, 42, w - 24, def.name() + " · wechseln", () -> { event = (event + 1) % store.definitions.size(); page = 0; method_41843(); });
        String[] tabs = {"Übersicht", "Event-Pass", "Kalender"};
        for (int i = 0; i < 3; i++) { int n = i; button(x + 12 + i * (w - 20) / 3, 70, (w - 32) / 3, tabs[i], () -> { tab = n; page = 0; method_41843(); }); }

        int points = store.points(owner, def.id());
        if (tab == 0) {
            // Three states: running, starting later with its start date, or finished; the end is
            // shown as local time in EventRules.ZONE.
            text.add((def.active(now) ? "Läuft" : (now < def.start() ? "Beginnt am " + EventRules.date(def.start()) : "Abgeschlossen")) + " · Ende " + Instant.ofEpochMilli(def.end()).atZone(EventRules.ZONE).toLocalDateTime());
            text.add(points + " Eventpunkte · Pass-Stufe " + def.level(points) + " / " + def.levels());
            // A daily task is only looked up while the event runs.
            EventRules.Task task = def.active(now) ? def.task(now) : null;
            if (task != null) {
                text.add(task.title() + ": " + task.text());
                JsonObject day = store.today(owner, def.id());
                // Progress is read from today's record under the task metric, 0 if absent, and
                // capped at the target for display.
                text.add("Heute: " + Math.min(task.target(), JsonStore.number(day, task.metric(), 0D)) + " / " + task.target() + (JsonStore.bool(day, "done") ? " · erledigt" : ""));
                if (task.metric().equals("friendRounds")) text.add("Zählt bestätigte gegenseitige Freunde im selben sichtbaren Spielteam.");
                if (task.metric().equals("honor")) {
                    AscendButton b = method_37063(new AscendButton(x + 12, field_22790 - 94, w - 24, 22, class_2561.method_43470("Ehrenaufgabe selbst bestätigen"), v -> { module.honor(def); method_41843(); }));
                    // The honour button is only clickable while the event runs and today's task is
                    // not yet done.
                    b.field_22763 = def.active(now) && !JsonStore.bool(day, "done");
                }
            }
            if (def.raw().has("legacy")) text.add("Historischer Kalender des alten Clients. Der frühere Pass wird hier noch nicht fortgeschrieben.");
            // The countdown line is added only when def.countdown returns text.
            String countdown = def.countdown(now); if (!countdown.isEmpty()) text.add(countdown);
        } else if (tab == 1) {
            text.add("Stufe " + def.level(points) + " / " + def.levels() + " · " + points + " Punkte · " + def.perLevel() + " je Stufe");
            JsonObject pass = JsonStore.object(def.raw(), "pass");
            if (pass.has("rewards")) for (JsonElement raw : pass.getAsJsonArray("rewards")) {
                JsonObject r = raw.getAsJsonObject(); int level = JsonStore.integer(r, "level", 0, 0, 100);
                // A reward gets ✓ once the pass level from current points reaches the reward's
                // level.
                text.add((def.level(points) >= level ? "✓ " : "○ ") + "Stufe " + level + ": " + JsonStore.text(r, "de", ""));
            }
            text.add("Freigeschaltete Titel und Abzeichen bleiben in diesem lokalen Pass sichtbar; Web-Profil und Namensanzeige sind getrennt.");
            // Toggles the event colour theme and rebuilds so the label shows the new state.
            button(x + 12, field_22790 - 94, w - 24, "Event-Farbschema: " + (module.theme.on() ? "An" : "Aus"), () -> { module.theme.toggle(); method_41843(); });
        } else {
            JsonObject advent = JsonStore.object(def.raw(), "advent");
            if (!advent.has("doors")) text.add("Dieses Event hat keinen Adventskalender.");
            else {
                // page is clamped into the door range, e.g. with 2 doors a page of 5 shows door
                // index 1.
                int count = advent.getAsJsonArray("doors").size(); int index = Math.clamp(page, 0, count - 1);
                // keep the page on the shown door so "←" steps back right away
                page = index;
                JsonObject door = advent.getAsJsonArray("doors").get(index).getAsJsonObject();
                // The door date is the advent "from" date plus index days, so door index 3 falls
                // three days after it.
                text.add("Türchen " + (index + 1) + " · " + LocalDate.parse(JsonStore.text(advent, "from", "")).plusDays(index));
                boolean opened = store.opened(owner, def.id()).contains(index);
                // A door is available once its index is below the count def.availableDoors reports
                // for now.
                boolean available = index < def.availableDoors(now);
                text.add(opened ? JsonStore.text(door, "de", "") : (available ? "Ein Geschenk wartet auf dich." : "Dieses Türchen ist noch geschlossen."));
                AscendButton b = method_37063(new AscendButton(x + 12, field_22790 - 94, w - 24, 22, class_2561.method_43470(opened ? "Bereits geöffnet" : "Türchen öffnen"), v -> { module.door(def, index); method_41843(); }));
                // The open button stays inactive for doors not yet available or already opened.
                b.field_22763 = available && !opened;
            }
        }
        List<class_5481> wrapped = new ArrayList<>(); text.forEach(s -> wrapped.addAll(field_22793.method_1728(class_2561.method_43470(s), w - 28)));
        lines = List.copyOf(wrapped);
        // The calendar tab is skipped because its page is already clamped to a door index.
        if (tab != 2) page = Math.clamp(page, 0, Math.max(0, (lines.size() - 1) / rows));
        button(x + 12, field_22790 - 36, 42, "←", () -> { page = Math.max(0, page - 1); method_41843(); });
        // page grows without a bound here; the next rebuild clamps it to the lines or doors.
        button(x + 58, field_22790 - 36, 42, "→", () -> { page++; method_41843(); });
        button(x + w - 112, field_22790 - 36, 100, "Zurück", this::method_25419);
        // Schedules the next automatic rebuild one second ahead.
        next = System.nanoTime() + 1_000_000_000L;
    }

    @Override public void method_25393() { if (System.nanoTime() > next) method_41843(); }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(x, 12, x + w, field_22790 - 12, MenuTheme.bg0);
        context.method_51433(field_22793, "Events & Adventskalender", x + 12, 24, MenuTheme.TEXT, false);
        int offset = tab == 2 ? 0 : page * rows;
        for (int i = 0; i < rows && offset + i < lines.size(); i++) context.method_51430(field_22793, lines.get(offset + i), x + 14, 104 + i * 12, MenuTheme.TEXT, false);
        // The module status line is trimmed to the panel width.
        context.method_51433(field_22793, field_22793.method_27523(client.events().status(), w - 24), x + 12, field_22790 - 55, MenuTheme.DESC, false);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override public void method_25419() { field_22787.method_1507(back); }
    @Override public boolean method_25421() { return false; }
}
