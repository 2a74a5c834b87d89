/*
 * Counts, tick by tick, which hotbar slot each item category is held in while a Bedwars game runs
 * with no screen open, and keeps those counts in hotbar.json. The counters in TICKS, total and
 * switches are shared static state: load() fills them once on first use, onTick adds to them and
 * triggers a throttled save(), and tips(), show() and apply() read them. show() prints each
 * category's most-used slot plus tips, and apply() copies those slots into HotbarCheck's sliders
 * and turns that check on.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.setting.SliderSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.item.Item;
import net.minecraft.item.ItemAxe;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemBow;
import net.minecraft.item.ItemPickaxe;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemSword;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Measures where you actually keep your things — only while you play an ongoing round — and turns
 * the numbers into gentle suggestions ({@code /client hotbar}).
 */
public final class HotbarCoach {

  /**
   * This index order is shared by NAMES_DE, NAMES_EN, the return values of category() and the
   * slider array in apply(); changing one order without the others mislabels the data.
   */
  static final String[] CATS = {"sword", "blocks", "pick", "axe", "bow"};
  private static final String[] NAMES_DE =
      {"Schwert", "Blöcke", "Spitzhacke", "Axt", "Bogen"};
  private static final String[] NAMES_EN = {"Sword", "Blocks", "Pickaxe", "Axe", "Bow"};
  private static final int MIN_TICKS = 20 * 30; // thirty seconds per item type before advising
  /**
   * TICKS[category][slot] counts the ticks a category was held in hotbar slot 0–8.
   */
  private static final int[][] TICKS = new int[CATS.length][9];
  private static long total;    // in-game ticks counted
  private static long switches; // hotbar slot changes counted
  /**
   * -1 means no previous slot, so the first tick after a pause never counts as a switch.
   */
  private static int last = -1;
  /**
   * Set before reading, so a failing file is tried only once per session.
   */
  private static boolean loaded;
  /**
   * Set when the file exists but cannot be read; save() then leaves it as it is.
   */
  private static boolean unreadable;
  private static boolean dirty;
  /**
   * Starts at 0, so the first dirty tick saves at once.
   */
  private static long lastSave;

  private HotbarCoach() {
  }

  public static void register() {
    SafeEvents.register(new HotbarCoach());
  }

  private static String tr(String de, String en) {
    return Lang.english() ? en : de;
  }

  private static File file() {
    return ClientConfig.dataFile("hotbar.json");
  }

  /**
   * Reads total, switches and one comma string of up to nine counts per category; missing keys
   * leave zero and extra values are ignored. Any parse error marks the file unreadable, and values
   * read before the error stay in memory.
   */
  private static synchronized void load() {
    if (loaded) {
      return;
    }
    loaded = true;
    try {
      File f = file();
      if (f.isFile()) {
        JsonElement e = new JsonParser().parse(JsonFiles.read(f));
        if (e.isJsonObject()) {
          JsonObject o = e.getAsJsonObject();
          total = o.has("total") ? o.get("total").getAsLong() : 0;
          switches = o.has("switches") ? o.get("switches").getAsLong() : 0;
          for (int c = 0; c < CATS.length; c++) {
            if (o.has(CATS[c])) {
              String[] v = o.get(CATS[c]).getAsString().split(",");
              for (int s = 0; s < 9 && s < v.length; s++) {
                TICKS[c][s] = Integer.parseInt(v[s]);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      unreadable = true;
      BwLog.LOG.warn("Hotbar-Auswertung nicht lesbar: " + e);
    }
  }

  /**
   * Writes each category as nine comma-joined counts, e.g. "0,0,1200,0,0,0,0,0,0"; dirty is
   * cleared only on success, so a failed write is retried on a later tick.
   */
  private static synchronized void save() {
    if (unreadable) {
      return;
    }
    JsonObject o = new JsonObject();
    o.addProperty("total", total);
    o.addProperty("switches", switches);
    for (int c = 0; c < CATS.length; c++) {
      StringBuilder b = new StringBuilder();
      for (int s = 0; s < 9; s++) {
        b.append(s > 0 ? "," : "").append(TICKS[c][s]);
      }
      o.addProperty(CATS[c], b.toString());
    }
    try {
      JsonFiles.writeAtomic(file(), o.toString());
      dirty = false;
    } catch (Exception e) {
      BwLog.LOG.warn("Hotbar-Auswertung nicht gespeichert: " + e);
    }
  }

  /**
   * Checks run in CATS order and any ItemBlock counts as blocks; null or other items give -1,
   * which onTick skips.
   */
  static int category(ItemStack st) {
    if (st == null) {
      return -1;
    }
    Item it = st.func_77973_b();
    if (it instanceof ItemSword) {
      return 0;
    }
    if (it instanceof ItemBlock) {
      return 1;
    }
    if (it instanceof ItemPickaxe) {
      return 2;
    }
    if (it instanceof ItemAxe) {
      return 3;
    }
    if (it instanceof ItemBow) {
      return 4;
    }
    return -1;
  }

  @SubscribeEvent
  public void onTick(TickEvent.ClientTickEvent e) {
    Minecraft mc = Minecraft.func_71410_x();
    // Time in menus, without a player or world, or outside a game is not counted.
    if (e.phase != TickEvent.Phase.END || mc.field_71439_g == null || mc.field_71441_e == null
        || mc.field_71462_r != null || !Bedwars.inGame(mc)) {
      last = -1; // no switch counting across pauses/menus
      return;
    }
    // Must run before the first increment, because load() assigns total and switches and would
    // replace counts already made.
    load();
    // The selected hotbar index, 0–8, serves as the second TICKS index.
    int slot = mc.field_71439_g.field_71071_by.field_70461_c;
    total++;
    if (last >= 0 && slot != last) {
      switches++;
    }
    last = slot;
    int cat = category(mc.field_71439_g.field_71071_by.func_70448_g());
    // The cap keeps a counter from overflowing past Integer.MAX_VALUE.
    if (cat >= 0 && TICKS[cat][slot] < Integer.MAX_VALUE - 1) {
      TICKS[cat][slot]++;
      dirty = true;
    }
    long now = System.currentTimeMillis();
    if (dirty && now - lastSave > 30000) { // save at most every 30 seconds
      // Set before save(), so a failing write also waits 30 seconds before the next try.
      lastSave = now;
      save();
    }
  }

  // --- analysis --------------------------------

  static int sum(int c) {
    int s = 0;
    for (int v : TICKS[c]) {
      s += v;
    }
    return s;
  }

  /**
   * Ties keep the lower slot; an all-zero row returns slot 0.
   */
  static int top(int c) {
    int best = 0;
    for (int s = 1; s < 9; s++) {
      if (TICKS[c][s] > TICKS[c][best]) {
        best = s;
      }
    }
    return best;
  }

  private static void chat(String s) {
    Minecraft mc = Minecraft.func_71410_x();
    if (mc.field_71439_g != null) {
      mc.field_71439_g.func_145747_a(SignalText.component(s));
    }
  }

  /** The tips as lines. */
  static List<String> tips() {
    load();
    List<String> out = new ArrayList<>();
    // 1) scattered categories: one item type stuck to no fixed slot
    int[] slotOf = new int[CATS.length];
    for (int c = 0; c < CATS.length; c++) {
      slotOf[c] = sum(c) >= MIN_TICKS ? top(c) : -1;
      if (slotOf[c] >= 0) {
        int share = Math.round(100f * TICKS[c][slotOf[c]] / sum(c));
        if (share < 60) {
          out.add("§e" + tr(NAMES_DE[c], NAMES_EN[c])
              + " §7" + tr("liegt oft woanders (nur " + share + " % in Slot " + (slotOf[c] + 1)
                  + ") – eine feste Position hilft dem Muskelgedächtnis",
                  "is often elsewhere (only " + share + " % in slot " + (slotOf[c] + 1)
                      + ") – a fixed position builds muscle memory"));
        }
      }
    }
    // 2) weapon and blocks far apart
    if (slotOf[0] >= 0 && slotOf[1] >= 0 && Math.abs(slotOf[0] - slotOf[1]) > 2) {
      out.add("§e" + tr("Schwert (Slot " + (slotOf[0] + 1) + ") und Blöcke (Slot "
          + (slotOf[1] + 1) + ") liegen weit auseinander – nebeneinander wechselst du schneller"
          + " zwischen Kampf und Bridgen",
          "Sword (slot " + (slotOf[0] + 1) + ") and blocks (slot " + (slotOf[1] + 1)
              + ") are far apart – side by side you switch faster between fighting and bridging"));
    }
    // 3) too many slot switches per minute
    double perMin = total < 20 * 60 ? 0 : switches * 60.0 * 20 / total;
    // The switch rate needs at least a minute of ticks; debugFill's 11000 switches over 12000
    // ticks give 11000 × 1200 / 12000 = 1100 per minute, above 45.
    if (perMin > 45) {
      out.add("§e" + tr("Viele Slot-Wechsel: " + Math.round(perMin)
          + " pro Minute – feste Plätze und Tasten 1–9 statt Scrollen sparen Zeit",
          "Many slot switches: " + Math.round(perMin) + " per minute – fixed places"
              + " and keys 1–9 instead of scrolling save time"));
    }
    return out;
  }

  /** {@code /client hotbar} — the chat entry point. */
  public static void show() {
    load();
    // Integer division of ticks by 1200 rounds the minutes down.
    chat("§8» §d" + tr("Hotbar-Auswertung", "Hotbar analysis") + " §7"
        + tr("(" + total / (20 * 60) + " Minuten in echten Runden)",
            "(" + total / (20 * 60) + " minutes in real games)"));
    boolean any = false;
    for (int c = 0; c < CATS.length; c++) {
      int n = sum(c);
      // Listing needs only MIN_TICKS / 6 = 100 ticks, far less than the 600 that tips() and
      // apply() demand, so a category can be shown without feeding any tip.
      if (n >= MIN_TICKS / 6) {
        any = true;
        int t = top(c);
        chat(" §f" + tr(NAMES_DE[c], NAMES_EN[c]) + " §8» §7"
            + tr("meist Slot ", "mostly slot ") + "§f" + (t + 1) + " §8("
            + Math.round(100f * TICKS[c][t] / n) + " %)");
      }
    }
    if (!any) {
      chat("§7" + tr("Noch keine Daten – spiel ein paar echte Runden, der Coach zählt mit.",
          "No data yet – play a few real games, the coach is counting."));
      return;
    }
    List<String> tips = tips();
    if (tips.isEmpty()) {
      chat("§g" + tr("Deine Hotbar sieht konsequent aus.", "Your hotbar looks consistent."));
    }
    for (String t : tips) {
      chat(" " + t);
    }
    chat("§8" + tr("Meistgenutzte Plätze in den Hotbar-Check eintragen: /client hotbar uebernehmen",
        "Copy your most used slots into the hotbar check: /client hotbar apply"));
  }

  /** {@code /client hotbar uebernehmen} — most used slots become the hotbar-check targets. */
  public static void apply() {
    // Only categories with MIN_TICKS or more are changed; top(c) + 1 turns the 0-based index into
    // the 1–9 slider value. If none qualify, nothing is enabled or saved.
    load();
    SliderSetting[] sl = {HotbarCheck.SWORD, HotbarCheck.BLOCKS, HotbarCheck.PICK,
        HotbarCheck.AXE, HotbarCheck.BOW};
    StringBuilder b = new StringBuilder();
    for (int c = 0; c < CATS.length; c++) {
      if (sum(c) >= MIN_TICKS) {
        sl[c].setClamped(top(c) + 1);
        b.append(b.length() > 0 ? ", " : "").append(tr(NAMES_DE[c], NAMES_EN[c]))
            .append(" → ").append(top(c) + 1);
      }
    }
    if (b.length() == 0) {
      chat("§h[Ascend] "
          + tr("Noch zu wenig Daten (mindestens 30 Sekunden je Gegenstand).",
              "Not enough data yet (at least 30 seconds per item)."));
      return;
    }
    HotbarCheck.ON.set(true);
    ClientConfig.save();
    chat("§g[Ascend] "
        + tr("Hotbar-Check eingeschaltet: ", "Hotbar check enabled: ") + b);
  }

  // --- debug -----------------------

  /** Synthetic counts for testing the tips. */
  public static void debugFill() {
    // Loads first so a later lazy load() does not overwrite the synthetic counts.
    load();
    for (int s = 0; s < 9; s++) {
      for (int c = 0; c < CATS.length; c++) {
        TICKS[c][s] = 0;
      }
    }
    TICKS[0][0] = 900; TICKS[0][4] = 500;   // sword scattered: 64 % in slot 1
    TICKS[1][7] = 1500; TICKS[1][1] = 200;  // blocks far from the sword
    TICKS[2][2] = 700;                      // tidy pickaxe (no tip)
    total = 20 * 600;
    switches = 11000;
  }

  public static String debugString() {
    return String.format(Locale.ROOT, "total=%d switches=%d tips=%s", total, switches, tips());
  }
}
