/*
 * Turns finished rounds, successful training results, honor confirmations and advent door openings
 * into event progress recorded in an EventStore under the current account's key. Each successful
 * write is followed by settle, which walks every event definition, recomputes whether the winter
 * colour scheme is unlocked, and passes each pending benefit on before marking it delivered. tick
 * also runs settle, at most once per second, so benefits that become pending without any new input
 * still get handed out. Failures are caught here and only replace the status text shown in the
 * settings panel.
 */
package de.dranetor.modern.events;

import de.dranetor.client.core.Category;
import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.ascy.AscyDaily;
import de.dranetor.modern.ascy.AscyRoundEvidence;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.core.ToggleSetting;
import de.dranetor.modern.gui.EventScreen;
import de.dranetor.modern.training.TrainingRules;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_268;
import net.minecraft.class_310;

public final class EventModule extends ModernModule {
    private final AscendClient client;
    public final EventStore store;
    private String status = "Eventkalender bereit";
    /**
     * System.nanoTime deadline before which tick skips settling; it starts at 0, so the first tick
     * settles.
     */
    private long next;
    public final ToggleSetting theme = add(new ToggleSetting("theme", "Freigeschaltetes Event-Farbschema", false));
    /**
     * Recomputed by every settle; stays null unless a definition's unlocked benefits include the
     * winter theme.
     */
    private MenuTheme palette;

    private static final MenuTheme WINTER = new MenuTheme("Frost: Winternacht",
            -11224833, -13189170, -16249566, -15656395, -14997176, -13614495,
            -4928283, -12692883, -2428417, 1079294207, 542423295, -183955418);

    public EventModule(AscendClient client, Path directory) {
        super("events", "Events & Adventskalender", "Event-Pass, Tagesaufgaben, Kalender und Belohnungen", Category.FORTSCHRITT, true);
        this.client = client;
        store = new EventStore(directory);
        add(new ButtonSetting("open", "Eventkalender öffnen", this::open));
        add(new InfoSetting("status", "Stand", () -> List.of(status, "Fortschritt bleibt lokal. Kein automatischer Community-Upload.")));
    }

    /**
     * Account identifier as text with every hyphen stripped; this string keys every store lookup,
     * and training compares result owners against it.
     */
    public String owner() { return class_310.method_1551().method_1548().method_44717().toString().replace("-", ""); }
    public String status() { return status; }
    /**
     * Exposes the theme only while the module is enabled and the toggle is on; otherwise null.
     */
    public MenuTheme palette() { return isEnabled() && theme.on() ? palette : null; }
    public void open() { class_310 mc = class_310.method_1551(); mc.method_1507(new EventScreen(client, mc.field_1755)); }

    /**
     * Each call counts one round: a won round with 2 beds, 3 finals and a lost bed records
     * rounds=1, wins=1, beds=2, finals=3 and no bedIntact.
     */
    public void round(String receipt, AscyDaily.Round round, AscyRoundEvidence.Snapshot facts) {
        if (!isEnabled()) return;
        Map<String, Integer> metrics = new HashMap<>();
        metrics.put("rounds", 1);
        metrics.put("wins", round.won() ? 1 : 0);
        metrics.put("beds", round.beds());
        metrics.put("finals", round.finals());
        // Metrics the snapshot does not know are left out of the map instead of being recorded as
        // zero.
        if (facts.knows("bridge")) metrics.put("bridge", facts.bridge());
        if (facts.knows("resources")) {
            metrics.put("gold", facts.resources().get(1));
            metrics.put("invisBed", facts.invisBed() ? 1 : 0);
        }
        // Recorded only for a won round in which the own bed was never lost.
        if (round.won() && !round.bedLost()) metrics.put("bedIntact", 1);
        class_310 mc = class_310.method_1551();
        // counts as a friend round when a mutual friend is online and on the same team
        if (mc.field_1687 != null && mc.field_1724 != null && mc.method_1562() != null) {
            class_268 team = mc.field_1724.method_5781();
            if (team != null && client.friends().session().friends(System.nanoTime()).stream().anyMatch(f -> f.mutual()
                    && mc.method_1562().method_2874(f.name()) != null
                    && team == mc.field_1687.method_8428().method_1164(f.name()))) metrics.put("friendRounds", 1);
        }
        // settle runs only after advance succeeds; any exception from either keeps the round out
        // of the shown progress and only changes the status.
        try { store.advance(owner(), receipt, metrics, false); settle(); } catch (Exception ignored) { status = "Eventfortschritt nicht gespeichert · Speicher prüfen"; }
    }

    public void training(TrainingRules.Result result) {
        if (!isEnabled() || !result.success()) return;
        // Progress may be stored for another owner, but settle always works on owner(), so it runs
        // only when the result belongs to the current account.
        try { store.advance(result.owner(), result.id(), Map.of("training", 1), true); if (result.owner().equals(owner())) settle(); } catch (Exception ignored) {
            status = "Trainings-Eventfortschritt nicht gespeichert · Speicher prüfen";
        }
    }

    public void honor(EventRules.Definition def) {
        try {
            // A false return means the task is not open for honor confirmation; nothing is settled
            // in that case.
            if (store.honor(owner(), def)) { settle(); status = "Ehrenaufgabe bestätigt"; }
            else status = "Diese Aufgabe ist nicht als Ehrenaufgabe offen";
        } catch (Exception ignored) { status = "Aufgabe nicht gespeichert"; }
    }

    public void door(EventRules.Definition def, int index) {
        try {
            // store.door returns false for doors not yet available or already opened.
            if (store.door(owner(), def, index)) { settle(); status = "Türchen geöffnet"; }
            else status = "Türchen noch nicht verfügbar oder bereits geöffnet";
        } catch (Exception ignored) { status = "Türchen wartet auf Speicherung"; }
    }

    public void tick() {
        if (System.nanoTime() < next) return;
        // The deadline moves one second ahead before settling, so a failing settle is also retried
        // at most once per second.
        next = System.nanoTime() + 1_000_000_000L;
        try { settle(); } catch (Exception ignored) { status = "Event-Belohnung wartet auf Speicherung"; }
    }

    private void settle() throws IOException {
        String owner = owner();
        // Cleared first so a theme whose benefit is no longer unlocked stops applying.
        palette = null;
        for (EventRules.Definition def : store.definitions) {
            int points = store.points(owner, def.id());
            // Matches the benefit id against the same text as WINTER's name.
            if (def.benefits(points, store.opened(owner, def.id())).stream().anyMatch(b -> b.type().equals("theme")
                    && b.id().equals("Frost: Winternacht"))) palette = WINTER;
            for (EventRules.Benefit b : store.pending(owner, def)) {
                switch (b.type()) {
                    // Ascy rewards pass the benefit id with kind -1 and amount 0; food rewards
                    // pass an empty id with the benefit's kind and amount, each under the store's
                    // receipt for that benefit.
                    case "ascy" -> client.ascy().state.eventReward(store.receipt(owner, def, b), b.id(), -1, 0);
                    case "ascyfood" -> client.ascy().state.eventReward(store.receipt(owner, def, b), "", b.kind(), b.amount());
                    // These types need no hand-off here but are still marked delivered below.
                    case "theme", "title", "badge", "tip", "points" -> {}
                    // Throwing before delivered leaves this benefit pending, while benefits
                    // handled earlier in the loop stay delivered.
                    default -> throw new IOException("Unbekannte Eventbelohnung");
                }
                store.delivered(owner, def, b);
            }
        }
    }
}
