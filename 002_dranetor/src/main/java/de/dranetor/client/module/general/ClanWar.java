/*
 * Shows the player's own clan's current war in chat. show checks the friends-server settings,
 * posts to /api/clanwar/me on a daemon thread and branches on the answer: no clan, no war (with a
 * clickable link to the clan page), or a war whose state picks the header. Sides a and b are
 * printed with tag colours from mcColor and their top three players, and a clickable link to the
 * whole war ends the output. Every chat line is passed as a lambda to the Minecraft instance's
 * func_152344_a instead of being sent from the network thread.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.core.Lang;

import net.minecraft.client.Minecraft;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;

/**
 * Der Clan-Krieg, wie er im Spiel gebraucht wird: Stand des aktuellen Kriegs des eigenen
 * Clans im Chat, mit Link zur Website. Herausfordern geht nur auf der Website.
 */
public final class ClanWar {

    private ClanWar() {}

    private static String tr(String german, String en) {
        return Lang.english() ? en : german;
    }

    private static void chat(ChatComponentText c) {
        Minecraft mc = Minecraft.func_71410_x();
        // The player field is read when the lambda runs, and if it is null then the message is
        // dropped.
        mc.func_152344_a(() -> {
            if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(c);
        });
    }

    private static void chat(String s) {
        chat(new ChatComponentText(s));
    }

    /** Der Clan-Tag in der Clan-Farbe. */
    private static String tag(JsonObject side) {
        // Needs "color" and "tag" on the side object. A missing key throws into show's catch.
        return mcColor(side.get("color").getAsString()) + "[" + side.get("tag").getAsString() + "]";
    }

    /**
     * Wählt zur Hex-Farbe ("#RRGGBB") den nächstliegenden Minecraft-Farbcode; ist die Farbe
     * nicht lesbar, §f.
     */
    static String mcColor(String hex) {
        // Parallel arrays: pal[i] is the RGB value for code[i].
        int[][] pal = { {85, 255, 255}, {85, 85, 255}, {85, 255, 85}, {255, 255, 85}, {255, 170, 0}, {255, 85, 85},
                {255, 85, 255}, {170, 170, 170} };
        String[] code = { "§b","§9","§a","§e","§6","§c","§d","§7" };
        try {
            int v = Integer.parseInt(hex.substring(1), 16);
            int r = (v >> 16) & 255, g = (v >> 8) & 255, b = v & 255;
            int best = 0, bd = Integer.MAX_VALUE;
            for (int i = 0; i < pal.length; i++) {
                // Uses squared RGB distance. Example "#FF0000": against {255,85,85} the distance
                // is 0+7225+7225 = 14450, and against {255,170,0} it is 28900, so §c wins.
                int d = (r-pal[i][0])*(r-pal[i][0]) + (g-pal[i][1])*(g-pal[i][1]) + (b-pal[i][2])*(b-pal[i][2]);
                // Strict < keeps the earlier entry on a tie.
                if (d < bd) { bd = d; best = i; }
            }
            return code[best];
        } catch (Exception e) { return "§f"; }
    }

    private static String left(long ms) {
        // Negative times count as 0. Example: 93,600,000 ms is 26 h, which gives "1 d 2 h", and
        // 5,400,000 ms gives "1 h 30 min".
        long h = Math.max(0, ms) / 3600000L;
        return h >= 24 ? (h / 24) + tr(" T ", " d ") + (h % 24) + " h"
                       : h + " h " + (Math.max(0, ms) / 60000L % 60) + " min";
    }

    /** Die besten drei eines Clans, als eine Zeile. */
    private static String top(JsonObject side) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (JsonElement e : side.getAsJsonArray("players")) {
            // Takes the first three in the server's order, because the array isn't sorted here.
            if (i >= 3) break;
            JsonObject p = e.getAsJsonObject();
            sb.append(i++ > 0 ? " §8· " : "").append("§f").append(p.get("mc").getAsString())
              .append(" §7").append(p.get("pts").getAsInt());
        }
        // A side without players shows a dash.
        return sb.length() == 0 ? "§8–" : sb.toString();
    }

    public static void show() {
        final String server = FriendsOnline.serverAddress();
        // Without an address or token no request is sent.
        if (server == null || server.isEmpty() || FriendsOnline.TOKEN.get().isEmpty()) {
            chat("§c[Ascend] " + tr("Dafür braucht es den Freunde-Server (Modul Freunde online).",
                    "This needs the friends server (module Friends online)."));
            return;
        }
        Thread t = new Thread(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("uuid", FriendsOnline.myUuid(Minecraft.func_71410_x()));
                body.addProperty("token", FriendsOnline.TOKEN.get());
                JsonObject r = FriendsOnline.post(server, "/api/clanwar/me", body);
                // A missing or JSON-null "clan" means no clan. Otherwise it holds the clan tag
                // that the rest of this method compares against.
                if (!r.has("clan") || r.get("clan").isJsonNull()) {
                    chat("§7" + tr("Du bist in keinem Clan. Auf der Ascend-Website kannst du einen gründen oder einem beitreten.",
                            "You are not in a clan. On the Ascend website you can create or join one."));
                    return;
                }
                String mine = r.get("clan").getAsString();
                String link = AscendWeb.base() + "/c/" + mine;

                // Missing or null "war" means no current war, so only the link to the player's own
                // clan page is offered.
                if (!r.has("war") || r.get("war").isJsonNull()) {
                    ChatComponentText c = new ChatComponentText("§7"
                            + tr("Dein Clan ist gerade in keinem Krieg. Herausfordern geht auf der Seite eines anderen Clans – ",
                                 "Your clan is not at war right now. Challenge another clan on its page – ")
                            + "§b§n" + tr("Clan-Seite öffnen", "open clan page"));
                    // Clicking opens the player's own clan page through an OPEN_URL click event.
                    c.func_150255_a(new ChatStyle().func_150241_a(new ClickEvent(ClickEvent.Action.OPEN_URL, link)));
                    chat(c);
                    return;
                }

                JsonObject w = r.getAsJsonObject("war");
                JsonObject a = w.getAsJsonObject("a"), b = w.getAsJsonObject("b");
                String state = w.get("state").getAsString();
                long now = System.currentTimeMillis(), end = w.get("end").getAsLong();
                int pa = a.get("pts").getAsInt(), pb = b.get("pts").getAsInt();
                // Side a is ours only if its tag equals our clan. Any other case treats side b as
                // ours.
                boolean weA = mine.equals(a.get("tag").getAsString());
                int us = weA ? pa : pb, them = weA ? pb : pa;

                String head;
                // "open" and "done" get their own headers, and every other state is shown as a
                // running war.
                if ("open".equals(state)) {
                    head = "§e⏳ " + tr("Herausforderung offen", "Challenge pending") + " §8· "
                            + tag(a) + " §7vs " + tag(b) + " §8· §7" + w.get("hours").getAsInt() + " h";
                } else if ("done".equals(state)) {
                    String win = w.get("winner").getAsString();
                    // An empty winner means a draw, our tag means won, and any other tag means
                    // lost.
                    head = (win.isEmpty() ? "§e🤝 " + tr("Unentschieden", "Draw")
                            : win.equals(mine) ? "§a🏆 " + tr("Gewonnen!", "Won!")
                            : "§c" + tr("Verloren", "Lost"))
                            + " §8· " + tag(a) + " §f" + pa + " §7: §f" + pb + " " + tag(b);
                } else {
                    // Once the end time has passed, the war is shown as being counted instead of
                    // showing a remaining time.
                    head = "§c⚔ " + tr("Clan-Krieg", "Clan war") + " §8· " + tag(a) + " §f" + pa
                            + " §7: §f" + pb + " " + tag(b) + " §8· §7"
                            + (now < end ? tr("noch ", "") + left(end - now) + tr("", " left") : tr("wird ausgezählt", "counting"));
                }
                chat("§8» " + head);

                // Pending challenges print no score lines. Only "running" adds the lead line, but
                // every non-open state gets the top-player lines.
                if (!"open".equals(state)) {
                    if ("running".equals(state)) {
                        // Example: us 12 and them 9 gives "lead by 3", and equal points show a
                        // tie.
                        chat(" " + (us > them ? "§a" + tr("Ihr führt mit ", "You lead by ") + (us - them)
                                : us < them ? "§c" + tr("Ihr liegt ", "You trail by ") + (them - us) + tr(" zurück", "")
                                            : "§e" + tr("Gleichstand", "Tied"))
                                + " §8· §7" + tr("je Spieler zählen die besten ", "each player's best ") + w.get("best").getAsInt()
                                + tr(" Runden", " games count"));
                    }
                    chat(" " + tag(a) + " §7" + top(a));
                    chat(" " + tag(b) + " §7" + top(b));
                }

                // Always added, whatever the state, and links to the war by its id.
                ChatComponentText more = new ChatComponentText(" §b§n" + tr("Ganzen Krieg ansehen", "View the whole war"));
                more.func_150255_a(new ChatStyle().func_150241_a(new ClickEvent(ClickEvent.Action.OPEN_URL,
                        AscendWeb.base() + "/krieg/" + w.get("id").getAsString())));
                chat(more);
            } catch (Exception e) {
                // Any missing field or failed request ends up here, and only the exception message
                // reaches the player.
                chat("§c[Ascend] " + tr("Clan-Krieg nicht geladen: ", "Clan war not loaded: ") + e.getMessage());
            }
        }, "Ascend-Clankrieg");
        t.setDaemon(true);
        t.start();
    }
}
