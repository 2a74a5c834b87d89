/*
 * Shows the clan's weekly goal in chat and pays career XP once for each tier reached. show checks
 * that the friends-server address and token are set, then posts to /api/clangoal on a daemon
 * thread. It prints the clan name, remaining time, a progress bar, member stats and the top list,
 * and then calls claim, which compares the server's tier with the tier stored in clanziel.json for
 * the same week. All chat output and the XP grant are passed as lambdas to the Minecraft
 * instance's func_152344_a instead of running on the network thread.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;

import java.io.File;

import net.minecraft.client.Minecraft;

/**
 * Das gemeinsame Clan-Wochenziel. Jede erreichte Stufe (Bronze/Silber/Gold) gibt
 * einmal XP. Der Server gibt den Punktestand her, hier wird die Auszahlung gemerkt
 * (clanziel.json).
 */
public final class ClanGoal {

    private ClanGoal() {}

    /** XP je erreichter weiterer Stufe (Bronze/Silber/Gold). */
    private static final int[] XP = {100, 150, 250};

    private static String tr(String german, String en) {
        return Lang.english() ? en : german;
    }

    private static void chat(String s) {
        Minecraft mc = Minecraft.func_71410_x();
        // The player field is checked inside the lambda when it runs, so a message that arrives
        // while that field is null is dropped.
        mc.func_152344_a(() -> {
            if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(SignalText.component(s));
        });
    }

    private static String bar(int pts, int goal) {
        int n = 20;
        // Gives the number of filled segments out of 20, clamped to 0..20. The goal is floored at
        // 1 so a zero goal can't divide by zero. Example: 30 of 100 points gives 30*20/100 = 6.
        int f = Math.max(0, Math.min(n, pts * n / Math.max(1, goal)));
        StringBuilder sb = new StringBuilder("§g");
        // The §8 code goes in just before segment f, so segments 0..f-1 keep the §g code and the
        // rest switch. With f = 20 no switch happens and the whole bar keeps the first code.
        for (int i = 0; i < n; i++) sb.append(i == f ? "§8" : "").append('▰');
        return sb.toString();
    }

    private static String days(long ms) {
        long h = ms / 3_600_000L;
        // Whole hours are truncated: 25 h shows as "1 days"/"1 Tage", and 23 h shows as "23 h".
        return h >= 24 ? (h / 24) + tr(" Tage", " days") : h + tr(" Std.", " h");
    }

    /** Merkt die erreichte Stufe (eine Woche = ein Stand) und gibt die neue XP. */
    private static int claim(String week, int tier) {
        // The file holds one week and one tier. A missing file, an unreadable file or a file from
        // another week all count as tier 0 already paid.
        File f = ClientConfig.dataFile("clanziel.json");
        int had = 0;
        try {
            if (f.isFile()) {
                JsonElement e = new JsonParser().parse(JsonFiles.read(f));
                if (e.isJsonObject() && e.getAsJsonObject().has("week")
                        && e.getAsJsonObject().get("week").getAsString().equals(week)) {
                    had = e.getAsJsonObject().get("tier").getAsInt();
                }
            }
        } catch (Exception ex) { BwLog.LOG.warn("Clan-Ziel nicht lesbar: " + ex); }
        int xp = 0;
        // Pays only the tiers between the stored tier and the new one. Example: the same week is
        // stored with tier 1 and the server reports 3, so XP[1] + XP[2] = 400. A repeat call then
        // finds tier 3 and pays 0.
        for (int t = had; t < tier; t++) xp += XP[t];
        // The file is rewritten only on progress, so a lower or equal tier leaves the stored week
        // untouched. A failed write is only logged, and the XP is still returned.
        if (tier > had) {
            JsonObject o = new JsonObject();
            o.addProperty("week", week);
            o.addProperty("tier", tier);
            try { JsonFiles.writeAtomic(f, o.toString()); }
            catch (Exception ex) { BwLog.LOG.warn("Clan-Ziel nicht gespeichert: " + ex); }
        }
        return xp;
    }

    public static void show() {
        final String server = FriendsOnline.serverAddress();
        // Without an address or token no request is sent, and the hint goes to chat at once.
        if (server == null || server.isEmpty() || FriendsOnline.TOKEN.get().isEmpty()) {
            chat("§h[Ascend] " + tr("Dafür braucht es den Freunde-Server (Modul Freunde online).",
                    "This needs the friends server (module Friends online)."));
            return;
        }
        // Runs the blocking post off the calling thread. It is a daemon thread, so it doesn't keep
        // the JVM alive.
        Thread t = new Thread(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("uuid", FriendsOnline.myUuid(Minecraft.func_71410_x()));
                body.addProperty("token", FriendsOnline.TOKEN.get());
                JsonObject r = FriendsOnline.post(server, "/api/clangoal", body);
                if (!r.has("clan") || !r.get("clan").getAsBoolean()) {
                    chat("§7" + tr("Du bist in keinem Clan. Auf der Ascend-Website kannst du einen gründen oder einem beitreten – dein Konto muss mit deinem Minecraft-Namen verknüpft sein.",
                            "You are not in a clan. On the Ascend website you can create or join one – your account must be linked to your Minecraft name."));
                    return;
                }
                int pts = r.get("pts").getAsInt(), tier = r.get("tier").getAsInt();
                int[] g = {r.getAsJsonArray("goals").get(0).getAsInt(),
                        r.getAsJsonArray("goals").get(1).getAsInt(),
                        r.getAsJsonArray("goals").get(2).getAsInt()};
                // The bar measures against the goal of the next tier, and once all three tiers are
                // reached it stays on the gold goal. Example: at tier 1 it shows pts against g[1].
                int next = tier >= 3 ? g[2] : g[tier];
                String[] names = {tr("Bronze", "Bronze"), tr("Silber", "Silver"), "Gold"};

                chat("§8» §b§l" + r.get("name").getAsString() + " §8[§f" + r.get("tag").getAsString()
                        + "§8] §7" + tr("Wochenziel", "weekly goal") + " §8· §7" + tr("noch ", "")
                        + days(r.get("endsIn").getAsLong()) + tr("", " left"));
                chat(" " + bar(pts, next) + " §f" + pts + "§7/§f" + next + " §7" + tr("Punkte", "points")
                        + (tier > 0 ? " §8· §g" + tr("Stufe ", "tier ") + names[tier - 1] + " ✔" : ""));
                chat(" §7" + tr("Dein Beitrag: ", "Your share: ") + "§f" + r.get("mine").getAsInt()
                        + " §8· §7" + tr("Mitglieder: ", "members: ") + "§f" + r.get("members").getAsInt()
                        + " §8· §7" + tr("Wochen geschafft: ", "weeks done: ") + "§f" + r.get("done").getAsInt()
                        + " §8(§6" + r.get("gold").getAsInt() + " Gold§8)");
                StringBuilder top = new StringBuilder();
                int i = 0;
                for (JsonElement e : r.getAsJsonArray("top")) {
                    JsonObject o = e.getAsJsonObject();
                    // i is compared before it is incremented and appended after, so the list is
                    // numbered from 1 and separators start with the second entry.
                    top.append(i++ > 0 ? " §8· " : "").append("§7").append(i).append(". §f")
                            .append(o.get("name").getAsString()).append(" §7").append(o.get("pts").getAsInt());
                }
                chat(" §7" + tr("Spitze: ", "Top: ") + top);

                // Bester Beitrag im Clan bei erreichter Stufe → Erfolg.
                if (tier > 0 && r.getAsJsonArray("top").size() > 0
                        && r.getAsJsonArray("top").get(0).getAsJsonObject().get("name").getAsString()
                            .equalsIgnoreCase(Minecraft.func_71410_x().func_110432_I().func_111285_a())) {
                    Erfolge.report("clan_goal_top", 1.0);
                }

                // Erreichte Stufen einmal je Woche auszahlen.
                int xp = claim(r.get("week").getAsString(), tier);
                // The XP grant goes through the same func_152344_a hand-over as chat instead of
                // running on this network thread.
                if (xp > 0) {
                    Minecraft.func_71410_x().func_152344_a(() -> Career.xp(xp, "Clan-Wochenziel"));
                }
            } catch (Exception e) {
                // Any missing field or failed request ends up here, and only the exception message
                // reaches the player.
                chat("§h[Ascend] " + tr("Clan-Ziel nicht geladen: ", "Clan goal not loaded: ") + e.getMessage());
            }
        }, "Ascend-Clanziel");
        t.setDaemon(true);
        t.start();
    }
}
