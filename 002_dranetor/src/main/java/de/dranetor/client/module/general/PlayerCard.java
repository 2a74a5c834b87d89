/*
 * Builds the local player's profile card as a JSON object and lets other code rebuild a friend's
 * card from received stats. mine() gathers active rewards, career level, title and badges, drill
 * medals, stats-book aggregates and rating into one object. On the way it writes banner and frame
 * images for certain rewards, then writes the whole card atomically to spielerkarte.json. Every
 * write failure is only logged, so the object is always returned. friend() copies a friend's last
 * stored values and recomputes only the title and the badge total locally.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

/** Baut die eigene Spielerkarte als JSON und speichert sie zusammen mit Banner- und Rahmenbild lokal. */
public final class PlayerCard {

    private PlayerCard() {}

    /**
     * The steps run in a fixed order: first the images and image-related fields, then identity,
     * level, badges, medals, stats and drills, and last the timestamp and the save. Fields whose
     * source has no data, such as stats or the favourite map, are left out rather than set to
     * zero.
     */
    public static JsonObject mine() {
        JsonObject o = new JsonObject();
        o.addProperty("banner", Rewards.active("banner"));
        o.addProperty("frame", Rewards.active("rahmen"));
        o.addProperty("rewardMotion", RewardEffects.motion());
        // Only the "inselbauer" banner has an image written to profilbanner.png. A failed write is
        // logged, and the card still carries the banner id.
        if ("inselbauer".equals(Rewards.active("banner"))) try {
            ImageIO.write(ProfileRewardImages.image("inselbauer"), "png",
                    ClientConfig.dataFile("profilbanner.png"));
        } catch (IOException e) { BwLog.LOG.warn("Profilbanner konnte nicht gespeichert werden", e); }
        String frame = Rewards.active("rahmen");
        if ("clan_held".equals(frame) || "platziert".equals(frame)) try {
            ImageIO.write(ProfileRewardImages.frameContext(frame), "png",
                    ClientConfig.dataFile("profilrahmen.png"));
            // frameArt is set only after the image write succeeded. If an IOException occurs, the
            // card has frame but no frameArt.
            o.addProperty("frameArt", frame);
        } catch (IOException e) { BwLog.LOG.warn("Profilrahmen konnte nicht gespeichert werden", e); }
        o.addProperty("name", Minecraft.func_71410_x().func_110432_I().func_111285_a());
        // The returned array is read as index 0 for level, 1 for XP gained in the level and 2 for
        // XP needed.
        int[] lv = Career.level();
        o.addProperty("lvl", lv[0]);
        String geheimTitle = Geheim.title(), eqTitle = Rewards.title();
        // Title priority is secret title, then equipped reward title, then the career title for
        // the level. With both of the first two empty and level 12, the title is Career.title(12).
        o.addProperty("title", !geheimTitle.isEmpty() ? geheimTitle
                : !eqTitle.isEmpty() ? eqTitle : Career.title(lv[0]));
        o.addProperty("xpIn", lv[1]); o.addProperty("xpNeed", lv[2]);
        o.addProperty("badges", Career.obj("badges").entrySet().size());
        o.addProperty("badgesAll", Career.BADGES.size());
        /* die drei neuesten Abzeichen */
        JsonArray top = new JsonArray();
        List<Map.Entry<String, JsonElement>> got = new ArrayList<>(Career.obj("badges").entrySet());
        // The badges are sorted newest first by their stored value. Values that are not numbers
        // count as 0 through when(), so they end up last.
        got.sort((first, second) -> Long.compare(when(second.getValue()), when(first.getValue())));
        // Each earned badge is matched against the defined badges in newest-first order. Ids that
        // no definition has are skipped, and the size check caps the array at three even though
        // the loops keep running.
        for (Map.Entry<String, JsonElement> e : got) for (Career.Badge b : Career.BADGES) {
            if (b.id.equals(e.getKey()) && top.size() < 3) {
                JsonObject bo = new JsonObject();
                bo.addProperty("name", b.name); bo.addProperty("color", b.color); top.add(bo);
            }
        }
        o.add("topBadges", top);
        int[] m = TrainingDrills.medalCount();
        o.addProperty("gold", m[0]); o.addProperty("silver", m[1]); o.addProperty("bronze", m[2]);
        StatsBook.Book b = StatsBook.get();
        // All stats fields are skipped when there is no book or no round has been played.
        if (b != null && b.all.rounds > 0) {
            o.addProperty("rounds", b.all.rounds);
            o.addProperty("win", b.all.winPct());
            // This rounds to two decimals: 1.2345 becomes 123.45, then 123, then 1.23.
            o.addProperty("finals", Math.round(b.all.avg(b.all.finals) * 100.0) / 100.0);
            o.addProperty("fkdr", Math.round(b.all.fkdr() * 100.0) / 100.0);
            o.addProperty("streak", b.bestStreak);
            // The first map in mapsByRounds order whose name is not blank becomes the favourite,
            // and break stops after it.
            for (Map.Entry<String, StatsBook.Agg> e : b.mapsByRounds())
                if (e.getKey() != null && !e.getKey().trim().isEmpty()) {
                    o.addProperty("fav", Bedwars.cleanMapName(e.getKey()));
                    o.addProperty("favWin", e.getValue().winPct()); o.addProperty("favRounds", e.getValue().rounds);
                    break;
                }
        }
        // The cast truncates the rating toward zero.
        o.addProperty("rating", (int) Career.rating());
        JsonArray drills = new JsonArray();
        for (String[] d : TrainingDrills.topBests(3)) {
            JsonObject dj = new JsonObject();
            // Each drill entry is read as name, value and medal, and the medal must parse as an
            // int.
            dj.addProperty("name", d[0]); dj.addProperty("value", d[1]); dj.addProperty("medal", Integer.parseInt(d[2]));
            drills.add(dj);
        }
        o.add("drills", drills);
        o.addProperty("at", System.currentTimeMillis());
        // Any exception during the save is logged, and the object is still returned.
        try { JsonFiles.writeAtomic(ClientConfig.dataFile("spielerkarte.json"), o.toString()); }
        catch (Exception e) { BwLog.LOG.warn("Spielerkarte nicht gespeichert: " + e); }
        return o;
    }

    /**
     * Any value that getAsLong rejects yields 0.
     */
    private static long when(JsonElement e) { try { return e.getAsLong(); } catch (Exception ex) { return 0; } }

    /** Karte eines Freundes aus dessen zuletzt empfangenen Werten, oder null. */
    public static JsonObject friend(String name) {
        // Names match case-insensitively and the first match wins. The card keeps the stored
        // spelling of the name, but a "name" field inside the stats, copied afterwards, would
        // replace it. Any title that came with the stats is replaced by one computed from lvl.
        for (Map.Entry<String, JsonObject> e : FriendsOnline.friendStats().entrySet())
            if (e.getKey().equalsIgnoreCase(name)) {
                JsonObject o = new JsonObject();
                o.addProperty("name", e.getKey());
                for (Map.Entry<String, JsonElement> v : e.getValue().entrySet()) o.add(v.getKey(), v.getValue());
                /* Titel wird aus dem Level neu berechnet */
                if (o.has("lvl")) o.addProperty("title", Career.title(o.get("lvl").getAsInt()));
                o.addProperty("badgesAll", Career.BADGES.size());
                return o;
            }
        return null;
    }
}
