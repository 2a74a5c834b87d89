/*
 * Runs a weekly coaching cycle on top of recorded rounds. `week()` is the hub: it keeps one week
 * record in `Career.data()`, reviews the previous week's focus when the Monday-based week changes,
 * and builds up to three proposals ranked by how far recent averages sit from each focus's
 * reference value. `choose`, `skip`, `adopt` and `suggestReplay` change that record, `progress`
 * counts drills toward it, and `announce`, `lines` and the chat helpers render it. The public
 * methods that change the week are synchronized on the class, and each change is saved with
 * `Career.persist()`.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;

/**
 * Persoenliches Trainingsprogramm mit Wochenzyklus.
 *
 * Einmal pro Woche (ab Montag) bestimmt der Coach aus
 * den letzten Runden deine 3 gravierendsten Probleme
 * und schlaegt sie als klickbare Vorschlaege vor.
 * Du waehlst eines oder ueberspringst die Woche.
 * Nach Wochenwechsel haelt der Coach einen knappen Rueckblick:
 * hat sich dein Schnitt verbessert, hat es gereicht?
 */
final class CoachWeek {

  private CoachWeek() {}

  /**
   * Number of sessions each drill needs per week; counts above it are capped when they are shown
   * and when the week is reviewed.
   */
  static final int DRILL_TARGET = 4;
  /**
   * Minimum number of rounds needed both to build proposals and for a reviewed week to count as
   * reached or improved.
   */
  static final int ROUND_TARGET = 5;
  /**
   * XP paid for a reached goal, with XP_TRIED as the smaller reward for improving or finishing
   * both drills.
   */
  static final int XP_GOAL = 250;
  static final int XP_TRIED = 80;

  /**
   * Trainierbare Probleme; {@code higher} gibt an, ob ein hoeherer Wert besser ist.
   */
  enum Focus {
    /**
     * Columns are id, German label, English label, whether higher is better, the reference average
     * used for severity, and the drill keys; every constant lists exactly two drills.
     */
    VOID      ("void",      "Void-Tode"             , "Void deaths"                , false, 0.45, "clutch", "mlg"),
    MELEE     ("melee",     "Tode im Nahkampf"      , "Melee deaths"               , false, 1.3,  "selfblock", "back"),
    BOOM      ("boom",      "Tode durch Feuerbälle/TNT", "Fireball/TNT deaths"     , false, 0.35, "fireball", "tnt"),
    BOW       ("bow",       "Tode durch Bogen"      , "Bow deaths"                 , false, 0.3,  "bow", "straight"),
    DEATHS    ("deaths",    "Tode"                  , "Deaths"                     , false, 2.6,  "straight", "tower"),
    FINALS    ("finals",    "Final Kills"           , "Final kills"                , true,  0.9,  "bedbreak", "pearl"),
    BEDS      ("beds",      "zerstörte Betten"      , "Beds broken"                , true,  0.45, "bedbreak", "tnt");

    final String id;
    final String de;
    final String en;
    final boolean higher; // groesser = besser
    final double ref;     // Standard-Schnitt
    final String[] drills; // passende Trainings-Uebungen

    Focus(String id, String de, String en, boolean higher, double ref, String... drills) {
      this.id = id;
      this.de = de;
      this.en = en;
      this.higher = higher;
      this.ref = ref;
      this.drills = drills;
    }

    String label() {
      return Lang.english() ? en : de;
    }

    /**
     * Linear lookup by id; returns null for an unknown id, so callers check for null before using
     * the result.
     */
    static Focus of(String id) {
      for (Focus f : values()) {
        if (f.id.equals(id)) return f;
      }

      return null;
    }
  }

  private static String tr(String de, String en) {
    return Lang.english() ? en : de;
  }

  /**
   * Montag 00:00 (de-DE) der Woche, zu der {@code t} gehoert.
   */
  static long weekStart(long t) {
    // The German locale sets Monday as the first day of the week; the calendar uses the default
    // time zone.
    Calendar c = Calendar.getInstance(Locale.GERMANY);
    c.setTimeInMillis(t);
    c.setFirstDayOfWeek(Calendar.MONDAY);
    c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);

    // Setting the weekday can move the date forward past t, so a week is subtracted to keep the
    // start at or before t.
    if (c.getTimeInMillis() > t) c.add(Calendar.DATE, -7);
    return c.getTimeInMillis();
  }

  /**
   * The three count-based foci read their numeric field directly, with 0 if it is missing; the
   * other four fall through and count matching entries in `causes`.
   */
  static double value(Focus f, JsonObject r) {
    switch (f) {
      case FINALS: return r.has("finals") ? r.get("finals").getAsDouble() : 0;
      case BEDS: return r.has("beds") ? r.get("beds").getAsDouble() : 0;
      case DEATHS: return r.has("deaths") ? r.get("deaths").getAsDouble() : 0;
      default:
    }

    int n = 0;

    // Cause labels are accepted in both German and English; for example causes
    // ["Void","Void","Nahkampf"] give VOID 2, MELEE 1 and BOW 0.
    for (JsonElement c : r.has("causes") ? r.getAsJsonArray("causes") : new JsonArray()) {
      String s = c.getAsString();
      n += (f == Focus.VOID && s.equals("Void")) || (f == Focus.MELEE && (s.equals("Nahkampf") || s.equals("Melee")))
          || (f == Focus.BOOM && s.equals("Explosion")) || (f == Focus.BOW && (s.equals("Bogen") || s.equals("Bow"))) ? 1 : 0;
    }

    return n;
  }

  /**
   * Runden im Intervall [from, to). Simulierte
   * Runden zaehlen nicht.
   */
  static List<JsonObject> rounds(long from, long to) {
    List<JsonObject> out = new ArrayList<>();

    // The time window is half-open, and a round without `time` is treated as time 0.
    for (JsonObject o : RoundTrend.all()) {
      long t = o.has("time") ? o.get("time").getAsLong() : 0;
      if (t < from || t >= to) continue;
      if (o.has("sim") && o.get("sim").getAsBoolean()) continue;
      out.add(o);
    }

    return out;
  }

  /**
   * Returns -1 for no rounds; callers use the negative value to mean that there is no average.
   */
  static double avg(Focus f, List<JsonObject> rounds) {
    if (rounds.isEmpty()) return -1;
    double s = 0;

    for (JsonObject r : rounds) {
      s += value(f, r);
    }

    return s / rounds.size();
  }

  /**
   * Die bis zu n gravierendsten Probleme der letzten 20
   * Runden: je weiter schlechter als der Standard-Schnitt,
   * desto schwerer. Liefert per Problem {Focus, Schnitt, Rundenanzahl}.
   */
  static List<Object[]> pickTop(long before, int n) {
    List<Object[]> out = new ArrayList<>();
    // Only rounds before `before` count; the last 20 are the final 20 entries in the order
    // `RoundTrend.all()` returns them.
    List<JsonObject> all = rounds(0, before);
    List<JsonObject> recent = all.subList(Math.max(0, all.size() - 20), all.size());
    // With fewer than ROUND_TARGET rounds the result is empty, and `week()` then stores no
    // proposals.
    if (recent.size() < ROUND_TARGET) return out;

    List<Object[]> scored = new ArrayList<>();

    for (Focus f : Focus.values()) {
      double a = avg(f, recent);
      // Severity grows as the average gets worse. Lower-is-better: DEATHS averaging 3.0 against
      // 2.6 gives about 1.15. Higher-is-better: FINALS averaging 0.45 against 0.9 gives 2.0. The
      // 0.05 floor stops a zero average from dividing by zero.
      double sev = f.higher ? f.ref / Math.max(0.05, a) : a / f.ref;
      scored.add(new Object[] {f, a, sev});
    }

    // Sorts by severity, highest first. `List.sort` is stable, so ties keep the enum declaration
    // order.
    scored.sort((x, y) -> Double.compare((Double) y[2], (Double) x[2]));

    for (int i = 0; i < Math.min(n, scored.size()); i++) {
      Object[] s = scored.get(i);
      // The round count is the same in every entry; `week()` reads it from the first one.
      out.add(new Object[] {s[0], s[1], recent.size()});
    }

    return out;
  }

  /**
   * Wochenziel: mindestens 25 % Verbesserung bzw. ein fester
   * Mindestschritt, nie unter 0. Gerundet auf 2 Stellen.
   */
  static double target(Focus f, double base) {
    // Whichever step is larger wins. Higher base 2.0 gives max(2.2, 2.5) = 2.5. Lower base 3.0
    // gives min(2.85, 2.25) = 2.25. Lower base 0.1 gives -0.05, which is clamped to 0.
    double t = f.higher ? Math.max(base + 0.2, base * 1.25) : Math.max(0, Math.min(base - 0.15, base * 0.75));
    return Math.round(t * 100.0) / 100.0;
  }

  static String num(double d) {
    // Trailing zeros and a bare separator are stripped in the current language's locale: 2.50
    // becomes 2.5 and 3.00 becomes 3. An empty result would become "0".
    return String.format(Lang.english() ? Locale.ENGLISH : Locale.GERMANY, "%.2f", d).replaceAll("[.,]?0+$", "").replaceAll("^$", "0");
  }

  /**
   * Woche nachschlagen und bei Wechsel abschliessen, neu
   * anbieten und persistieren.
   */
  static synchronized JsonObject week() {
    JsonObject d = Career.data();
    long ws = weekStart(System.currentTimeMillis());
    JsonObject w = d.has("week") && d.get("week").isJsonObject() ? d.getAsJsonObject("week") : null;
    // The stored week is still current, so it is returned unchanged; otherwise the week has rolled
    // over or none exists yet.
    if (w != null && w.get("start").getAsLong() == ws) return w;
    // Only a week with a chosen focus is reviewed. A skipped or unchosen week leaves the earlier
    // `weekLast` in place.
    if (w != null && w.has("focus")) review(w);
    JsonObject nw = new JsonObject();
    nw.addProperty("start", ws);
    // Proposals are ranked only from rounds before the new week's start, so rounds played this
    // week do not change them.
    List<Object[]> props = pickTop(ws, 3);

    if (!props.isEmpty()) {
      JsonArray pr = new JsonArray();

      for (Object[] p : props) {
        JsonObject po = new JsonObject();
        po.addProperty("focus", ((Focus) p[0]).id);
        po.addProperty("base", Math.round(((Double) p[1]) * 100.0) / 100.0);
        pr.add(po);
      }

      nw.add("proposals", pr);
      // `from` records how many rounds the ranking used; `announce` quotes it.
      nw.addProperty("from", (Integer) props.get(0)[2]);
    }

    // The new week replaces the old record whether or not proposals exist, so the rollover happens
    // only once per week.
    d.add("week", nw);
    Career.persist();
    return nw;
  }

  /**
   * Problem waehlen; Basis = Schnitt aus dem Vorschlag,
   * Ziel = realistische Verbesserung.
   */
  static synchronized void choose(Focus f) {
    JsonObject w = week();
    // Once a focus is set this is a no-op, so `choose` cannot change it; only `adopt` replaces a
    // focus.
    if (f == null || w.has("focus") || !w.has("proposals")) return;
    // A focus missing from the proposals falls back to its reference average as the base.
    double base = f.ref;

    for (JsonElement e : w.getAsJsonArray("proposals")) {
      JsonObject po = e.getAsJsonObject();

      if (po.get("focus").getAsString().equals(f.id)) {
        base = po.get("base").getAsDouble();
        break;
      }
    }

    w.addProperty("focus", f.id);
    w.addProperty("base", base);
    w.addProperty("target", target(f, base));
    JsonObject dr = new JsonObject();

    // Each drill counter starts at 0; `progress` counts only keys that are present here.
    for (String k : f.drills) {
      dr.addProperty(k, 0);
    }

    w.add("drills", dr);
    Career.persist();
  }

  /**
   * Woche ohne festes Ziel ueberspringen: kein Fehlschlag.
   */
  static synchronized void skip() {
    JsonObject w = week();
    // A week that already has a focus cannot be skipped. The `skipped` flag only changes the
    // wording in `lines` and blocks `suggestReplay`.
    if (w.has("focus")) return;
    w.addProperty("skipped", true);
    Career.persist();
  }

  /**
   * Abgelaufene Woche auswerten: Rundenschnitt mit Ziel
   * vergleichen, Belohnung vergeben, Rueckblick merken.
   */
  private static void review(JsonObject w) {
    Focus f = Focus.of(w.get("focus").getAsString());
    if (f == null) return;
    long s = w.get("start").getAsLong();
    // The window is exactly seven 24-hour days from the stored start.
    List<JsonObject> rs = rounds(s, s + 604800000L);
    double now = avg(f, rs);
    double base = w.get("base").getAsDouble();
    double tgt = w.get("target").getAsDouble();
    // Both flags need at least ROUND_TARGET rounds. The comparison direction follows `higher`, and
    // reaching the target exactly counts as reached.
    boolean ok = rs.size() >= ROUND_TARGET && (f.higher ? now >= tgt : now <= tgt);
    boolean better = rs.size() >= ROUND_TARGET && (f.higher ? now > base : now < base);
    int drills = 0;

    for (Map.Entry<String, JsonElement> e : w.getAsJsonObject("drills").entrySet()) {
      // Each drill adds at most DRILL_TARGET, so with two drills the total tops out at 8. `drills
      // >= 8` below therefore means both drills were finished.
      drills += Math.min(DRILL_TARGET, e.getValue().getAsInt());
    }

    JsonObject last = new JsonObject();
    last.addProperty("focus", f.id);
    last.addProperty("base", base);
    last.addProperty("target", tgt);
    // The no-rounds average of -1 is stored as 0.
    last.addProperty("now", Math.round(Math.max(0, now) * 100.0) / 100.0);
    last.addProperty("rounds", rs.size());
    last.addProperty("drills", drills);
    last.addProperty("ok", ok);
    last.addProperty("better", better);
    // `announce` shows this review once and then sets `shown`.
    last.addProperty("shown", false);
    Career.data().add("weekLast", last);

    if (ok) {
      // The goal key includes the week start, so each week adds its own entry.
      MonthlyProgress.goal("coach:" + s);
      Career.data().addProperty("weeksDone", Career.num("weeksDone") + 1);
      Career.xp(XP_GOAL, "Wochenziel geschafft");
    } else if (better || drills >= 8) {
      Career.xp(XP_TRIED, "Wochenfokus geübt");
    }

    Career.checkBadges();
  }

  /**
   * Fokus zur Fehlerkategorie eines Video-Befunds.
   */
  static Focus focusFor(String category) {
    switch (category == null ? "" : category) {
      case "void": return Focus.VOID;
      case "bow": return Focus.BOW;
      case "fireball": return Focus.BOOM;
      case "fight":
      case "outnumbered":
      case "final": return Focus.MELEE;
      default: return Focus.DEATHS;
    }
  }

  /**
   * Fokus als ersten Wochen-Vorschlag einreihen, solange
   * noch kein Fokus gewaehlt und die Woche nicht
   * uebersprungen ist. Behaelt bis zu zwei bisherige Vorschlaege.
   */
  static synchronized boolean suggestReplay(Focus focus) {
    JsonObject w = week();
    if (w.has("focus") || w.has("skipped")) return false;
    JsonArray prior = w.has("proposals") ? w.getAsJsonArray("proposals") : new JsonArray();

    for (JsonElement e : prior) {
      // A focus that is already proposed counts as success without reordering the list.
      if (focus.id.equals(e.getAsJsonObject().get("focus").getAsString())) return true;
    }

    // Unlike `pickTop`, this takes the last 20 rounds of all time, including rounds from the
    // current week.
    List<JsonObject> all = rounds(0, Long.MAX_VALUE);
    List<JsonObject> recent = all.subList(Math.max(0, all.size() - 20), all.size());
    JsonObject option = new JsonObject();
    option.addProperty("focus", focus.id);
    option.addProperty("base", recent.isEmpty() ? focus.ref : avg(focus, recent));
    JsonArray updated = new JsonArray();
    updated.add(option);

    // The new option goes first and at most two earlier proposals follow, so the list stays at
    // three or fewer.
    for (int i = 0; i < Math.min(2, prior.size()); i++) {
      updated.add(prior.get(i));
    }

    w.add("proposals", updated);
    w.addProperty("from", recent.size());
    Career.persist();
    return true;
  }

  /**
   * Einen Fokus von aussen ansetzen (Video-Auswertung):
   * uebernimmt das Problem-Ziel sofort und ersetzt einen
   * anderen Fokus dieser Woche. Liefert den Fokus.
   */
  static synchronized Focus adopt(String category) {
    Focus f = focusFor(category);
    JsonObject w = week();
    // Adopting the focus that is already active keeps its base, target and drill counts.
    if (w.has("focus") && w.get("focus").getAsString().equals(f.id)) return f;
    List<JsonObject> all = rounds(0, Long.MAX_VALUE);
    List<JsonObject> recent = all.subList(Math.max(0, all.size() - 20), all.size());
    // Any earlier focus, target and drill progress for this week is overwritten. Drill counters
    // restart at 0.
    double base = recent.isEmpty() ? f.ref : avg(f, recent);
    w.addProperty("focus", f.id);
    w.addProperty("base", Math.round(base * 100.0) / 100.0);
    w.addProperty("target", target(f, base));
    w.addProperty("from", recent.size());
    w.addProperty("source", "video");
    // Marking the week as announced stops `announce` from printing proposals or the focus for it.
    w.addProperty("announced", true);
    JsonObject dr = new JsonObject();

    for (String k : f.drills) {
      dr.addProperty(k, 0);
    }

    w.add("drills", dr);
    Career.persist();
    return f;
  }

  static String drillNames(Focus f) {
    List<String> n = new ArrayList<>();

    for (String k : f.drills) {
      n.add(Lang.t(Career.drillName(k)));
    }

    return String.join(tr(" und ", " and "), n);
  }

  /**
   * Fortschritt erfassen: geuebte Trainings des Wochenfokus
   * zaehlen aufs Wochenziel ein.
   */
  static synchronized void progress(String kind, String arg) {
    // Only drill events count. Drills outside the current focus, or any drill before a focus is
    // chosen, are ignored.
    if (!"drill".equals(kind)) return;
    JsonObject w = week();
    if (!w.has("drills")) return;
    JsonObject dr = w.getAsJsonObject("drills");
    if (!dr.has(arg)) return;
    int n = dr.get(arg).getAsInt() + 1;
    dr.addProperty(arg, n);

    // The message fires only on the exact step that reaches DRILL_TARGET, so later sessions stay
    // silent.
    if (n == DRILL_TARGET) {
      chat("§g✔ §f" + Career.drillName(arg) +
           tr(" – Wochen-Übung geschafft (" + DRILL_TARGET + "×)", " – weekly drill done (" + DRILL_TARGET + "×)"));
    }
  }

  /**
   * Zeilen fuer den Karriere-Tab: Problem, Ziel, Fortschritt,
   * Uebungs-Zaehler.
   */
  static List<String> lines() {
    List<String> out = new ArrayList<>();
    JsonObject w = week();
    Focus f = w.has("focus") ? Focus.of(w.get("focus").getAsString()) : null;

    // Without a focus there are three states: skipped, proposals waiting, or too few rounds to
    // propose anything.
    if (f == null) {
      if (w.has("proposals")) {
        out.add("§7" + (w.has("skipped") ? tr("Diese Woche übersprungen – kein Problem, der Coach fragt nächste Woche wieder.", "Skipped this week – no problem, the coach will ask again next week.")
            : tr("Wähle dein Wochenziel aus den Vorschlägen (Chat oder Karriere-Fenster).", "Pick your weekly goal from the suggestions (chat or career window).")));
        return out;
      }

      int have = rounds(0, Long.MAX_VALUE).size();
      // With 2 rounds recorded this asks for 3 more. The minimum of 1 keeps the number positive
      // when proposals are missing for other reasons.
      out.add("§7" + tr("Spiel noch " + Math.max(1, ROUND_TARGET - have) + " Hypixel-Runden – dann schlägt der Coach dein Wochenziel vor.", "Play " + Math.max(1, ROUND_TARGET - have) + " more Hypixel games – then the coach suggests your weekly goal."));
      return out;
    }

    long s = w.get("start").getAsLong();
    // Counts every round since this week's start with no upper bound; the average section is
    // hidden when it is -1.
    List<JsonObject> rs = rounds(s, Long.MAX_VALUE);
    double now = avg(f, rs);
    out.add("§f" + f.label() + tr(" pro Runde: ", " per game: ") + "§h" + num(w.get("base").getAsDouble()) + " §7→ " + tr("Ziel ", "goal ") + "§g" + num(w.get("target").getAsDouble())
        + (now >= 0 ? " §8· " + tr("diese Woche ", "this week ") + "§f" + num(now) + " §8(" + rs.size() + "/" + ROUND_TARGET + tr(" Runden)", " games)") : ""));
    StringBuilder sb = new StringBuilder("§7" + tr("Üben: ", "Practice: "));
    boolean first = true;

    for (Map.Entry<String, JsonElement> e : w.getAsJsonObject("drills").entrySet()) {
      // The display is capped at DRILL_TARGET, and a finished drill gets the check mark.
      int n = Math.min(DRILL_TARGET, e.getValue().getAsInt());
      sb.append(first ? "" : " §8· ").append(n >= DRILL_TARGET ? "§g✔ " : "§f").append(Lang.t(Career.drillName(e.getKey()))).append(" §7").append(n).append('/').append(DRILL_TARGET);
      first = false;
    }

    out.add(sb.toString());
    return out;
  }

  /**
   * Rueckblick auf letzte Woche einmalig zeigen, dann die
   * aktuelle Woche ansagen: Problem + Ziel + Uebungs-Buttons
   * oder die Vorschlaege.
   */
  static void announce() {
    JsonObject d = Career.data();

    // The review is handled before calling `week()`. A review produced by a rollover inside that
    // call is therefore shown on the next announce.
    if (d.has("weekLast") && !d.getAsJsonObject("weekLast").get("shown").getAsBoolean()) {
      JsonObject l = d.getAsJsonObject("weekLast");
      l.addProperty("shown", true);
      Focus f = Focus.of(l.get("focus").getAsString());

      if (f != null) {
        chat("§f" + tr("Rückblick auf letzte Woche", "Last week in review") + " §8· §7" + f.label() + ": §h" + num(l.get("base").getAsDouble()) + " §7→ " +
             (l.get("rounds").getAsInt() < ROUND_TARGET ? "§8" + tr("zu wenige Runden", "too few games") :
              (l.get("ok").getAsBoolean() ? "§g" : (l.get("better").getAsBoolean() ? "§e" : "§h")) + num(l.get("now").getAsDouble())) +
             (l.get("ok").getAsBoolean() ? " §g✔ " + tr("Ziel geschafft!", "goal reached!") : (l.get("better").getAsBoolean() ? " §e" + tr("besser geworden", "improved") : "")));
      }
    }

    // Every path below calls `Career.persist()`, which also saves the `shown` flag set above.
    JsonObject w = week();

    // Each week is announced once; `adopt` sets this flag in advance.
    if (w.has("announced")) {
      Career.persist();
      return;
    }

    if (w.has("focus")) {
      // Ziel steht schon fest: nicht ueberschreiben,
      // nur Ziel und Wochen-Uebungen ansagen

      w.addProperty("announced", true);
      Career.persist();
      Focus f = Focus.of(w.get("focus").getAsString());
      chat("§b§l" + tr("Wochenfokus", "Weekly focus") + " §8· §7" + tr("aus deinen letzten " + w.get("from").getAsInt() + " Runden", "from your last " + w.get("from").getAsInt() + " games"));
      for (String l : lines()) chat(l);
      sendPractice(f);
      return;
    }

    // No focus and no proposals means too few rounds, so nothing is announced and the flag stays
    // unset.
    if (!w.has("proposals")) {
      Career.persist();
      return;
    }

    w.addProperty("announced", true);
    Career.persist();
    chat("§b§l" + tr("Wochenfokus", "Weekly focus") + " §8· §7" + tr("3 Vorschläge aus deinen letzten " + w.get("from").getAsInt() + " Runden – such dir eins aus oder überspringe", "3 suggestions from your last " + w.get("from").getAsInt() + " games – pick one or skip"));
    sendProposals(w);
  }

  /**
   * Klick-Vorschlaege + Ueberspringen als Chat-Zeile.
   */
  static void sendProposals(JsonObject w) {
    Minecraft mc = Minecraft.func_71410_x();
    // Does nothing while `field_71439_g` is null or no proposals exist. Unknown focus ids in the
    // list are skipped.
    if (mc.field_71439_g == null || !w.has("proposals")) return;
    ChatComponentText line = SignalText.component("§8» §d[" + tr("Coach", "Coach") + "] §7" + tr("Dein Wochenziel: ", "Your weekly goal: "));

    for (JsonElement e : w.getAsJsonArray("proposals")) {
      Focus f = Focus.of(e.getAsJsonObject().get("focus").getAsString());
      if (f == null) continue;
      line.func_150257_a(proposalButton(f)).func_150257_a(SignalText.component(" "));
    }

    line.func_150257_a(skipButton());
    mc.field_71439_g.func_145747_a(line);
  }

  private static ChatComponentText proposalButton(Focus f) {
    ChatComponentText b = SignalText.component("§b§n[" + f.label() + "]§r");
    // Clicking runs the `fokus` client command with the focus id; the hover text explains the
    // choice.
    b.func_150255_a(new ChatStyle()
        .func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/client fokus " + f.id))
        .func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT, SignalText.component("§7" + tr("Als Wochenziel wählen", "Pick as this week's goal")))));
    return b;
  }

  private static ChatComponentText skipButton() {
    ChatComponentText b = SignalText.component("§7§n[" + tr("Überspringen", "Skip") + "]§r");
    b.func_150255_a(new ChatStyle()
        .func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/client fokus ueberspringen"))
        .func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT, SignalText.component("§7" + tr("Diese Woche kein Wochenziel – zählt nicht negativ", "No weekly goal this week – won't count against you")))));
    return b;
  }

  /**
   * Trainings-Uebungen des Fokus als Klick-Buttons im Chat.
   */
  static void sendPractice(Focus f) {
    Minecraft mc = Minecraft.func_71410_x();
    // A null focus or a null `field_71439_g` sends nothing.
    if (mc.field_71439_g == null || f == null) return;
    ChatComponentText line = SignalText.component("§8» §d[" + tr("Coach", "Coach") + "] §7" + tr("Jetzt üben: ", "Practice now: "));

    for (String k : f.drills) {
      line.func_150257_a(button(k)).func_150257_a(SignalText.component(" "));
    }

    mc.field_71439_g.func_145747_a(line);
  }

  static ChatComponentText button(String drill) {
    ChatComponentText b = SignalText.component("§b§n[" + Lang.t(Career.drillName(drill)) + "]§r");
    b.func_150255_a(new ChatStyle()
        .func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/client ueben " + drill))
        .func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT, SignalText.component("§7" + tr("Startet die Übung (auf Servern in einer eigenen Übungswelt)", "Starts the drill (on servers in a separate practice world)")))));
    return b;
  }

  /**
   * Trainings-Uebung zu einem bekannten VOD-Tipp.
   * Null, wenn keine Uebung passt.
   */
  static String drillFor(String tip) {
    // The tip must be non-null. The checks run in order, so an earlier rule wins: "void fireball"
    // gives "mlg". A tip with "bett" plus a defend word, or containing "defend" or "bed defen",
    // gives "blockin" before the generic bed rule gives "bedbreak".
    String t = tip.toLowerCase(Locale.ROOT);
    if (t.contains("void")) return "mlg";
    if (t.contains("feuerball") || t.contains("fireball") || t.contains("tnt")) return "fireball";
    if (t.contains("bett") && (t.contains("verteidig") || t.contains("einbau") || t.contains("schütz")) || t.contains("defend") || t.contains("bed defen")) return "blockin";
    if (t.contains("bridge") || t.contains("brücke")) return "diag";
    if (t.contains("bett") || t.contains("bed")) return "bedbreak";
    return null;
  }

  /** Uebung in einer eigenen Trainingswelt starten. */
  static void practice(String key) {
    // Keys are matched case-insensitively. Named special drills are checked before the
    // `TrainingDrills` table.
    if (key.equalsIgnoreCase("aufwaermen")) {
      TrainingCamp.inWorld(WarmUp::start);
      return;
    }

    if (key.equalsIgnoreCase("kampf") || key.equalsIgnoreCase("ziele")
        || key.equalsIgnoreCase("wechsel") || key.equalsIgnoreCase("verteidigung")) {
      // The lowercase copy is captured in the lambda, which needs an effectively final value.
      String k = key.toLowerCase(Locale.ROOT);
      TrainingCamp.inWorld(() -> {
        if (k.equals("kampf")) CombatDrill.toggle();
        else if (k.equals("ziele")) AimDrill.toggle();
        else if (k.equals("wechsel")) SlotDrill.toggle(null);
        else DefendDrill.toggle();
      });
      return;
    }

    if (key.equalsIgnoreCase("clutch")) {
      TrainingCamp.inWorld(() -> TrainingCamp.begin(TrainingCamp.Mode.CLUTCH));
      return;
    }

    for (TrainingDrills.Drill d : TrainingDrills.Drill.values()) {
      // Drills with an empty key cannot be started through this lookup.
      if (!d.key.isEmpty() && d.key.equalsIgnoreCase(key)) {
        TrainingCamp.inWorld(() -> TrainingDrills.start(d));
        return;
      }
    }

    // Any key that no branch matches produces a chat error instead of an exception.
    chat("§h" + tr("Unbekannte Übung: ", "Unknown drill: ") + key);
  }

  private static void chat(String m) {
    Minecraft mc = Minecraft.func_71410_x();
    // Messages are dropped while `field_71439_g` is null.
    if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(SignalText.component("§8» §d[" + tr("Coach", "Coach") + "] §r" + m));
  }

  // Debug-Hooks ------------------------------------------------------

  /** Debug: erstes Problem automatisch waehlen. */
  public static void debugChoose() {
    JsonObject w = week();
    // Picks the top-ranked proposal; with no proposals it does nothing.
    if (w.has("proposals") && w.getAsJsonArray("proposals").size() > 0)
      choose(Focus.of(w.getAsJsonArray("proposals").get(0).getAsJsonObject().get("focus").getAsString()));
  }

  /** Debug: Woche ueberspringen. */
  public static void debugSkip() {
    skip();
  }

  /** Debug: 12 Demo-Runden vor Wochenbeginn erzeugen und die Woche neu aufsetzen. */
  public static void debugSeed() {
    long ws = weekStart(System.currentTimeMillis());

    for (int i = 0; i < 12; i++) {
      JsonObject o = new JsonObject();
      // The rounds are spaced one hour apart before the week start, so `pickTop` for the current
      // week includes them.
      o.addProperty("time", ws - (i + 1) * 3600000L);
      o.addProperty("finals", 1);
      o.addProperty("beds", i % 2);
      // If only these rounds exist, VOID averages 2 against 0.45 and ranks first, ahead of DEATHS
      // at 3 against 2.6.
      o.addProperty("deaths", 3);
      JsonArray c = new JsonArray();
      c.add(new JsonPrimitive("Void"));
      c.add(new JsonPrimitive("Void"));
      c.add(new JsonPrimitive("Nahkampf"));
      o.add("causes", c);
      RoundTrend.debugAdd(o);
    }

    // Removing both records makes the following `week()` call build fresh proposals without
    // reviewing an old week.
    Career.data().remove("week");
    Career.data().remove("weekLast");
    week();
  }
}
