/*
 * Fetches and prints SkyWars statistics from the Hypixel player object, either for one named
 * player (show) or for a batch of players taken from the tab list (lobby). Each entry point checks
 * its input on the calling thread, then does all network work on a daemon thread and hands every
 * chat line to say, which schedules it onto the client thread. show turns a name into a UUID
 * through MojangApi, while lobby takes UUIDs directly from the tab list. num reads counters so
 * that missing or non-numeric fields become zero, level maps experience through the XP table, and
 * ratio formats two-decimal ratios.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.stats.api.HypixelApi;
import de.dranetor.client.stats.api.MojangApi;
import de.dranetor.client.stats.config.ModConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;

/**
 * SkyWars statistics by name, plus the lobby scout.
 *
 * <p>The client looks the player up with the Mojang API, fetches the
 * Hypixel player object and shows the SkyWars block: Solo and Team modes are
 * read separately when present, the level is computed from the SkyWars
 * experience, and Kills / Deaths / Wins / Losses yield the usual ratios.
 * Every lookup runs on a background thread - the render thread never waits
 * on the network.</p>
 *
 * <p>The lobby scout checks the players of the current tab list one after
 * another and lists them strongest first in K/D.</p>
 */
public final class SkyWarsStats {

    /**
     * No instances are made; every member is static.
     */
    private SkyWarsStats() {
    }

    /**
     * Returns the English text when Lang.english() is true, otherwise the German text.
     */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    /** Print a prefixed chat line on the client thread. */
    private static void say(final String msg) {
        // Scheduling makes say callable from the lookup threads. The player null check runs when
        // the task runs, so a line queued after the player is gone is dropped.
        Minecraft.func_71410_x().func_152344_a(() -> {
            if (Minecraft.func_71410_x().field_71439_g != null) {
                Minecraft.func_71410_x().field_71439_g.func_145747_a(SignalText.component(
                        "\u00a78\u00bb \u00a7d[SkyWars] \u00a7r" + msg));
            }
        });
    }

    /**
     * Returns 0 for a null object, a missing key, a non-primitive element, or a primitive that
     * getAsInt cannot parse. A player without a SkyWars block therefore yields all-zero counters
     * in lobby.
     */
    private static int num(final JsonObject o, final String key) {
        JsonElement e = (o == null) ? null : o.get(key);
        try {
            return (e != null && e.isJsonPrimitive()) ? e.getAsInt() : 0;
        } catch (final NumberFormatException ex) {
            return 0;
        }
    }

    /** SkyWars experience needed to start each level (level = index + 1). */
    private static final int[] XP = {0, 20, 70, 150, 250, 500, 1000, 2000, 3500, 6000, 10000, 15000};

    /**
     * Convert SkyWars experience to the level. Past the table the level keeps
     * counting with a 10000-XP step.
     */
    static int level(final int xp) {
        // Past the last threshold the level grows by one per 10000 XP. For example, 15000 gives 12
        // + 0 = 12, and 35000 gives 12 + 20000 / 10000 = 14.
        if (xp >= XP[XP.length - 1]) {
            return XP.length + (xp - XP[XP.length - 1]) / 10_000;
        }
        // The loop keeps the highest index whose threshold xp reaches. For example, 160 passes 0,
        // 20, 70 and 150, so i = 3 and the level is 4. Negative xp stays at level 1.
        int l = 1;
        for (int i = 0; i < XP.length; i++) {
            if (xp >= XP[i]) {
                l = i + 1;
            }
        }
        return l;
    }

    /** A ratio with a zero-safe format: wins/losses without losses is just wins. */
    private static String ratio(final int hit, final int miss) {
        // With miss 0 the hit count itself is printed, so ratio(5, 0) gives "5.00", while ratio(7,
        // 2) gives "3.50". Locale.ROOT keeps a dot as the decimal separator.
        return String.format(Locale.ROOT, "%.2f", miss == 0 ? hit : (double) hit / miss);
    }

    /**
     * Scout the current tab list: look up the SkyWars K/D of up to 24 other
     * players and list the top ten strongest first.
     */
    public static void lobby() {
        final Minecraft mc = Minecraft.func_71410_x();
        // Both the network handler (the tab-list source) and the player are required; otherwise
        // the method returns without printing anything.
        if (mc.func_147114_u() == null || mc.field_71439_g == null) {
            return;
        }
        final List<Object[]> todo = new ArrayList<>();
        for (final NetworkPlayerInfo info : mc.func_147114_u().func_175106_d()) {
            final String n = info.func_178845_a().getName();
            // Accepts only names of 3 to 16 letters, digits or underscores, and excludes the
            // player's own name, compared case-insensitively.
            if (n != null && n.matches("[A-Za-z0-9_]{3,16}")
                    && !n.equalsIgnoreCase(mc.func_110432_I().func_111285_a())
                    // skip names of exactly ten lowercase letters/digits
                    && !n.matches("[a-z0-9]{10}")) {
                todo.add(new Object[]{n, info.func_178845_a().getId()});
            }
            if (todo.size() >= 24) {
                break;   // cap the number of lookups
            }
        }
        if (todo.isEmpty()) {
            say("\u00a77" + tr("Keine anderen Spieler in der Tab-Liste.",
                    "No other players in the tab list."));
            return;
        }
        say("\u00a77" + tr("Prüfe ", "Checking ") + todo.size()
                + tr(" Spieler \u2026 das dauert einen Moment.", " players \u2026 this takes a moment."));
        // Each row in rows is {name, K/D as Double, level as Integer, wins as Integer, WLR as
        // Double}; the sort and the output loop below rely on this order.
        final Thread t = new Thread(() -> {
            final List<Object[]> rows = new ArrayList<>();
            int nicked = 0;
            int failed = 0;
            for (final Object[] p : todo) {
                try {
                    final JsonObject player = HypixelApi.fetchPlayerObject(
                            (UUID) p[1], ModConfig.apiKey);
                    // A null player object is counted separately from failures and adds no row.
                    if (player == null) {
                        nicked++;     // never - or only nicked - on Hypixel
                    } else {
                        final JsonObject stats = (player.has("stats") && player.get("stats").isJsonObject())
                                ? player.getAsJsonObject("stats") : null;
                        final JsonObject s = (stats != null && stats.has("SkyWars")
                                && stats.get("SkyWars").isJsonObject())
                                ? stats.getAsJsonObject("SkyWars") : null;
                        final int w = num(s, "wins");
                        final int l = num(s, "losses");
                        final int k = num(s, "kills");
                        final int d = num(s, "deaths");
                        // With zero deaths the K/D equals the kills, so 12 kills and 0 deaths give
                        // 12.0. WLR uses the same rule with wins and losses.
                        rows.add(new Object[]{p[0], d == 0 ? (double) k : (double) k / d,
                                level(num(s, "skywars_experience")), w,
                                l == 0 ? (double) w : (double) w / l});
                    }
                    // The pause follows only lookups that did not throw; an exception jumps to the
                    // catch and the next lookup starts at once.
                    Thread.sleep(350L);     // ~3 lookups per second
                } catch (final IOException e) {
                    failed++;
                    // stop early on a rate limit
                    if (String.valueOf(e.getMessage()).contains("Rate-Limit")) {
                        break;
                    }
                } catch (final RuntimeException | InterruptedException e) {
                    failed++;
                }
            }
            // Comparing b to a sorts by K/D in descending order.
            rows.sort((a, b) -> Double.compare((Double) b[1], (Double) a[1]));
            say("\u00a7f" + tr("Lobby-Scout – stärkste zuerst (K/D)",
                    "Lobby scout – strongest first (K/D)"));
            // Prints at most ten rows. There can be fewer rows than checked players, because
            // nicked and failed lookups add none.
            for (int i = 0; i < Math.min(10, rows.size()); i++) {
                final Object[] r = rows.get(i);
                final double kd = (Double) r[1];
                // A K/D of at least 4.0 or at least 2.0 picks the same color code for both the
                // name and the value; below 2.0, the name and the value get different codes.
                say(String.format(Locale.ROOT,
                        "%s%s \u00a78\u00b7 \u00a77Lvl \u00a7f%d \u00a78\u00b7 \u00a77K/D %s%.2f \u00a78\u00b7 "
                                + "\u00a77WLR \u00a7f%.2f \u00a78(%d %s)",
                        (kd >= 4.0) ? "\u00a7h" : ((kd >= 2.0) ? "\u00a7e" : "\u00a7f"),
                        r[0], (Integer) r[2],
                        (kd >= 4.0) ? "\u00a7h" : ((kd >= 2.0) ? "\u00a7e" : "\u00a7g"), kd,
                        (Double) r[4], (Integer) r[3], tr("Siege", "wins")));
            }
            if (nicked > 0) {
                say("\u00a77" + nicked
                        + tr(" Spieler ohne Hypixel-Daten (genickt oder neu)",
                             " players without Hypixel data (nicked or new)"));
            }
            if (failed > 0) {
                say("\u00a78" + failed + tr(
                        " Abfragen sind fehlgeschlagen – später nochmal versuchen.",
                        " lookups failed – try again later."));
            }
        }, "Ascend-SkyWarsLobby");
        // As a daemon, the lookup thread does not keep the JVM running on exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Look a SkyWars player up by name and print the block. {@code null} or
     * empty = your own name.
     */
    public static void show(final String who) {
        final Minecraft mc = Minecraft.func_71410_x();
        // A null or empty argument falls back to the session's own user name.
        final String name = (who == null || who.isEmpty()) ? mc.func_110432_I().func_111285_a() : who;
        // Allows 1 to 16 characters here, unlike the 3-character minimum in lobby.
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            say("\u00a7h" + tr("Das ist kein gültiger Minecraft-Name.", "That is not a valid Minecraft name."));
            return;
        }
        say("\u00a77" + tr("Lade SkyWars-Stats von ", "Loading SkyWars stats of ") + "\u00a7f" + name + "\u00a77 …");
        final Thread t = new Thread(() -> {
            try {
                // A null profile is reported as a player who does not exist.
                final MojangApi.Profile p = MojangApi.lookup(name);
                if (p == null) {
                    say("\u00a7h" + tr("Den Spieler gibt es nicht.", "No such player."));
                    return;
                }
                final UUID id = p.uuid;
                final JsonObject player = HypixelApi.fetchPlayerObject(id, ModConfig.apiKey);
                if (player == null) {
                    // Messages from here on use the profile's name rather than the typed name.
                    say("\u00a7h" + p.name + tr(" war noch nie auf Hypixel (oder ist genickt).",
                            " has never been on Hypixel (or is nicked)."));
                    return;
                }
                final JsonObject stats = (player.has("stats") && player.get("stats").isJsonObject())
                        ? player.getAsJsonObject("stats") : null;
                final JsonObject s = (stats != null && stats.has("SkyWars") && stats.get("SkyWars").isJsonObject())
                        ? stats.getAsJsonObject("SkyWars") : null;
                if (s == null) {
                    say("\u00a7h" + p.name + tr(" hat noch kein SkyWars gespielt.", " has not played SkyWars yet."));
                    return;
                }
                final int w = num(s, "wins");
                final int l = num(s, "losses");
                final int k = num(s, "kills");
                final int d = num(s, "deaths");
                // Both keys are summed; whichever one is absent contributes 0 through num.
                final int ws = num(s, "win_streak") + num(s, "winstreak");
                final int lvl = level(num(s, "skywars_experience"));

                say("\u00a7f" + p.name + " \u00a77\u2013 " + tr("Level ", "Level ") + "\u00a7e" + lvl
                        + "\u00a76\u22c6 \u00a78\u00b7 \u00a7g" + w + " " + tr("Siege", "wins")
                        + "\u00a77 / \u00a7h" + l + " " + tr("Niederlagen", "losses")
                        + " \u00a77(WLR \u00a7f" + ratio(w, l) + "\u00a77)");
                say("\u00a77Kills \u00a7f" + k + " \u00a78\u00b7 \u00a77" + tr("Tode ", "Deaths ")
                        + "\u00a7f" + d + " \u00a78\u00b7 \u00a77K/D \u00a7f" + ratio(k, d)
                        + ((ws > 0) ? " \u00a78\u00b7 \u00a77Winstreak \u00a7f" + ws : ""));

                // Records whether any per-mode line was printed, which decides the hint below.
                boolean modes = false;
                // Each row holds the key suffix, the German label and the English label.
                for (final String[] m : new String[][]{{"solo", "Solo", "Solo"}, {"team", "Team", "Team"}}) {
                    final int mw = num(s, "wins_" + m[0]);
                    final int ml = num(s, "losses_" + m[0]);
                    final int mk = num(s, "kills_" + m[0]);
                    final int md = num(s, "deaths_" + m[0]);
                    // A mode is shown only if it has wins or losses; kills and deaths alone do not
                    // make it show.
                    if (mw + ml != 0) {
                        modes = true;
                        say(String.format(Locale.ROOT,
                                "\u00a7f%-5s \u00a7g%d\u00a77/\u00a7h%d \u00a77WLR \u00a7f%s \u00a78\u00b7 "
                                        + "\u00a77K/D \u00a7f%s",
                                Lang.english() ? m[2] : m[1], mw, ml, ratio(mw, ml), ratio(mk, md)));
                    }
                }
                if (!modes) {
                    say("\u00a78" + tr("Solo und Team getrennt gibt es nur über die echte Hypixel-API. Ohne Key siehst du die Gesamtwerte.",
                            "Solo and team separately need the real Hypixel API. Without a key you see the totals."));
                }
            } catch (final IOException e) {
                // IOException messages from either API call are shown to the player as they are.
                say("\u00a7h" + tr("Abfrage fehlgeschlagen: ", "Lookup failed: ") + e.getMessage());
            } catch (final RuntimeException e) {
                // Any runtime exception in the worker thread, including one caused by an
                // unexpected JSON shape, ends with this generic message instead of an uncaught
                // error.
                say("\u00a7h" + tr("Antwort nicht lesbar.", "Could not read the response."));
            }
        }, "Ascend-SkyWars");
        // The daemon flag keeps a pending lookup from holding the JVM open at shutdown.
        t.setDaemon(true);
        t.start();
    }
}
