/*
 * Keeps the client's view of the suggestion board in volatile static fields that the GUI reads
 * while background threads write them: the list of wishes, how many own suggestions remain, and a
 * status notice. Requests go through async, which posts the player's uuid and token to
 * /api/wish/<op> on its own daemon thread and passes the JSON answer, or an empty object on
 * failure, to a callback. refresh limits list fetches through fetchedAt, and vote and submit call
 * reload afterwards to force a fresh list. apply stores each list answer and passes the server's
 * count of built ideas to reward, which saves it locally and queues a badge check and toast when
 * it grows.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.ToastHud;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

public final class Wishes {
  public static final int TITLE_MAX = 60;
  public static final int TEXT_MAX = 400;

  /** Hat der Server schon geantwortet? */
  private static volatile boolean known;
  /**
   * Own suggestions still allowed, as last sent in the server's "left" field; apply sets 0 when
   * the field is missing.
   */
  private static volatile int left;

  private Wishes() {}

  /**
   * One board entry built by wish(); own is true for entries from the answer's "mine" array and
   * false for those from "wishes".
   */
  public static final class Wish {
    public int id;
    public String title = "";
    public String text = "";
    public String status = "";
    public String reason = "";
    public int votes;
    public boolean voted;
    public boolean own;
  }

  /**
   * Stays 3 until the first answer, and apply falls back to 3 when the answer has no "max".
   */
  private static volatile int max = 3;
  /**
   * apply swaps in a newly built list rather than editing this one, so a reader never sees a list
   * that is half filled.
   */
  private static volatile List<Wish> wishes = Collections.emptyList();
  /** Zeitpunkt des letzten Abrufs; Hub und offener Bereich teilen ihn. */
  private static volatile long fetchedAt;
  /** Rückmeldung nach der letzten Aktion. */
  private static volatile String notice = "";

  public static boolean known() { return known; }

  public static int left() { return left; }

  public static int max() { return max; }

  public static List<Wish> wishes() { return wishes; }

  public static String notice() { return notice; }

  public static void clearNotice() { notice = ""; }

  /** Setzt die Rückmeldung des Bereichs. */
  public static void setNotice(String n) { notice = n; }

  // ---- Darstellung ----

  private static String tr(String de, String en) {
    return Lang.english() ? en : de;
  }

  /**
   * Any code not listed, including the "neu" that wish() uses for a missing status, shows as New.
   */
  public static String statusName(String status) {
    switch (status) {
      case "geplant": return tr("Geplant", "Planned");
      case "arbeit": return tr("In Arbeit", "In progress");
      case "fertig": return tr("Fertig", "Done");
      case "rejected": return tr("Abgelehnt", "Declined");
      case "pending": return tr("Wartet auf Freigabe", "Waiting for approval");
      default: return tr("Neu", "New");
    }
  }

  /**
   * Uses the same status codes and the same fallback as statusName, so label and colour always
   * agree.
   */
  public static int statusColor(String status) {
    switch (status) {
      case "geplant": return 0xFF93C5FD;
      case "arbeit": return 0xFFFDE047;
      case "fertig": return 0xFF86EFAC;
      case "rejected": return 0xFFFCA5A5;
      case "pending": return 0xFFFDBA74;
      default: return 0xFFCBD5E1;
    }
  }

  /**
   * Uses refresh(false), so the hub alone fetches at most once per ten minutes. Counts only other
   * players' suggestions that are not "fertig": with five entries, two own and one other marked
   * fertig, open is 2.
   */
  public static String hubLine() {
    refresh(false);
    if (!known) return tr("Ideen vorschlagen und abstimmen", "Suggest ideas and vote");
    int open = 0;
    for (Wish w : wishes) if (!w.own && !w.status.equals("fertig")) open++;
    return open + tr(" Vorschläge · noch ", " suggestions · ")
        + left + tr(" eigene frei", " of yours left");
  }

  // ---- Netzzugriff ----

  private static String server() {
    String configured = FriendsOnline.SERVER.get().trim();
    // A blank or whitespace-only setting falls back to the built-in address.
    return configured.isEmpty() ? "https://server.example" : configured;
  }

  private static JsonObject body() {
    JsonObject b = new JsonObject();
    b.addProperty("uuid", FriendsOnline.myUuid(Minecraft.func_71410_x()));
    b.addProperty("token", FriendsOnline.TOKEN.get());
    return b;
  }

  /**
   * Each call starts a new daemon thread, so a hanging request never keeps the game from exiting;
   * done runs on that thread, not the Minecraft thread, which is why the shared fields are
   * volatile.
   */
  private static void async(String op, JsonObject b, Consumer<JsonObject> done) {
    Thread t =
        new Thread(
            () -> {
              try {
                done.accept(FriendsOnline.post(server(), "/api/wish/" + op, b));
              } catch (Exception e) {
                BwLog.LOG.info("Wünsche (" + op + ") nicht erreichbar: " + e);
                // done still runs, with an empty answer, so the caller learns the outcome.
                done.accept(new JsonObject());
                // This runs after done has returned, so it replaces any notice that done set from
                // the empty answer.
                notice = tr("Server gerade nicht erreichbar.", "Server not reachable right now.");
              }
            },
            "Ascend-Wishes");
    t.setDaemon(true);
    t.start();
  }

  /**
   * The timestamp is set before the request starts, so calls inside the window send nothing more
   * even while the request is in flight, and a failed request still uses up the window. Example:
   * screen open, last fetch 20 s ago, 20,000 < 30,000, so it returns.
   */
  public static void refresh(boolean screenOpen) {
    if (debugForce
        || System.currentTimeMillis() - fetchedAt < (screenOpen ? 30_000 : 600_000)) return;
    fetchedAt = System.currentTimeMillis();
    async("list", body(), r -> {
      // Answers without ok true are ignored, so the previous list and known stay as they were.
      if (r.has("ok") && r.get("ok").getAsBoolean()) apply(r);
    });
  }

  private static void reload() {
    // With fetchedAt at 0 the elapsed time exceeds both windows, so the following refresh always
    // sends unless debugForce is set.
    fetchedAt = 0;
    refresh(true);
  }

  /**
   * Missing fields fall back to empty text, 0 or false, and the status to "neu".
   */
  private static Wish wish(JsonObject o, boolean own) {
    Wish w = new Wish();
    w.id = o.has("id") ? o.get("id").getAsInt() : 0;
    w.title = o.has("title") ? o.get("title").getAsString() : "";
    w.text = o.has("text") ? o.get("text").getAsString() : "";
    w.status = o.has("status") ? o.get("status").getAsString() : "neu";
    w.reason = o.has("reason") ? o.get("reason").getAsString() : "";
    w.votes = o.has("votes") ? o.get("votes").getAsInt() : 0;
    w.voted = o.has("voted") && o.get("voted").getAsBoolean();
    w.own = own;
    return w;
  }

  /**
   * Own suggestions come first in the list, then everyone else's; known turns true only here.
   */
  static void apply(JsonObject r) {
    List<Wish> l = new ArrayList<>();
    if (r.has("mine"))
      for (JsonElement e : r.getAsJsonArray("mine")) l.add(wish(e.getAsJsonObject(), true));
    if (r.has("wishes"))
      for (JsonElement e : r.getAsJsonArray("wishes")) l.add(wish(e.getAsJsonObject(), false));
    wishes = l;
    left = r.has("left") ? r.get("left").getAsInt() : 0;
    max = r.has("max") ? r.get("max").getAsInt() : 3;
    known = true;
    reward(r.has("ideasDone") ? r.get("ideasDone").getAsInt() : 0);
  }

  // ---- Verben ----

  public static void vote(int id) {
    JsonObject b = body();
    b.addProperty("id", id);
    async("vote", b, r -> {
      if (!r.has("ok") || !r.get("ok").getAsBoolean())
        notice = error(r.has("error") ? r.get("error").getAsString() : "");
      // Reloads after failures too, so the vote count shown matches the server's.
      reload();
    });
  }

  /**
   * Schickt einen Vorschlag an den Server.
   *
   * @param done erhält im Minecraft-Thread, ob abgeschickt wurde.
   */
  public static void submit(String title, String text, Consumer<Boolean> done) {
    JsonObject b = body();
    b.addProperty("title", title);
    b.addProperty("text", text);
    async("submit", b, r -> {
      boolean ok = r.has("ok") && r.get("ok").getAsBoolean();
      notice = ok
          ? tr("Danke! Dein Vorschlag wartet jetzt auf die Freigabe.",
              "Thanks! Your suggestion is now waiting for approval.")
          : error(r.has("error") ? r.get("error").getAsString() : "");
      reload();
      // done(ok) is queued through func_152344_a, so the caller gets it on the game thread and not
      // on the request thread.
      Minecraft.func_71410_x().func_152344_a(() -> done.accept(ok));
    });
  }

  /** Menschliche Sätze statt der Codes, die der Server schickt. */
  static String error(String code) {
    switch (code) {
      case "fields": return tr("Titel mindestens 3 und Beschreibung mindestens 10 Zeichen.",
          "Title at least 3 and description at least 10 characters.");
      case "links": return tr("Bitte ohne Links – beschreib die Idee in eigenen Worten.",
          "Please no links – describe the idea in your own words.");
      case "duplicate": return tr("Diesen Vorschlag gibt es schon – stimm lieber dafür ab.",
          "That suggestion already exists – vote for it instead.");
      case "limit": return tr("Diese Woche hast du schon 3 Vorschläge gemacht. Nächste Woche gern wieder!",
          "You've made 3 suggestions this week. Come back next week!");
      case "busy": return tr("Gerade warten sehr viele Vorschläge auf Freigabe – versuch es später nochmal.",
          "Many suggestions are waiting right now – try again later.");
      default: return tr("Das hat nicht geklappt.", "That didn't work.");
    }
  }

  // ---- Belohnung ----

  private static File file() {
    return ClientConfig.dataFile("wuensche.json");
  }

  /**
   * A missing file, bad JSON or absent "ideas" all count as 0.
   */
  private static int localIdeas() {
    try {
      if (!file().isFile()) return 0;
      JsonObject o =
          new JsonParser().parse(JsonFiles.read(file())).getAsJsonObject();
      return o.has("ideas") ? o.get("ideas").getAsInt() : 0;
    } catch (Exception e) {
      BwLog.LOG.warn("Wünsche-Stand nicht lesbar: " + e);
      return 0;
    }
  }

  /** Wurde schon mindestens eine eigene Idee umgesetzt? */
  public static boolean ideaDone() {
    return localIdeas() >= 1;
  }

  /**
   * Meldet der Server mehr umgesetzte Ideen als lokal gespeichert, wird der neue Stand
   * gespeichert, die Abzeichen werden geprüft und ein Hinweis erscheint.
   */
  private static synchronized void reward(int ideas) {
    if (ideas <= localIdeas()) return;
    JsonObject o = new JsonObject();
    o.addProperty("ideas", ideas);
    try {
      JsonFiles.writeAtomic(file(), o.toString());
    } catch (Exception e) {
      BwLog.LOG.warn("Wünsche-Stand nicht gespeichert", e);
    }
    // reward is normally reached from a request thread, so the badge check and toast are queued
    // onto the game thread.
    Minecraft.func_71410_x()
        .func_152344_a(
            () -> {
              Career.checkBadges();
              ToastHud.notice(
                  tr("Eine Idee von dir wurde umgesetzt – danke!",
                      "One of your ideas was built – thanks!"),
                  0xFFF2C14E);
            });
  }

  // ---- Testhilfen ----

  public static volatile boolean debugForce;

  public static void debugApply(String json) {
    debugForce = true;
    apply(new JsonParser().parse(json).getAsJsonObject());
  }

  /**
   * Deleting the file and the "ideengeber" badge lets a later reward with ideas of 1 or more fire
   * again.
   */
  public static void debugReset() {
    file().delete();
    Career.obj("badges").remove("ideengeber");
  }

  public static boolean debugBadge() {
    return Career.has("ideengeber");
  }
}
