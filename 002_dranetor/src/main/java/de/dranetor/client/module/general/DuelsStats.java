/*
 * Looks up one player's Duels stats on demand and writes them to chat. show checks the name on the
 * calling thread. A background thread then resolves it through MojangApi, fetches the Hypixel
 * player object and prints three parts: an overall line, a line for each MODES entry with games,
 * and the strongest mode. Every message goes through say, which hands the send to the client
 * thread.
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

import net.minecraft.client.Minecraft;

/**
 * Duels-Abfrage auf Zuruf: schreibt die Duels-Werte eines Spielers
 * (ohne Name: die eigenen) in den Chat.
 *
 * <p>Zuerst kommen die Gesamtwerte mit WLR und Siegesserie, danach jeder
 * Duels-Modus mit Siegen, Niederlagen, WLR und Serie, soweit die API
 * Werte je Modus liefert, und zuletzt der staerkste Modus (ab 20 Duellen).</p>
 */
public final class DuelsStats {

    private DuelsStats() { }

    private static String tr(String german, String en) {
        return Lang.english() ? en : german;
    }

    /** Chat-Meldung aus dem Hintergrund heraus, auf dem Clientthread ausgegeben. */
    private static void say(final String msg) {
        final String m = msg;
        Minecraft.func_71410_x().func_152344_a(new Runnable() { public void run() {
            // The player is read inside the task, so a message is dropped when no player exists.
            if (Minecraft.func_71410_x().field_71439_g != null)
                Minecraft.func_71410_x().field_71439_g.func_145747_a(SignalText.component(
                    "\u00a78\u00bb \u00a7b[Duels] \u00a7r" + m));
        }});
    }

    private static int num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        try {
            // Absent or non-primitive values give 0, as does a string that is not a number.
            return e == null || !e.isJsonPrimitive() ? 0 : e.getAsInt();
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static String wlr(int w, int l) {
        // With zero losses the wins themselves are the ratio. 12 and 0 give 12.00, and 12 and 5
        // give 2.40.
        return String.format(java.util.Locale.ROOT, "%.2f", l == 0 ? w : (double) w / l);
    }

    /** Modus-Schluessel der Duels mit deutscher und englischer Anzeige. */
    private static final String[][] MODES = {
        {"sumo_duel", "Sumo", "Sumo"}, {"bridge_duel", "Bridge", "Bridge"},
        {"classic_duel", "Classic", "Classic"}, {"uhc_duel", "UHC", "UHC"},
        {"op_duel", "OP", "OP"}, {"combo_duel", "Combo", "Combo"},
        {"potion_duel", "NoDebuff", "NoDebuff"}, {"boxing_duel", "Boxing", "Boxing"},
        {"bow_duel", "Bogen", "Bow"},
    };

    /** Duels-Werte <b>name</b> in den Chat schreiben (ohne Name: der eigene). */
    public static void show(String who) {
        Minecraft mc = Minecraft.func_71410_x();
        // A null or empty argument falls back to the session's own username.
        final String name = who != null && !who.isEmpty() ? who
            : mc.func_110432_I().func_111285_a();
        // Checked before any request. A name that is not 1 to 16 letters, digits or underscores
        // stops here with a single message.
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            say("\u00a7h" + tr("Das ist kein g\u00fcltiger Minecraft-Name.", "That is not a valid Minecraft name."));
            return;
        }
        // Queued before the thread starts, so it comes before any result line.
        say("\u00a77" + tr("Lade Duels-Stats von ", "Loading Duels stats of ") + "\u00a7f" + name + "\u00a77 \u2026");
        Thread t = new Thread(new Runnable() { public void run() {
            try {
                MojangApi.Profile p = MojangApi.lookup(name);
                if (p == null) {
                    say("\u00a7h" + tr("Den Spieler gibt es nicht.", "No such player."));
                    return;
                }
                java.util.UUID id = p.uuid;
                JsonObject player = HypixelApi.fetchPlayerObject(id, ModConfig.apiKey);
                if (player == null) {
                    say("\u00a7h" + p.name + tr(" war noch nie auf Hypixel (oder ist genickt).", " has never been on Hypixel (or is nicked)."));
                    return;
                }
                // A missing or non-object stats or Duels section ends in the not-played message.
                JsonObject stats = player.has("stats")
                    && player.get("stats").isJsonObject()
                    ? player.getAsJsonObject("stats") : null;
                JsonObject d = stats != null && stats.has("Duels")
                    && stats.get("Duels").isJsonObject()
                    ? stats.getAsJsonObject("Duels") : null;
                if (d == null) {
                    say("\u00a7h" + p.name + tr(" hat noch kein Duels gespielt.", " has not played Duels yet."));
                    return;
                }
                int w = num(d, "wins"), l = num(d, "losses");
                say("\u00a7f" + p.name + " \u00a77\u2013 "
                    + tr("gesamt ", "overall ") + "\u00a7g" + w + " " + tr("Siege", "wins") + "\u00a77 / \u00a7h" + l
                    + " " + tr("Niederlagen", "losses") + " \u00a77(WLR \u00a7f" + wlr(w, l) + "\u00a77) \u00a78\u00b7 \u00a77"
                    + "Winstreak \u00a7f" + num(d, "current_winstreak")
                    + " \u00a78(" + tr("beste ", "best ") + num(d, "best_overall_winstreak") + ")");
                String best = null;
                // Starts below any real rate, so the first mode with at least 20 games always
                // becomes best.
                double bestQ = -1;
                boolean anyMode = false;
                for (String[] m : MODES) {
                    int mw = num(d, m[0] + "_wins"), ml = num(d, m[0] + "_losses");
                    if (mw + ml == 0) continue;
                    anyMode = true;
                    // This is wins over all games, unlike wlr. 30 wins and 10 losses give 0.75
                    // here but a WLR of 3.00.
                    double q = (double) mw / (mw + ml);
                    // Strict greater-than keeps the earlier MODES entry on a tie.
                    if (mw + ml >= 20 && q > bestQ) {
                        bestQ = q;
                        best = Lang.english() ? m[2] : m[1];
                    }
                    say(String.format(java.util.Locale.ROOT,
                        "\u00a7f%-9s \u00a7g%d\u00a77/\u00a7h%d \u00a77WLR \u00a7f%s"
                        + " \u00a78\u00b7 \u00a77Streak \u00a7f%d \u00a78(%d)",
                        Lang.english() ? m[2] : m[1], mw, ml, wlr(mw, ml),
                        num(d, "current_winstreak_mode_" + m[0]),
                        num(d, "best_winstreak_mode_" + m[0])));
                }
                // Printed when no listed mode has any wins or losses, after the overall line.
                if (!anyMode) say("\u00a77" + tr("Werte je Modus kennt nur die echte Hypixel-API. Ohne Key siehst du die Gesamtwerte.", "Per-mode values need the real Hypixel API. Without a key you see the totals."));
                if (best != null) {
                    // Shown as a rounded percent, so 0.746 gives 75.
                    say("\u00a77" + tr("St\u00e4rkster Modus (ab 20 Duellen): ", "Strongest mode (from 20 duels): ")
                        + "\u00a7g" + best + String.format(java.util.Locale.ROOT,
                            " \u00a77(%d %% %s)", Long.valueOf(Math.round(bestQ * 100)), tr("Siegquote", "win rate")));
                }
            } catch (IOException e) {
                // Only IOException reports its message. Other runtime failures get the generic
                // unreadable line.
                say("\u00a7h" + tr("Abfrage fehlgeschlagen: ", "Lookup failed: ") + e.getMessage());
            } catch (RuntimeException e) {
                // z. B. Antwort mit unerwarteter JSON-Struktur
                say("\u00a7h" + tr("Antwort nicht lesbar.", "Could not read the response."));
            }
        }}, "Ascend-Duels");
        t.setDaemon(true);
        t.start();
    }

}
