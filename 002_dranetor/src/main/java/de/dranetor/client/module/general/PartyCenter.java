/*
 * Backs the party screen: it opens the screen by key, button or text command, sends chat input,
 * and supplies per-member stats and shared-round counts. Stats come from a cache keyed by
 * lower-case name. A miss starts at most one lookup per name every 120 seconds: through the tab
 * list when the player is there, otherwise through a Mojang name lookup on one daemon thread.
 * Results land in the cache later, so callers get null until a later call finds them.
 */
package de.dranetor.client.module.general;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.PartyScreen;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.stats.api.MojangApi;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.api.StatsManager;
import de.dranetor.client.stats.feature.TabHandler;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Party-Zentrale: Mitglieder, Stats, Bilanz und Shortcuts in einer Ansicht.
 */
public final class PartyCenter extends Module {

    /**
     * Concurrent maps, since lookup callbacks and the pool task may reach them while callers read.
     */
    private static final Map<String, PlayerStats> STATS = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds of the last lookup started for each lower-case name.
     */
    private static final Map<String, Long> ASKED = new ConcurrentHashMap<>();
    /**
     * A single worker, so Mojang lookups run one at a time in submission order.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BwClient-PartyCenter"); t.setDaemon(true); return t; });
    public static final KeyBinding KEY = new KeyBinding("Party-Zentrale", 0, "Ascend");

    /**
     * Each row holds two strings: a short one and a full chat line.
     */
    public static final String[][] CALLOUTS = {
            {"Rush!", "Rush! Alle mit zum nächsten Bett."},
            {"Bett verteidigen", "Bleibt am Bett, ich verteidige mit."},
            {"Ich hole Diamanten", "Ich hole Diamanten – kauft schon Upgrades."},
            {"Brauche Hilfe", "Brauche Hilfe, Gegner an unserer Basis!"},
            {"Upgrades kaufen", "Denkt an Schärfe und Rüstungsschutz im Team-Shop."},
            {"gg", "gg wp!"}};
    /**
     * Each row pairs a label with a /play command.
     */
    public static final String[][] QUEUES = {
            {"Solo", "/play bedwars_eight_one"},
            {"Doppel", "/play bedwars_eight_two"},
            {"3v3v3v3", "/play bedwars_four_three"},
            {"4v4v4v4", "/play bedwars_four_four"}};

    public PartyCenter() { super("partycenter", "Party-Zentrale", "Party-Mitglieder, Stats, Bilanz und Befehle per Klick", Category.SOZIAL); }

    @Override public boolean isToggleable() { return false; }
    @Override public String icon() { return "star"; }

    @Override
    public void init() {
        PartyTracker.ensure();
        add(new ButtonSetting("open", "Party-Zentrale öffnen", PartyCenter::open)
                .desc("Taste: Steuerung → \"Party-Zentrale\"", "Mitglieder werden per /p list oder Beitritt erkannt"));
        SafeEvents.register(this);
    }

    // ---------- Mitglieder ----------

    /** Party-Mitgliederliste aus dem PartyTracker. */
    public static List<String> members() { return PartyTracker.members(); }

    // ---------- Oeffnen ----------

    public static void open() {
        Minecraft mc = Minecraft.func_71410_x();
        // The screen is built inside the task passed to func_152344_a, using whatever
        // field_71462_r is at that moment as its parent.
        mc.func_152344_a(() -> mc.func_147108_a(new PartyScreen(mc.field_71462_r)));
    }

    public static void send(String msg) {
        Minecraft mc = Minecraft.func_71410_x();
        // Null, blank or whitespace-only text, or a null field_71439_g, sends nothing; otherwise
        // the trimmed text is sent.
        if (mc.field_71439_g != null && msg != null && !msg.trim().isEmpty()) mc.field_71439_g.func_71165_d(msg.trim());
    }

    // ---------- Stats (Tab-Liste, sonst Mojang-Lookup) ----------

    public static PlayerStats stats(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        PlayerStats s = STATS.get(key);
        if (s != null) return s;
        Long asked = ASKED.get(key);
        // Throttle example: asked at t = 0, a call at 60 s starts nothing, and one at 121 s starts
        // a new lookup, but only while canFetch() allows it.
        if ((asked == null || System.currentTimeMillis() - asked > 120_000L) && StatsManager.get().canFetch()) {
            ASKED.put(key, System.currentTimeMillis());
            GameProfile inTab = TabHandler.get().findInTab(name);
            // Tab entries with a UUID skip the Mojang lookup and go straight to StatsManager.
            if (inTab != null && inTab.getId() != null)
                StatsManager.get().request(inTab.getId(), inTab.getName(), true, r -> store(key, r));
            else POOL.submit(() -> {                       // nicht in der Tab-Liste -> ueber Mojang nachschlagen
                try {
                    MojangApi.Profile p = MojangApi.lookup(name);
                    // A null profile or any exception leaves nothing cached, so the name is
                    // retried after the 120-second throttle.
                    if (p != null) StatsManager.get().request(p.uuid, p.name, true, r -> store(key, r));
                } catch (Exception ignored) {} });
        }
        // Every miss returns null, even when a lookup was just started.
        return null;
    }

    private static void store(String key, PlayerStats s) {
        // Null results are not cached, so the name stays eligible for another lookup.
        if (s != null) STATS.put(key, s);
    }

    // ---------- Zusammen gespielt (Rundenverlauf) ----------

    /** {Runden zusammen, davon gewonnen} mit diesem Spieler, aus dem eigenen Verlauf. */
    public static int[] together(String name) {
        int n = 0, w = 0;
        for (RoundArchive.Entry e : RoundArchive.list()) {
            // Skips rounds that have a non-empty sharedBy.
            if (e.sharedBy != null && !e.sharedBy.isEmpty()) continue;   // nur dein Rundenverlauf zaehlt
            for (String p : e.players)
                if (p.equalsIgnoreCase(name)) { n++; if (e.won) w++; break; }
        }
        return new int[]{n, w};
    }

    // ---------- Jarvis-Befehle ----------

    static boolean command(String q) {
        String l = q.toLowerCase(Locale.ROOT);
        // Example: "open party" or "party zentrale" returns true, but "party" alone returns false
        // and is left for other handlers.
        if (l.contains("party") && (l.contains("öffne") || l.contains("zentrale") || l.contains("open") || l.contains("zeig"))) {
            open(); Jarvis.say(Jarvis.tr("Party-Zentrale geöffnet.", "Party centre open.")); return true; }
        return false;
    }

    // ---------- Tick: Taste ----------

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Opens only at the end of a client tick, when KEY reports a press, no screen is shown and
        // field_71439_g exists.
        if (e.phase != TickEvent.Phase.END || !KEY.func_151468_f()
                || mc.field_71462_r != null || mc.field_71439_g == null) return;
        open();
    }
}
