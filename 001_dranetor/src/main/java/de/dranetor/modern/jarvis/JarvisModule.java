/*
 * Runs the Jarvis console: its settings, a bounded chat log, spoken output and in-game
 * announcements. ask tries JarvisBrain.parse plus answer for a local reply. Failing that, and only
 * with the AI setting on, it sends the question and current game facts to a local Ollama server on
 * one daemon thread, then posts the reply back through the client's executor. say is the single
 * output path: it drops repeats, logs, and speaks when voice is allowed. tick resets all state on
 * an account, server or world change, runs deferred "open" actions, and announces low health and
 * sidebar timers. revision tells screens the log changed, and generation discards stale AI
 * replies.
 */
package de.dranetor.modern.jarvis;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.core.Category;
import de.dranetor.client.rivalen.feature.KillParser;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.JsonStore;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.core.ToggleSetting;
import de.dranetor.modern.gui.AscendScreen;
import de.dranetor.modern.gui.JarvisScreen;
import de.dranetor.modern.gui.LobbyScreen;
import de.dranetor.modern.progression.ProgressLedger;
import de.dranetor.modern.progression.RankedRules;
import de.dranetor.modern.social.FriendSession;
import de.dranetor.modern.social.Roles;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.class_310;
import net.minecraft.class_640;

public final class JarvisModule extends ModernModule {
    /**
     * One log entry; user is true for the player's own input and false for Jarvis replies.
     */
    public record Line(boolean user, String text) {
    }
    public final ToggleSetting voice = add(new ToggleSetting("voice", "Stimme", false));
    public final ToggleSetting calls = add(new ToggleSetting("calls", "Rundenereignisse ansagen", true));
    public final ToggleSetting ranked = add(new ToggleSetting("ranked", "Ranked-Aufstieg und Ergebnis", true));
    public final ToggleSetting ai = add(new ToggleSetting("ai", "Freie Fragen mit lokalem Ollama", false));
    public final ModeSetting language = add(new ModeSetting("language", "Sprache", new String[]{"Deutsch", "Englisch"}, "Deutsch"));
    public final ModeSetting address = add(new ModeSetting("address", "Anrede", new String[]{"Sir", "Name", "Keine"}, "Sir"));
    public final SliderSetting volume = add(new SliderSetting("volume", "Sprachlautstärke", 10, 100, 5, 80));
    /**
     * A server address is accepted exactly when OllamaChat.local(value) returns without throwing a
     * RuntimeException.
     */
    public final TextSetting server = add(new TextSetting("server", "Lokaler Ollama-Server", "http://localhost:11434").maxLength(100).validator(value -> {
        try {
            OllamaChat.local(value);
            return true;
        } catch (RuntimeException bad) {
            return false;
        }
    }));
    /**
     * Model names are 1–100 characters of letters, digits and _.:/-, so "llama3.1" passes.
     */
    public final TextSetting model = add(new TextSetting("model", "Ollama-Modell", "llama3.1").maxLength(100).validator(value -> value.matches("[A-Za-z0-9_.:/-]{1,100}")));
    public final JarvisVoice speech = new JarvisVoice();
    private final AscendClient client;
    private final ArrayDeque<Line> log = new ArrayDeque<>();
    /**
     * One worker thread, combined with the busy flag, lets at most one AI request run at a time.
     * The daemon flag keeps it from holding the JVM open.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> { var thread = new Thread(r, "Ascend-Jarvis-Chat"); thread.setDaemon(true); return thread; });
    private Future<?> future;
    private Runnable action;
    /**
     * revision rises with every log change and generation with every cancel; spokenAt, muteUntil
     * and lastHealth hold epoch milliseconds.
     */
    private long revision, generation, spokenAt, muteUntil, lastHealth;
    /**
     * last is the latest spoken line, used for the repeat check and the HUD; context is the
     * "account@server" key tick compares; event is the last sidebar timer seen.
     */
    private String last = "", context = "", event = "", status = "Bereit";
    private Object world;
    private boolean busy;
    /**
     * Preview clears the mute and turns voice on before speaking, so it is heard even after
     * "silence". Switching voice on clears the mute, and switching it off stops speech. Changing
     * ai, server or model cancels any pending request.
     */
    public JarvisModule(AscendClient owner) { super("jarvis", "Jarvis", "Konsole, belegte Spielauskünfte und optionale Sprachausgabe", Category.KI, true); this.client = owner; add(new ButtonSetting("open", "Jarvis-Konsole öffnen", owner::openJarvis)); add(new ButtonSetting("preview", "Probehören", () -> { muteUntil = 0; voice.set(true); say(en() ? "All systems are online." : "Alle Systeme sind bereit."); })); add(new InfoSetting("privacy", "Lokale Funktionen", () -> List.of("Konsole und Spielauskünfte funktionieren ohne KI.", "Ollama nur lokal und erst bei einer freien Frage.", "Mikrofon und automatische Downloads sind ausgeschaltet."))); voice.onChange(() -> { if (voice.on()) muteUntil = 0; else speech.stop(); }); ai.onChange(this::cancel); server.onChange(this::cancel); model.onChange(this::cancel); }
    public boolean en() { return language.index() == 1; }
    private String tr(String german, String english) { return en() ? english : german; }
    /**
     * hud shows the last line for 12 seconds after it was spoken. lines returns a copy of the log.
     * clear also bumps revision so open screens redraw, and cancels any AI request.
     */
    public long revision() { return revision; } public List<Line> lines() { return List.copyOf(log); } public String status() { return isEnabled() ? status : tr("Jarvis ausgeschaltet", "Jarvis disabled"); } public String hud() { return System.currentTimeMillis() - spokenAt < 12_000 ? last : ""; } public void clear() { log.clear(); last = ""; revision++; cancel(); speech.stop(); }
    /**
     * Bumping generation is what makes a late AI reply get dropped in its callback;
     * future.cancel(true) only interrupts the worker.
     */
    private void cancel() { generation++; if (future != null) future.cancel(true); future = null; busy = false; status = tr("Bereit", "Ready"); }
    @Override protected void onDisable() { clear(); }
    /**
     * The log keeps the newest 80 entries by dropping from the front.
     */
    private void append(boolean user, String text) { log.addLast(new Line(user, text)); while (log.size() > 80) log.removeFirst(); revision++; }
    /**
     * Text is cleaned and capped by FriendSession.plain(text, 2000). The same text within 4
     * seconds is dropped entirely. While muted, lines are still logged but not spoken: after
     * "silence", muteUntil is now + 300000, giving five silent minutes.
     */
    public void say(String text) { if (!isEnabled() || text == null || text.isBlank()) return; text = FriendSession.plain(text, 2000); var now = System.currentTimeMillis(); if (text.equals(last) && now - spokenAt < 4000) return; last = text; spokenAt = now; append(false, text); if (voice.on() && now >= muteUntil) speech.speak(text, (float) volume.value() / 100f); }
    public void ask(String input) {
        // answer returns null for "unknown"; only then does the question go on to the AI path, and
        // the user line is already logged either way.
        if (!isEnabled()) return; var q = FriendSession.plain(input, 500); if (q.isBlank()) return; append(true, q); var parsed = JarvisBrain.parse(q); var local = answer(parsed); if (local != null) { say(local); return; }
        if (!ai.on()) { say(tr("Dazu habe ich keine belegte Auskunft. Mit „Hilfe“ siehst du meine Funktionen.", "I have no observed answer. Type help to see my functions.")); return; }
        // With the system property ascend.smokeTest set, a fixed reply is given and no network
        // call is made.
        if (Boolean.getBoolean("ascend.smokeTest")) { say("Lokale KI im Rauchtest ohne Netzwerk geprüft."); return; }
        if (busy) { say(tr("Ich bearbeite noch deine letzte Frage.", "I am still answering your last question.")); return; }
        // Facts, server, model and language are all read here on the client thread and captured,
        // so the worker never reads module state. expected pins the generation the reply must
        // still match.
        var facts = client.progression().rankLine() + "; " + career() + "; " + client.lobby().line() + "; " + session(); var expected = generation; var base = server.get(); var chosen = model.get(); var english = en(); busy = true; status = tr("Lokale KI antwortet …", "Local AI is answering …");
        // answers from an outdated request are dropped via the generation counter
        future = io.submit(() -> { String result; try { result = OllamaChat.ask(base, chosen, q, facts, english); } catch (Exception failure) { result = english ? "Local AI is unavailable. Check the local server and installed model." : "Lokale KI nicht erreichbar. Lokalen Server und installiertes Modell prüfen."; } var text = result; class_310.method_1551().execute(() -> { if (expected != generation || !isEnabled() || !ai.on()) return; busy = false; status = tr("Bereit", "Ready"); say((english ? "Local AI: " : "Lokale KI: ") + text); }); });
    }
    /**
     * Maps a parsed key to reply text and returns null for unknown keys. Several cases also change
     * state: mute, voice, ranked pause, module toggles and the deferred "open" action.
     */
    private String answer(JarvisBrain.Answer parsed) {
        var mc = class_310.method_1551(); return switch (parsed.key()) {
            case "silence" -> { muteUntil = System.currentTimeMillis() + 300_000; speech.stop(); yield tr("Fünf Minuten ohne Sprachausgabe.", "Voice muted for five minutes."); }
            case "voice" -> { if (parsed.argument().equals("on")) muteUntil = 0; voice.set(parsed.argument().equals("on")); yield voice.on() ? tr("Stimme eingeschaltet.", "Voice enabled.") : tr("Stimme ausgeschaltet.", "Voice disabled."); }
            // Any exception from pause is reported as the before-a-game restriction.
            case "pause" -> { try { client.progression().pause(parsed.argument().equals("on")); yield tr("Ranked-Pause: ", "Ranked pause: ") + parsed.argument(); } catch (Exception blocked) { yield tr("Die Ranked-Pause lässt sich nur vor einer Runde ändern.", "Ranked pause can only change before a game."); } }
            // The argument is compared with each module's normalized id and name, and the first
            // match wins; "turn fps off" finds a module named "FPS". A module that is not
            // toggleable is reported like a missing one.
            case "toggle" -> { var parts = parsed.argument().split("\\|"); var module = client.registry().all().stream().filter(candidate -> JarvisBrain.normalize(candidate.id()).equals(parts[0]) || JarvisBrain.normalize(candidate.name()).equals(parts[0])).findFirst().orElse(null); if (module == null || !module.toggleable()) yield tr("Kein schaltbares Modul mit diesem Namen.", "No toggleable module with that name."); module.enabled.set(parts[1].equals("on")); yield module.name() + ": " + parts[1]; }
            // The screen action is only stored here; tick runs it once no screen, or only the
            // Jarvis console, is open. An unknown target sets action to null and replies that the
            // section is unavailable.
            case "open" -> { action = switch (parsed.argument()) { case "ranked", "karriere", "career" -> client::openProgression; case "ascy" -> client::openAscy; case "garderobe", "wardrobe" -> client::openWardrobe; case "freunde", "friends" -> client::openFriends; case "shop" -> client::openShop; case "lobby" -> () -> mc.method_1507(new LobbyScreen(client, mc.field_1755)); case "einstellungen", "settings", "ascend" -> () -> mc.method_1507(new AscendScreen(client, mc.field_1755)); default -> null; }; yield action == null ? tr("Dieser Bereich ist noch nicht verfügbar.", "That section is not available yet.") : tr("Öffne ", "Opening ") + parsed.argument() + "."; }
            // A failed refresh is ignored, so the last known rank is reported.
            case "rank" -> { try { client.progression().refresh(false); } catch (IOException ignored) { } yield client.progression().rankLine() + tr(". Saison ", ". Season ") + client.progression().state().current().number + "."; }
            case "career" -> career();
            case "session" -> session();
            case "role" -> { var role = client.roles().own(); yield role.isEmpty() ? tr("Keine aktuell bestätigte Ascend-Rolle.", "No currently confirmed Ascend role.") : Roles.label(role, en()) + tr(". Rollen sind rein kosmetisch.", ". Roles are cosmetic only."); }
            case "lobby" -> client.lobby().line() + (client.lobby().result().threats().isEmpty() ? "" : ". " + tr("Starke Gegner: ", "Strong opponents: ") + String.join(", ", client.lobby().result().threats()));
            case "history" -> history();
            case "events" -> { var timer = JarvisBrain.event(client.bedwars().sidebar()); yield timer.isEmpty() ? tr("Kein Event-Timer in der aktuellen Sidebar bekannt.", "No event timer observed in the current sidebar.") : timer; }
            case "fps" -> mc.method_47599() + " FPS.";
            // Ping is unknown when there is no network handler or player, or the player has no
            // list entry.
            case "ping" -> { class_640 entry = mc.method_1562() == null || mc.field_1724 == null ? null : mc.method_1562().method_2871(mc.field_1724.method_5667()); yield entry == null ? tr("Ping unbekannt.", "Ping unknown.") : entry.method_2959() + " ms."; }
            case "time" -> LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")) + tr(" Uhr.", ".");
            // A running round reports session stats, Bedwars outside a round reports the lobby
            // line, and otherwise no game.
            case "status" -> client.roundRunning() ? session() : client.bedwars().active() ? client.lobby().line() : tr("Aktuell keine beobachtete Bedwars-Runde.", "No observed Bedwars game is active.");
            case "ascy" -> tr("Ascy Stufe ", "Ascy stage ") + client.ascy().state.stage() + ", Level " + client.ascy().state.level() + ".";
            // Address index 2 means no address, 1 means the account name, and any other value
            // means "Sir".
            case "hello" -> tr("Alle Systeme sind bereit", "All systems are ready") + (address.index() == 2 ? "." : ", " + (address.index() == 1 ? mc.method_53462().name() : "Sir") + ".");
            case "help" -> tr("Frag nach Rang, Karriere-XP, Rolle, Lobby, Finals, Events oder Wochenbericht. „Öffne Ranked“, „Stimme an/aus“, „Ranked-Pause an/aus“ und „schalte FPS aus“ steuern vorhandene Client-Funktionen.", "Ask about rank, career XP, role, lobby, finals, events or weekly review. Use open ranked, voice on/off, ranked pause on/off or turn FPS off for native client functions.");
            default -> null;
        };
    }
    private String career() { var level = client.progression().ledger.level(); return tr("Karriere-Level ", "Career level ") + ProgressLedger.displayLevel(level[0]) + ", " + client.progression().ledger.xp() + " XP, " + ProgressLedger.stars(level[0]) + tr(" Prestige-Sterne.", " prestige stars."); }
    private String session() { return client.bedwars().kills() + " Kills, " + client.bedwars().finals() + " Finals, " + client.bedwars().deaths() + tr(" Tode in dieser Sitzung.", " deaths this session."); }
    /**
     * The window starts at midnight Europe/Berlin six days before today, so it covers today plus
     * the six days before; on a Wednesday it starts Thursday 00:00. The entry id is compared as an
     * epoch-millis time. Entries from other owners, crashed entries and simulated entries are
     * skipped.
     */
    private String history() { JsonArray entries = client.progression().ledger.snapshot().getAsJsonArray("entries"); int rounds = 0, wins = 0, finals = 0; long since = LocalDate.now(ZoneId.of("Europe/Berlin")).minusDays(6).atStartOfDay(ZoneId.of("Europe/Berlin")).toInstant().toEpochMilli(); if (entries != null) for (JsonElement element : entries) { JsonObject entry = element.getAsJsonObject(); if (!client.progression().owner().equals(JsonStore.text(entry, "owner", "")) || JsonStore.number(entry, "id", 0) < since || JsonStore.bool(entry, "crashed") || JsonStore.bool(entry, "sim")) continue; rounds++; if (JsonStore.bool(entry, "won")) wins++; finals += (int) JsonStore.number(entry, "finals", 0); } return rounds == 0 ? tr("Keine eigenen abgeschlossenen Runden in den letzten sieben Tagen.", "No completed own games in the last seven days.") : tr("Letzte sieben Tage: ", "Last seven days: ") + rounds + tr(" Runden, ", " games, ") + wins + tr(" Siege, ", " wins, ") + finals + " Finals."; }
    public void message(String text) {
        // Speaks only during a running Bedwars round with calls on. A single chat line can give
        // both an announcement and a final-kill call. The kill resolver accepts only names the
        // Bedwars tracker knows, and the killer must equal our own name.
        if (!isEnabled() || !calls.on() || !client.bedwars().active() || !client.roundRunning()) return; var line = JarvisBrain.announcement(text, class_310.method_1551().method_53462().name(), en()); if (line != null) say(line); var kill = KillParser.parse(text, name -> client.bedwars().knows(name) ? name : null); if (kill != null && kill.finalKill && kill.killer.equals(class_310.method_1551().method_53462().name())) say(tr("Final Kill bestätigt.", "Final kill confirmed."));
    }
    public void lobby() { if (isEnabled() && calls.on()) say(client.lobby().line()); }
    /**
     * There is no isEnabled check here; say drops the line when the module is disabled.
     */
    public void startRound() { if (calls.on()) say(tr("Runde gestartet. ", "Game started. ") + client.lobby().line()); }
    /**
     * Unrated games report saved XP only. Otherwise "Placement complete" is used when this game
     * finished placement, or else "Promoted" when the tier rose above the previous rating's tier,
     * tested in that order.
     */
    public void result(RankedRules.Entry entry, int previous, boolean wasPlaced) { if (!ranked.on()) return; var now = client.progression().state(); if (entry.unrated) say(tr("Runde ohne Elo-Wertung. Karriere-XP gespeichert.", "Unrated game. Career XP saved.")); else say((!wasPlaced && now.placed() ? tr("Platzierung abgeschlossen. ", "Placement complete. ") : now.placed() && RankedRules.tier(now.rating) > RankedRules.tier(previous) ? tr("Aufstieg! ", "Promoted! ") : "") + client.progression().rankLine() + "."); }
    public void tick(class_310 mc) {
        // The reset runs before the isEnabled check, so switching account, sync server or world
        // always clears the log, any pending action, the last timer and any AI request.
        var key = String.valueOf(mc.method_1548().method_44717()) + "@" + client.sync().server.get(); if (!key.equals(context) || world != mc.field_1687) { context = key; world = mc.field_1687; action = null; event = ""; clear(); } if (!isEnabled()) return;
        // The action is cleared before it runs, so it runs only once even if it opens a screen or
        // throws.
        if (action != null && (mc.field_1755 == null || mc.field_1755 instanceof JarvisScreen)) { var run = action; action = null; run.run(); }
        // Low health means 6 health points or fewer, announced at most once every 45 seconds.
        if (Boolean.getBoolean("ascend.smokeTest") || !client.roundRunning() || !calls.on() || mc.field_1724 == null) return; if (mc.field_1724.method_6032() <= 6 && System.currentTimeMillis() - lastHealth > 45_000) { lastHealth = System.currentTimeMillis(); say(tr("Wenig Leben. Sichere dich, wenn möglich.", "Low health. Find safety if possible.")); }
        // A timer is spoken only when the sidebar text changes and ends in ":30" or ":10", e.g.
        // "Diamond II in 0:30".
        var observed = JarvisBrain.event(client.bedwars().sidebar()); if (!observed.equals(event)) { event = observed; if (observed.endsWith(":30") || observed.endsWith(":10")) say(observed); }
    }
    /**
     * Cancels any request, interrupts the worker thread and releases the voice.
     */
    public void close() { cancel(); io.shutdownNow(); speech.close(); }
}
