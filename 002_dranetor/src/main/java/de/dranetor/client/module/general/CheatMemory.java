/*
 * Marks players in the tab list and warns in chat when they are listed in the community cheater
 * databases or, optionally, in a local memory of players who vanished after a removal message. The
 * tick handler queries CheaterDb for the tab players and records a tab-list snapshot every 5
 * ticks. A few seconds after onChat sees a removal message, detectBan compares an older snapshot
 * with the newest one to decide who was banned. Those bans live in the static BANNED map, which
 * load() fills once from a JSON data file and save() writes back after each detection.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.TextSetting;
import de.dranetor.client.stats.api.CheaterDb;
import de.dranetor.client.stats.cheat.AcHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class CheatMemory extends Module {
  static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
  static final BoolSetting TAB = new BoolSetting("tab", "In der Tab-Liste markieren", true);
  static final BoolSetting WARN = new BoolSetting("warn", "Chat-Warnung beim Betreten", true);
  // ── Community-Datenbanken (primäre Erkennung) ──
  static final BoolSetting URCHIN = new BoolSetting("urchin", "Urchin-Datenbank", true);
  static final TextSetting URCHIN_KEY = new TextSetting("urchinKey", "Urchin API-Key", "").maxLength(80);
  static final BoolSetting SERAPH = new BoolSetting("seraph", "Seraph-Datenbank", true);
  static final TextSetting SERAPH_KEY = new TextSetting("seraphKey", "Seraph API-Key", "").maxLength(80);
  static final BoolSetting SNIPERS = new BoolSetting("snipers", "Auch Sniper markieren", true);
  // ── eigene Erkennung (ergänzend) ──
  static final BoolSetting OWN = new BoolSetting("own", "Zusätzlich eigene Erkennung", false);
  static final BoolSetting BANS = new BoolSetting("bans", "Banns erkennen", true);

  // uuid → [name, zeit, anzahl, sicher]
  private static final Map<String, Object[]> BANNED = new LinkedHashMap<>();
  /**
   * Set before the file is read, so load() reads at most once per session even when the read
   * fails.
   */
  private static boolean loaded;
  /**
   * Set when the file exists but cannot be read; save() then leaves it as it is.
   */
  private static boolean unreadable;
  /**
   * Each entry is {capture time in ms, map of UUID string to name}; onTick keeps roughly the last
   * 6 seconds of them.
   */
  private final ArrayDeque<Object[]> snapshots = new ArrayDeque<>();
  /**
   * Lower-cased player name mapped to the time its leave message arrived, so detectBan can tell a
   * voluntary quit from a removal.
   */
  private final Map<String, Long> disconnected = new HashMap<>();
  /**
   * Time of the last removal message; 0 means no ban check is pending.
   */
  private long removedAt;
  /**
   * UUID strings already warned about in the current world.
   */
  private final Set<String> warned = new HashSet<>();
  private Object world;

  public CheatMemory() {
    super("cheatmemory", "Cheater-Datenbank", "Markiert bekannte Cheater in der Tab-Liste (Urchin, Seraph)",
      Category.ANTICHEAT);
  }

  @Override
  public String icon() {
    return "skull";
  }

  @Override
  public void init() {
    bindEnabled(ON::get, ON::set);
    PartyTracker.ensure();
    add(TAB.desc("[CHEATER] = eingetragen, [CHEATER?] = Verdacht, [SNIPER] = Stream-Sniper"));
    add(WARN.desc("Chat-Hinweis mit Grund, wenn so ein Spieler in deiner Runde ist"));
    add(new SectionSetting("secDb", "Datenbanken"));
    // The lines are built inside the supplier, so each call reflects the current toggles, keys and
    // CheaterDb status strings.
    add(new InfoSetting("dbInfo", "So bekommst du die Keys", () -> Arrays.asList(
      "§7Beide Keys sind kostenlos (im Discord abholen):",
      "§fUrchin§7: discord.gg/urchin",
      "§fSeraph§7: Discord-Link auf seraph.si",
      "§7Urchin: " + status(URCHIN, URCHIN_KEY, CheaterDb.urchinStatus),
      "§7Seraph: " + status(SERAPH, SERAPH_KEY, CheaterDb.seraphStatus))).boxed());
    add(URCHIN.desc("Community-Blacklist für Hypixel Bedwars (Cheater, Sniper, Booster)"));
    add(URCHIN_KEY.desc("Key aus dem Urchin-Discord").visibleIf(URCHIN::on).sub());
    add(SERAPH.desc("Größte Cheater-Blacklist für Hypixel (über Spieler-Meldungen)"));
    add(SERAPH_KEY.desc("Key aus dem Seraph-Discord").visibleIf(SERAPH::on).sub());
    add(SNIPERS.desc("Auch Stream-Sniper markieren (nie deine Party)"));
    add(new SectionSetting("secOwn", "Eigene Erkennung"));
    add(OWN.desc("[BAN] = aus deiner Runde gebannt, [AC] = vom Anticheat erwischt"));
    add(BANS.desc("Merkt sich, wer bei \"A player has been removed\" verschwindet")
      .visibleIf(OWN::on).sub());
    // Shows the total and at most the first six remembered bans in map order, each with its date
    // as day.month.two-digit year.
    add(new InfoSetting("count", "Gemerkt", () -> {
      load();
      List<String> l = new ArrayList<>();
      l.add("§7" + OriginalExtras.tr("Gebannt gemerkt: ", "Bans remembered: ") + "§f" + BANNED.size());
      int n = 0;
      for (Object[] b : BANNED.values()) {
        if (n++ >= 6) break;
        l.add("§4[BAN] §f" + b[0] + " §8"
          + new SimpleDateFormat("dd.MM.yy", Locale.ROOT).format(new Date((long) b[1])));
      }
      return l;
    }).boxed());
    SafeEvents.register(this);
  }

  /**
   * Returns "aus" when the toggle is off, "kein Key" when the key is null or blank, otherwise the
   * database status, or "bereit" if that is null or empty; a toggle on with key "   " yields "kein
   * Key".
   */
  private static String status(BoolSetting on, TextSetting key, String s) {
    if (!on.on()) return "§8aus";
    if (key.get() == null || key.get().trim().isEmpty()) return "§ekein Key";
    return s != null && !s.isEmpty() ? s : "§7bereit";
  }

  /**
   * A null result means that database is skipped; an enabled but empty key is passed on unchanged.
   */
  private static String urchinKey() {
    return URCHIN.on() ? URCHIN_KEY.get() : null;
  }
  private static String seraphKey() {
    return SERAPH.on() ? SERAPH_KEY.get() : null;
  }

  // ── Datenbank-Abfragen (Tick → Cache) ────────────────────────────────────

  private static String nameOf(UUID id) {
    Minecraft mc = Minecraft.func_71410_x();
    if (id == null || mc.func_147114_u() == null) return null;
    NetworkPlayerInfo i = mc.func_147114_u().func_175102_a(id);
    return i == null ? null : i.func_178845_a().getName();
  }

  public static void lookup(UUID id, String name) {
    if (ON.on()) CheaterDb.request(id, name, urchinKey(), seraphKey());
  }

  /** Beste bekannte Eintragung für diesen Spieler (oder null). */
  public static CheaterDb.Tag dbTag(UUID id) {
    CheaterDb.Tag best = null;
    boolean party = PartyTracker.inParty(nameOf(id));
    for (CheaterDb.Tag t : CheaterDb.cached(id)) {
      if (t.level == 1 && (!SNIPERS.on() || party)) continue; // Sniper: auf Wunsch, nie Party
      if (best == null || t.level > best.level) best = t;
    }
    return best;
  }

  /**
   * Levels 3, 2 and 1 map to the cheater, suspect and sniper labels; any other level gets the
   * generic [!] label.
   */
  private static String dbLabel(CheaterDb.Tag t) {
    switch (t.level) {
      case 3:
        return "§4§l[CHEATER] §r";
      case 2:
        return "§h[CHEATER?] §r";
      case 1:
        return "§5[SNIPER] §r";
      default:
        return "§e[!] §r";
    }
  }

  /** Tab-Präfix, wenn der Spieler bekannt ist — DB zuerst, eigenes Gedächtnis danach. */
  public static String tag(UUID id, String name) {
    if (!ON.on() || !TAB.on() || id == null) return "";
    CheaterDb.Tag t = dbTag(id);
    if (t != null) return dbLabel(t);
    if (!OWN.on()) return "";
    Object[] b = banned(id);
    if (b != null) return "§4§l[BAN] §r";
    AcHistory.Record r = AcHistory.get(id, null);
    if (r != null && r.total() > 0) return "§h[AC] §r";
    return "";
  }

  public static Object[] banned(UUID id) {
    load();
    return id == null ? null : BANNED.get(id.toString());
  }

  /** Nur zum Testen: gemerkten Ban simulieren. */
  public static void debugMark(UUID id, String name) {
    // Overwrites any existing entry with count 2 and sure true without calling save(), so the mark
    // exists only in memory.
    load();
    BANNED.put(id.toString(), new Object[]{name, System.currentTimeMillis(), 2, true});
  }

  // ── Ban-Erkennung: Spieler verschwindet aus der Tab-Liste ────────────────

  @SubscribeEvent
  public void onChat(ClientChatReceivedEvent e) {
    // Type 2 (action bar) messages are skipped; the rest are matched on their trimmed plain text.
    if (!ON.on() || e.type == 2) return;
    String m = e.message.func_150260_c().trim();
    if (m.startsWith("A player has been removed from your game")
      || m.startsWith("Ein Spieler wurde aus deinem Spiel entfernt"))
      removedAt = System.currentTimeMillis();
    // Matches 1 to 16 word characters followed by the English or German leave phrase; the name is
    // lower-cased so detectBan can look it up from tab names regardless of case.
    java.util.regex.Matcher dm = java.util.regex.Pattern
      .compile("^(\\w{1,16}) (disconnected|hat das Spiel verlassen)").matcher(m);
    if (dm.find()) disconnected.put(dm.group(1).toLowerCase(Locale.ROOT), System.currentTimeMillis());
  }

  @SubscribeEvent
  public void onTick(TickEvent.ClientTickEvent e) {
    Minecraft mc = Minecraft.func_71410_x();
    if (e.phase != TickEvent.Phase.END || !ON.on() || mc.field_71439_g == null || mc.func_147114_u() == null)
      return;
    // A new world object drops the snapshots, the warned set and any pending removal, so tab lists
    // from the previous game are never compared with the new one.
    if (mc.field_71441_e != world) {
      world = mc.field_71441_e;
      snapshots.clear();
      warned.clear();
      removedAt = 0L;
    }
    long now = System.currentTimeMillis();
    // Only version 4 UUIDs are recorded; snapshots older than 6000 ms are then dropped from the
    // front.
    if (mc.field_71439_g.field_70173_aa % 5 == 0) {
      Map<String, String> tab = new HashMap<>();
      for (NetworkPlayerInfo i : mc.func_147114_u().func_175106_d())
        if (i.func_178845_a().getId() != null && i.func_178845_a().getId().version() == 4)
          tab.put(i.func_178845_a().getId().toString(), i.func_178845_a().getName());
      snapshots.addLast(new Object[]{now, tab});
      while (!snapshots.isEmpty() && now - (long) snapshots.peekFirst()[0] > 6000) snapshots.removeFirst();
    }
    // Waiting over 2000 ms lets the newest snapshot show the player gone; removedAt is then reset
    // so one message triggers one check.
    if (OWN.on() && BANS.on() && removedAt > 0 && now - removedAt > 2000) {
      detectBan(mc, removedAt);
      removedAt = 0;
    }
    // Community-DB: alle 20 Ticks alle Spieler der Tab-Liste anfragen
    if (mc.field_71439_g.field_70173_aa % 20 == 0 && (urchinKey() != null || seraphKey() != null))
      for (NetworkPlayerInfo i : mc.func_147114_u().func_175106_d()) {
        UUID id = i.func_178845_a().getId();
        if (id != null && id.version() == 4 && !id.equals(mc.field_71439_g.func_110124_au()))
          CheaterDb.request(id, i.func_178845_a().getName(), urchinKey(), seraphKey());
      }
    // Warnung: DB zuerst, danach eigene Erkennung; jeder Spieler nur einmal pro Welt
    if (!WARN.on() || mc.field_71439_g.field_70173_aa % 40 != 0) return;
    for (NetworkPlayerInfo i : mc.func_147114_u().func_175106_d()) {
      UUID id = i.func_178845_a().getId();
      String n = i.func_178845_a().getName();
      if (id == null || n == null || id.equals(mc.field_71439_g.func_110124_au())) continue;
      if (warned.contains(id.toString())) continue;
      CheaterDb.Tag t = dbTag(id);
      if (t != null) {
        warned.add(id.toString());
        OriginalExtras.chat("§8» " + dbLabel(t) + "§h" + n + " §7"
          + OriginalExtras.tr("ist bei ", "is listed on ") + t.source
          + OriginalExtras.tr(" eingetragen", "")
          + (t.reason.isEmpty() ? "" : "§8: §f" + Render.trim(t.reason, 220)));
        if (t.level >= 2) NewHelp.sound("note.bass", 0.7F);
        continue;
      }
      if (!OWN.on()) continue;
      Object[] b = banned(id);
      AcHistory.Record r = AcHistory.get(id, null);
      if (b == null && (r == null || r.total() <= 0)) continue;
      warned.add(id.toString());
      // The count is shown only above one, and an entry whose sure flag is false gets a "probably"
      // note.
      if (b != null)
        OriginalExtras.chat("§8» §4§l[BAN] §h" + n + " §7"
          + OriginalExtras.tr("wurde schon mal aus deiner Runde gebannt", "was banned from one of your games before")
          + ((int) b[2] > 1 ? " §8(" + b[2] + "x)" : "")
          + ((boolean) b[3] ? "" : OriginalExtras.tr(" §8(vermutlich)", " §8(probably)")));
      else
        OriginalExtras.chat("§8» §h[AC] " + n + " §7"
          + OriginalExtras.tr("wurde schon vom Anticheat erwischt: ", "was caught by the anticheat before: ")
          + "§e" + String.join(", ", r.counts.keySet()));
    }
  }

  /**
   * The baseline is the last snapshot taken at least 500 ms before the removal message; the newest
   * snapshot is the state after it.
   */
  private void detectBan(Minecraft mc, long at) {
    // letzter Stand VOR dem Rauswurf
    Map<String, String> before = null;
    // Snapshots are in time order, so the loop ends on the latest qualifying one; if none is old
    // enough the check is dropped.
    for (Object[] s : snapshots) if ((long) s[0] <= at - 500) before = (Map<String, String>) s[1];
    if (before == null || snapshots.isEmpty()) return;
    Map<String, String> after = (Map<String, String>) snapshots.peekLast()[1];
    List<String[]> gone = new ArrayList<>();
    // A player counts as gone when present before, absent after, not the local player, and with no
    // leave message within 8000 ms of the removal either side.
    for (Map.Entry<String, String> e : before.entrySet()) {
      if (after.containsKey(e.getKey())) continue;
      if (e.getKey().equals(mc.field_71439_g.func_110124_au().toString())) continue;
      Long dc = disconnected.get(e.getValue().toLowerCase(Locale.ROOT));
      if (dc != null && Math.abs(dc - at) < 8000) continue; // hat selbst das Spiel verlassen
      gone.add(new String[]{e.getKey(), e.getValue()});
    }
    // More than three vanished players is treated as a general departure and nothing is recorded;
    // exactly one is recorded as sure, two or three as probable.
    if (gone.isEmpty() || gone.size() > 3) return;
    boolean sure = gone.size() == 1;
    for (String[] g : gone) {
      load();
      Object[] old = BANNED.get(g[0]);
      // A repeat adds one to the count and keeps sure once true; an old {count 1, sure true} plus
      // a probable detection becomes count 2, sure true.
      int count = old == null ? 1 : (int) old[2] + 1;
      BANNED.put(g[0], new Object[]{g[1], System.currentTimeMillis(), count,
        sure || (old != null && (boolean) old[3])});
      OriginalExtras.chat("§8» §4§l[BAN] §h" + g[1] + " §7"
        + OriginalExtras.tr("wurde gebannt – gemerkt", "got banned – remembered")
        + (sure ? "" : OriginalExtras.tr(" §8(vermutlich)", " §8(probably)")));
    }
    save();
  }

  // ── Speicher ──

  private static java.io.File file() {
    return ClientConfig.dataFile("gebannt.json");
  }

  /**
   * Expects one JSON object per UUID with name, time, count and sure. Any exception, such as a
   * missing field, sets unreadable, and entries read before the failure stay in the map.
   */
  private static synchronized void load() {
    if (loaded) return;
    loaded = true;
    try {
      if (!file().isFile()) return;
      for (Map.Entry<String, com.google.gson.JsonElement> e : new com.google.gson.JsonParser()
        .parse(JsonFiles.read(file())).getAsJsonObject().entrySet()) {
        com.google.gson.JsonObject o = e.getValue().getAsJsonObject();
        BANNED.put(e.getKey(), new Object[]{o.get("name").getAsString(), o.get("time").getAsLong(),
          o.get("count").getAsInt(), o.get("sure").getAsBoolean()});
      }
    } catch (Exception ex) {
      unreadable = true;
      BwLog.LOG.warn("Cheater-Gedächtnis nicht lesbar: " + ex);
    }
  }

  /**
   * Rebuilds the whole JSON from BANNED; skipped after a failed read so partly loaded data never
   * replaces the file, and a failed write is only logged.
   */
  private static synchronized void save() {
    if (unreadable) return;
    com.google.gson.JsonObject root = new com.google.gson.JsonObject();
    for (Map.Entry<String, Object[]> e : BANNED.entrySet()) {
      com.google.gson.JsonObject o = new com.google.gson.JsonObject();
      o.addProperty("name", (String) e.getValue()[0]);
      o.addProperty("time", (long) e.getValue()[1]);
      o.addProperty("count", (int) e.getValue()[2]);
      o.addProperty("sure", (boolean) e.getValue()[3]);
      root.add(e.getKey(), o);
    }
    try {
      JsonFiles.writeAtomic(file(), root.toString());
    } catch (Exception ex) {
      BwLog.LOG.warn("Cheater-Gedächtnis nicht gespeichert", ex);
    }
  }
}
