package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.properties.Property;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.ServerGuard;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.stats.api.MojangApi;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.api.StatsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Suggests possible real names for nicked players from counters, skin profiles and nick databases. */
public final class NickLookup extends Module {
    private final BoolSetting on = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    private final BoolSetting skin = new BoolSetting("skinProfiles", "Skin-Profile", true);
    private final BoolSetting approximate = new BoolSetting("allowApproximate", "Ähnliche Zähler zulassen", true);
    private final SliderSetting bedTolerance = new SliderSetting("bedTolerance","Abweichung Betten",0.0,50.0,1.0,2.0);
    private final SliderSetting finalTolerance = new SliderSetting("finalTolerance","Abweichung Final-Kills",0.0,50.0,1.0,3.0);
    private final Map<String,BoolSetting> sources = new LinkedHashMap<>();
    private volatile long settingsRevision;
    private final ThreadPoolExecutor requests = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(64), job -> { Thread t = new Thread(job, "Ascend-NickLookup"); t.setDaemon(true); return t; },
            new ThreadPoolExecutor.DiscardOldestPolicy());
    private final Map<UUID, Evidence> evidence = new HashMap<>();
    private WorldClient world;
    private long nextScan;

    private static final class Evidence {
        final NickStatsMatch statsMatch = new NickStatsMatch();
        String statsName; UUID statsUuid; long nextStatsResolve;
        int beds, finals; String shown, identityShown, skinShown; long nextIdentity; boolean counterError;
    }

    public NickLookup() {
        super("nicklookup", "Nick-Abgleich",
                "Mögliche Spielernamen aus Zählern, Skin-Profilen und Nick-Datenbanken.", Category.STATS);
    }

    @Override
    public void init() {
        configureSettings();
        SafeEvents.register(this);
    }

    void configureSettings() {
        bindEnabled(on::get, on::set);
        add(skin.tab("Quellen").desc("Lokaler Skin-Hinweis mit Filter für bekannte Zufalls-Skins.").onChange(this::lookupSettingsChanged));
        source("Ascend", "Ascend-Datenbank", "Beobachtete Zähler ungenickter Spieler speichern und durchsuchen.");
        source("Astralyn", "Astralyn", "Öffentliche Zählerliste; Verfügbarkeit und Aktualität können schwanken.");
        source("Bordic", "Bordic", "Zwischengespeicherte Zähler bekannter Spieler ergänzen und durchsuchen.");
        source("Bedlify", "Bedlify", "Zwischengespeicherte Zähler bekannter Spieler ergänzen und durchsuchen.");
        source("Abyss", "Abyss", "Zwischengespeicherte Zähler bekannter Spieler ergänzen und durchsuchen.");
        source("Nadeshiko", "Nadeshiko", "Zwischengespeicherte Zähler bekannter Spieler ergänzen und durchsuchen.");
        source("Aurora", "Aurora", "Nur exakte Zähler. Benötigt einen eingerichteten Schlüssel auf dem Server.");
        source("Splash", "Splash", "Nick-Datenbank ohne eigenen Schlüssel.");
        source("BSK", "BSK", "Nick-Datenbank. Benötigt einen eingerichteten Schlüssel auf dem Server.");
        add(new InfoSetting("source", "Hinweise", () -> Arrays.asList(
                Lang.tr("Nur ausgewählte Quellen werden für deine Abfragen verwendet.", "Only selected sources are used for your queries."),
                Lang.tr("Profilquellen ergänzen bekannte Spieler; Treffer bleiben Vermutungen.", "Profile sources enrich known players; matches remain guesses.")
        )).tab("Quellen"));
        add(approximate.tab("Abweichungen").desc("Zuerst exakt suchen; ähnliche Zähler als unsicheren Treffer anzeigen.").onChange(this::lookupSettingsChanged));
        add(bedTolerance.format(NickLookup::toleranceLabel).tab("Abweichungen").visibleIf(approximate::on).desc("0 = exakt; sonst maximal ±Wert.").onChange(this::lookupSettingsChanged));
        add(finalTolerance.format(NickLookup::toleranceLabel).tab("Abweichungen").visibleIf(approximate::on).desc("0 = exakt; sonst maximal ±Wert.").onChange(this::lookupSettingsChanged));
        add(new InfoSetting("toleranceInfo", "Zähler-Abgleich", () -> Collections.singletonList(Lang.tr("Beide Zähler nötig; größere Abweichungen erhöhen das Verwechslungsrisiko.", "Both counters required; larger tolerances increase the risk of mistaken identity."))).tab("Abweichungen"));
    }

    private void source(String id, String label, String description) {
        BoolSetting setting = new BoolSetting("source" + id, label, true);
        sources.put(id, setting);
        add(setting.tab("Quellen").desc(description).onChange(this::lookupSettingsChanged));
    }

    private static String toleranceLabel(double v) { return v == 0 ? Lang.tr("0 · exakt", "0 · exact") : "±" + Math.round(v); }
    private void lookupSettingsChanged() { settingsRevision++; evidence.clear(); requests.getQueue().clear(); nextScan = 0; }
    private boolean hasIdentitySources() { return sources.get("Splash").on() || sources.get("BSK").on(); }
    private boolean hasCounterSources() { for (Map.Entry<String, BoolSetting> e : sources.entrySet()) if (!"Splash".equals(e.getKey()) && !"BSK".equals(e.getKey()) && e.getValue().on()) return true; return false; }

    JsonObject lookupOptions() {
        JsonObject options = new JsonObject(); JsonArray enabled = new JsonArray();
        for (Map.Entry<String,BoolSetting> e : sources.entrySet()) if (e.getValue().on()) enabled.add(new JsonPrimitive(e.getKey()));
        options.add("sources", enabled); options.addProperty("settingsVersion", 1); options.addProperty("allowApproximate", approximate.on());
        options.addProperty("bedTolerance", Math.round(bedTolerance.value())); options.addProperty("finalTolerance", Math.round(finalTolerance.value())); return options;
    }
    @Override protected void onDisable() { evidence.clear(); requests.getQueue().clear(); }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase != TickEvent.Phase.END) return;

        if (world != mc.field_71441_e) { world = mc.field_71441_e; evidence.clear(); requests.getQueue().clear(); }
        long now = System.currentTimeMillis();
        if (!isEnabled() || world == null || mc.field_71439_g == null || mc.func_147114_u() == null
                || now < nextScan || !ServerGuard.isHypixel() || !Bedwars.inGame(mc)) return;
        nextScan = now + 2_000;
        boolean requestedIdentity = false;
        for (NetworkPlayerInfo player : mc.func_147114_u().func_175106_d()) {
            if (player.func_178845_a() == null || player.func_178845_a().getId() == null || player.func_178845_a().getId().version() != 1) continue;
            String nick = player.func_178845_a().getName();
            if (nick == null || !nick.matches("[A-Za-z0-9_]{1,16}")) continue;
            Evidence seen = evidence.computeIfAbsent(player.func_178845_a().getId(), ignored -> new Evidence());
            // Skin texture hint; stops at the first texture property that yields one.
            if (skin.on()) for (Property p : player.func_178845_a().getProperties().get("textures")) {
                String hint = NickSkinHint.parse(p.getValue(), nick);
                seen.statsMatch.update("skin", Collections.singletonList(hint), false);
                if (hint != null && !hint.equals(seen.skinShown)) { seen.skinShown = hint; chat(nick, Lang.tr("Unsicherer Treffer", "Uncertain match") + ": \u00a7e" + hint + " \u00a78(" + Lang.tr("Skin-Profil", "Skin profile") + ")"); }
                if (hint != null) break;
            }
            String server = FriendsOnline.serverAddress();
            if (hasIdentitySources() && !requestedIdentity && !server.isEmpty() && now >= seen.nextIdentity) {
                requestedIdentity = true; seen.nextIdentity = now + 60_000;
                JsonObject body = lookupOptions(); body.addProperty("uuid", FriendsOnline.myUuid(mc)); body.addProperty("token", FriendsOnline.ensureToken());
                body.addProperty("nick", nick); body.addProperty("beds", 0); body.addProperty("finals", 0); submit(server, body, nick, seen);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onChat(ClientChatReceivedEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (world != mc.field_71441_e) { world = mc.field_71441_e; evidence.clear(); requests.getQueue().clear(); }
        if (!isEnabled() || world == null || mc.field_71439_g == null || mc.func_147114_u() == null
                || e.type == 2 || e.message == null || !ServerGuard.isHypixel()) return;
        NickCounter counter = NickCounter.parse(EnumChatFormatting.func_110646_a(e.message.func_150260_c()));
        if (counter == null || !Bedwars.inGame(mc) || !hasCounterSources()) return;
        String server = FriendsOnline.serverAddress();
        if (server.isEmpty()) return;
        String name = counter.player.equalsIgnoreCase("You") ? mc.field_71439_g.func_70005_c_() : counter.player;
        NetworkPlayerInfo player = mc.func_147114_u().func_175104_a(name);
        if (player == null || player.func_178845_a().getId() == null) return;
        UUID id = player.func_178845_a().getId(); JsonObject body = lookupOptions();
        body.addProperty("uuid", FriendsOnline.myUuid(mc)); body.addProperty("token", FriendsOnline.ensureToken());
        // Version 4 UUIDs are real accounts whose counters are reported; version 1 UUIDs are nicked players to look up.
        if (id.version() == 4) { body.addProperty("player", id.toString().replace("-", "")); body.addProperty("name", player.func_178845_a().getName()); body.addProperty(counter.bed ? "beds" : "finals", counter.count); submit(server, body, null, null); }
        else if (id.version() == 1) {
            Evidence seen = evidence.computeIfAbsent(id, ignored -> new Evidence());
            if (counter.bed && seen.beds == 0) seen.beds = counter.count;
            if (!counter.bed && seen.finals == 0) seen.finals = counter.count;
            body.addProperty("beds", seen.beds); body.addProperty("finals", seen.finals); submit(server, body, name, seen);
        }
    }

    private void submit(String server, JsonObject body, String nick, Evidence seen) {
        WorldClient requestWorld = world; long revision = settingsRevision;
        requests.execute(() -> {
            if (revision != settingsRevision) return;
            try {
                JsonObject result = FriendsOnline.post(server, "/api/nick-counter/configurable", body);
                if (seen == null) return;
                // A response for another settings version is reported as needing a server update.
                if (!result.has("settingsVersion") || result.get("settingsVersion").getAsInt() != 1)
                    throw new UnsupportedOperationException("Unsupported nick lookup settings");
                if (body.has("nick")) { showIdentity(result, server, nick, seen, requestWorld, revision); return; }
                JsonArray matches = result.getAsJsonArray("matches"); List<String> statNames = new ArrayList<>(); StringBuilder names = new StringBuilder();
                for (JsonElement nameEl : matches) {
                    String name = nameEl.getAsString(); if (!name.matches("[A-Za-z0-9_]{1,16}")) continue;
                    statNames.add(name); if (names.length() > 0) names.append(", "); names.append(name);
                }
                if (result.get("more").getAsBoolean()) names.append(", …");
                if (names.length() > 0 && result.has("source")) {
                    String src = result.get("source").getAsString();
                    if ("astralyn".equals(src)) names.append(" §8(Astralyn)");
                    if ("aurora".equals(src)) names.append(" §8(Aurora)");
                    if ("combined".equals(src)) names.append(" §8(Ascend + Astralyn)");
                }
                if (names.length() > 0 && result.has("profileSources")) {
                    StringBuilder labels = new StringBuilder();
                    for (JsonElement labelElement : result.getAsJsonArray("profileSources")) {
                        String label = labelElement.getAsString(); if (!Arrays.asList("Bordic", "Bedlify", "Abyss", "Nadeshiko").contains(label)) continue;
                        if (labels.length() > 0) labels.append(", "); labels.append(label);
                    }
                    if (labels.length() > 0) names.append(" §8(").append(labels).append(")");
                }
                boolean approximate = result.has("approximate") && result.get("approximate").getAsBoolean();
                Minecraft mc = Minecraft.func_71410_x(); mc.func_152344_a(() -> {
                    if (revision != settingsRevision || !isEnabled() || mc.field_71441_e != requestWorld || mc.field_71439_g == null || !evidence.containsValue(seen) || !server.equals(FriendsOnline.serverAddress())) return;
                    seen.statsMatch.update("counters", statNames, result.get("more").getAsBoolean());
                    String candidates = names.toString(); String resultKey = candidates.isEmpty() ? body.get("beds").getAsInt() + ":" + body.get("finals").getAsInt() : approximate + ":" + candidates;
                    if (resultKey.equals(seen.shown)) return; seen.shown = resultKey; seen.counterError = false;
                    mc.field_71439_g.func_145747_a(new ChatComponentText("§8[§b" + Lang.tr("Nick-Abgleich", "Nick lookup") + "§8] §f" + nick + " §7→ "
                            + (candidates.isEmpty() ? Lang.tr("Kein Treffer", "No match") : (approximate ? Lang.tr("Unsicherer Treffer", "Uncertain match") : Lang.tr("Möglich", "Possible")) + ": §e" + candidates)));
                });
            } catch (Exception unavailable) {
                if (seen == null) return;
                boolean updateRequired = unavailable instanceof UnsupportedOperationException
                        || String.valueOf(unavailable.getMessage()).contains("HTTP 405");
                Minecraft mc = Minecraft.func_71410_x(); mc.func_152344_a(() -> {
                        if (revision != settingsRevision || !isEnabled() || mc.field_71441_e != requestWorld || !evidence.containsValue(seen) || !server.equals(FriendsOnline.serverAddress())) return;
                        if (updateRequired) {
                            if (!"settings-update".equals(seen.identityShown)) { seen.identityShown = "settings-update"; chat(nick, Lang.tr("Serverupdate für Nick-Einstellungen nötig", "Server update required for nickname settings")); }
                        } else if (body.has("nick")) showIdentityUnavailable(nick, seen); else if (!seen.counterError) { seen.counterError = true; chat(nick, Lang.tr("Zählersuche nicht verfügbar", "Counter lookup unavailable")); }
                });
            }
        });
    }

    private void showIdentity(JsonObject result, String server, String nick, Evidence seen, WorldClient requestWorld, long revision) {
        List<String> statNames = new ArrayList<>(); StringBuilder names = new StringBuilder();
        if (result.has("identityMatches")) for (JsonElement el : result.getAsJsonArray("identityMatches")) {
            JsonObject match = el.getAsJsonObject(); String name = match.get("name").getAsString(); String source = match.get("source").getAsString();
            if (!name.matches("[A-Za-z0-9_]{1,16}") || !Arrays.asList("BSK", "Splash").contains(source)) continue;
            statNames.add(name); if (names.length() > 0) names.append(", "); names.append(name).append(" (").append(source).append(")");
        }
        boolean unavailable = !result.has("identityMatches") || result.has("identityUnavailable") && result.get("identityUnavailable").getAsBoolean();
        Minecraft mc = Minecraft.func_71410_x(); mc.func_152344_a(() -> {
            if (revision != settingsRevision || !isEnabled() || mc.field_71441_e != requestWorld || !evidence.containsValue(seen) || !server.equals(FriendsOnline.serverAddress())) return;
            seen.statsMatch.update("identity", statNames, result.has("more") && result.get("more").getAsBoolean());
            if (names.length() == 0 && unavailable) { showIdentityUnavailable(nick, seen); return; }
            String value = names.toString(); if (value.equals(seen.identityShown)) return; seen.identityShown = value; seen.nextIdentity = System.currentTimeMillis() + 300_000;
            chat(nick, value.isEmpty() ? Lang.tr("Kein Treffer in den Nick-Datenbanken", "No match in nickname databases") : Lang.tr("Unsicherer Treffer", "Uncertain match") + ": \u00a7e" + value);
        });
    }

    private static void showIdentityUnavailable(String nick, Evidence seen) {
        if ("unavailable".equals(seen.identityShown)) return;
        seen.identityShown = "unavailable"; chat(nick, Lang.tr("Nick-Datenbanken derzeit nicht verfügbar", "Nickname databases currently unavailable"));
    }

    /** Cached stats of the matched candidate for a nicked player, marked as a possible nick. */
    public static PlayerStats matchedStats(UUID id) {
        Module m = ModuleManager.byId("nicklookup"); if (!(m instanceof NickLookup) || !m.isEnabled()) return null;
        NickLookup lookup = (NickLookup) m; Minecraft mc = Minecraft.func_71410_x(); if (lookup.world != mc.field_71441_e || id == null || id.version() != 1) return null;
        Evidence seen = lookup.evidence.get(id); if (seen == null) return null;
        String current = seen.statsMatch.candidate();
        if (!Objects.equals(current, seen.statsName)) { seen.statsName = current; seen.statsUuid = null; seen.nextStatsResolve = 0L; }
        if (current == null) return null;
        StatsManager stats = StatsManager.get(); if (seen.statsUuid != null) {
            PlayerStats value = stats.getCached(seen.statsUuid); if (value == null) stats.request(seen.statsUuid, current, false, null);
            return value != null && value.isOk() ? PlayerStats.possibleNick(value) : null;
        }
        if (!stats.canFetch() || System.currentTimeMillis() < seen.nextStatsResolve) return null;
        seen.nextStatsResolve = System.currentTimeMillis() + 60_000; WorldClient requestWorld = lookup.world; long revision = lookup.settingsRevision;
        lookup.requests.execute(() -> {
            try {
                MojangApi.Profile profile = MojangApi.lookup(current);
                mc.func_152344_a(() -> { if (profile != null && profile.uuid.version() == 4 && lookup.isEnabled() && revision == lookup.settingsRevision && mc.field_71441_e == requestWorld && lookup.evidence.get(id) == seen && current.equals(seen.statsMatch.candidate())) seen.statsUuid = profile.uuid; });
            } catch (Exception ignored) {}
        });
        return null;
    }

    private static void chat(String nick, String message) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(new ChatComponentText("§8[§b" + Lang.tr("Nick-Abgleich", "Nick lookup") + "§8] §f" + nick + " §7→ " + message));
    }
}
