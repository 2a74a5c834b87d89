/*
 * Keeps the weekly community goal in static fields that several threads share. refresh and
 * afterRound post to the community server on daemon threads, and their responses update the
 * fields, either through apply or directly. Every update ends in grantIfEarned, which credits a
 * goal at most once per goal id and keeps the credited id and a helped flag in a small JSON file
 * that load reads lazily on first use. hubLine and the getters read the fields for display, and
 * hubLine also calls refresh, so drawing it is what keeps the data current. debugApply sends a
 * synthetic response through the same apply path and then blocks further fetches.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.ToastHud;

import java.io.File;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/** Wöchentliches Gemeinschaftsziel: Stand vom Server laden, eigene Beiträge
 *  melden und bei erreichtem Ziel einmalig das Abzeichen vergeben. */
public final class CommunityGoal {

    private CommunityGoal() { }

    /**
     * Written by the request threads and read for display, hence volatile. The id and texts stay
     * empty, and target and total stay at -1, until the first successful response.
     */
    private static volatile String id = "";
    private static volatile String metric = "";
    private static volatile String textDe = "";
    private static volatile String textEn = "";
    private static volatile String rewardDe = "";
    private static volatile String rewardEn = "";
    private static volatile long target = -1;
    private static volatile long total = -1;
    private static volatile long fetchedAt;
    private static volatile boolean reached;
    private static volatile boolean eligible;
    /**
     * Becomes true only in apply. afterRound and hubLine treat the goal as absent until then.
     */
    private static volatile boolean known;

    public static String text() {
        return Lang.english() ? textEn : textDe;
    }

    /** Belohnungstext in der aktuellen Sprache. */
    private static String rewardText() {
        return Lang.english() ? rewardEn : rewardDe;
    }

    /** Höchstens alle 5 Minuten; leise wenn der Dienst nicht erreichbar ist. */
    public static void refresh() {
        // Allows at most one request per 300,000 ms (5 minutes), and none once debugForce is set.
        // fetchedAt is stamped before the thread starts, so calls from hubLine while a request is
        // running, or after one has failed, start no second request within the window.
        if (debugForce || System.currentTimeMillis() - fetchedAt < 300_000L) return;
        fetchedAt = System.currentTimeMillis();
        final var mc = Minecraft.func_71410_x();
        // An empty or blank server setting falls back to the built-in default address.
        final var base = FriendsOnline.SERVER.get().trim().isEmpty()
                ? "https://community-server.example" : FriendsOnline.SERVER.get().trim();
        final var body = new JsonObject();
        body.addProperty("uuid", FriendsOnline.myUuid(mc));
        final var t = new Thread(() -> {
            try {
                final var r = FriendsOnline.post(base, "/api/weeklygoal", body);
                // A response without ok set to true is dropped, and the previous state stays as it
                // was.
                if (r.has("ok") && r.get("ok").getAsBoolean()) apply(r);
            } catch (final Exception e) {
                // Offline-Fall: ein leiser Logeintrag reicht
                BwLog.LOG.info("Wochenziel nicht geladen: " + e);
            }
        }, "Ascend-CommunityGoal");
        // Daemon thread, so a pending request does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private static void apply(final JsonObject r) {
        id = r.get("id").getAsString();
        metric = r.get("metric").getAsString();
        target = r.get("target").getAsLong();
        textDe = r.get("de").getAsString();
        textEn = r.get("en").getAsString();
        rewardDe = r.has("reward_de") ? r.get("reward_de").getAsString() : "";
        // reward_en falls back to the German reward text, and a missing eligible counts as not
        // eligible. known is set after all values and is followed by the credit check.
        rewardEn = r.has("reward_en") ? r.get("reward_en").getAsString() : rewardDe;
        total = r.get("total").getAsLong();
        reached = r.get("reached").getAsBoolean();
        eligible = r.has("eligible") && r.get("eligible").getAsBoolean();
        known = true;
        grantIfEarned();
    }

    // Testweg: setzt denselben Zustand, den ein Abruf von /api/weeklygoal füllen
    // würde, und hält danach weitere Abrufe an (debugForce), damit eine echte
    // Antwort den simulierten Zustand nicht überschreibt.
    public static volatile boolean debugForce;

    /**
     * Builds the same JSON as an /api/weeklygoal response and derives reached from total >=
     * target, so 500 of 500 counts as reached. With eligible true this credits the id once.
     */
    public static void debugApply(final String id, final String metric, final long target,
                                  final long total, final boolean eligible) {
        debugForce = true;
        final var r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("metric", metric);
        r.addProperty("target", target);
        r.addProperty("de", "Gemeinsam " + target + " " + metric + " – Testziel");
        r.addProperty("en", "Together " + target + " " + metric + " – test goal");
        r.addProperty("reward_de", "Abzeichen „Gemeinschaft“");
        r.addProperty("reward_en", "“Community” badge");
        r.addProperty("total", total);
        r.addProperty("reached", total >= target);
        r.addProperty("eligible", eligible);
        apply(r);
    }

    /** Nach der Partie: eigenen Beitrag zum aktuellen Ziel melden. */
    public static void afterRound(final AiCoach.RoundLog r) {
        // Skipped for simulated rounds and until a goal has been loaded.
        if (r.sim || !known || id.isEmpty()) return;
        // Beds and finals report the round's counts, wins reports 1 for a won round and 0
        // otherwise, and any other metric reports 1 per round. A lost round under wins therefore
        // sends nothing.
        final var n = metric.equals("beds") ? r.beds
                : metric.equals("finals") ? r.finals
                : metric.equals("wins") ? (r.won ? 1 : 0) : 1;
        if (n <= 0) return;
        final var mc = Minecraft.func_71410_x();
        final var base = FriendsOnline.SERVER.get().trim().isEmpty()
                ? "https://community-server.example" : FriendsOnline.SERVER.get().trim();
        final var body = new JsonObject();
        body.addProperty("uuid", FriendsOnline.myUuid(mc));
        body.addProperty("token", FriendsOnline.TOKEN.get());
        body.addProperty("event", id);
        body.addProperty("n", Math.min(n, 20)); // höchstens 20 je Meldung
        final var t = new Thread(() -> {
            try {
                final var resp = FriendsOnline.post(base, "/api/event/add", body);
                // A response carrying total means the contribution was accepted, so the player
                // becomes eligible and reached is recomputed locally. The target > 0 check keeps
                // an unloaded target of -1 from counting as reached.
                if (resp.has("total")) {
                    total = resp.get("total").getAsLong();
                    eligible = true;
                    reached = target > 0 && total >= target;
                    grantIfEarned();
                }
            } catch (final Exception e) {
                BwLog.LOG.info("Wochenziel-Beitrag nicht gemeldet: " + e);
            }
        }, "Ascend-CommunityGoal");
        t.setDaemon(true);
        t.start();
    }

    /*
     * Lokaler Stand: Ziel erreicht und mitgeholfen → eine Gutschrift pro Ziel-ID.
     * Erreicht ohne Beteiligung oder beteiligt ohne Erreichen → nichts.
     */
    private static String lastCredited = "";
    private static boolean helpedEver;
    private static boolean loaded;

    private static File file() {
        return ClientConfig.dataFile("communitygoal.json");
    }

    /**
     * Reads the credit file once per session. loaded is set before reading, so a missing or
     * unreadable file leaves the defaults (empty id, not helped) and is not read again.
     */
    private static synchronized void load() {
        if (loaded) return;
        loaded = true;
        try {
            if (!file().isFile()) return;
            final var o = new JsonParser().parse(JsonFiles.read(file())).getAsJsonObject();
            lastCredited = o.has("lastCredited") ? o.get("lastCredited").getAsString() : "";
            helpedEver = o.has("helpedEver") && o.get("helpedEver").getAsBoolean();
        } catch (final Exception e) {
            BwLog.LOG.warn("Wochenziel-Stand nicht lesbar: " + e);
        }
    }

    /**
     * A failed write is only logged, so the credit then holds for this session alone.
     */
    private static synchronized void saveLocal() {
        final var o = new JsonObject();
        o.addProperty("lastCredited", lastCredited);
        o.addProperty("helpedEver", helpedEver);
        try {
            JsonFiles.writeAtomic(file(), o.toString());
        } catch (final Exception e) {
            BwLog.LOG.warn("Wochenziel-Stand nicht gespeichert", e);
        }
    }

    /** Hat der Spieler jemals zu einem erreichten Ziel beigetragen? */
    public static boolean helpedOnce() {
        load();
        return helpedEver;
    }

    /** Ziel erreicht ∧ mitgeholfen ⇒ Abzeichen + Meldung — genau einmal pro Ziel. */
    private static synchronized void grantIfEarned() {
        load();
        // Credits only when the goal is reached, the player is eligible, an id exists and that id
        // is not yet credited. A later report for the same id, such as a higher total, returns
        // here.
        if (!reached || !eligible || id.isEmpty() || id.equals(lastCredited)) return;
        lastCredited = id;
        helpedEver = true;
        // State is updated and saved before Career.checkBadges runs. The toast and level-up sound
        // are queued through func_152344_a, and the sound is skipped when there is no player.
        saveLocal();
        Career.checkBadges();
        Minecraft.func_71410_x().func_152344_a(() -> {
            ToastHud.notice(Lang.tr("Wochenziel erreicht: ", "Weekly goal reached: ")
                    + text(), 0xFF22D3EE);
            if (Minecraft.func_71410_x().field_71439_g != null)
                Minecraft.func_71410_x().field_71439_g
                        .func_85030_a("random.levelup", 0.6f, 1.1f);
        });
    }

    /** Hub-Zeile „x / ziel diese Woche". */
    public static String hubLine() {
        refresh();
        // Shows the loading text until a goal with a positive target is known.
        if (!known || target <= 0) return Lang.tr("Wird geladen …", "Loading …");
        // Digits are grouped as in the German locale, and a negative total shows as 0. For
        // example, 6400 of 10000 gives "6.400 / 10.000", followed by the this-week suffix or
        // placed after the goal-reached prefix.
        final var nums = String.format(Locale.GERMANY, "%,d", Math.max(0, total))
                + " / " + String.format(Locale.GERMANY, "%,d", target);
        return reached ? Lang.tr("Ziel erreicht – ", "Goal reached – ") + nums
                : nums + Lang.tr(" diese Woche", " this week");
    }

    public static long total() { return total; }
    public static long target() { return target; }
    public static boolean reached() { return reached; }
    public static boolean known() { return known; }
    /** Zweite Detailzeile im aktiven Zustand: was es bringt mitzuhelfen. */
    public static String rewardLine() { return rewardText(); }
}
