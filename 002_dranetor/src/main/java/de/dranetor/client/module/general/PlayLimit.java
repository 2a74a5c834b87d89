/*
 * Counts the seconds spent each day while a world and player exist, and persists a date-to-seconds
 * map to spielzeit.json. The tick handler adds elapsed time at most once per second and saves at
 * most once a minute. It also compares the current warning step with the last announced one and
 * posts chat, toast and sound notices. The settings list and HUD line read the same map through
 * load, which reads the file only on its first call.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SliderSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Spielzeit-Limit mit sanften Hinweisen. Erfasst die in einer Welt verbrachte Zeit je Tag und
 * warnt bei 80 %, beim Erreichen des Limits und danach alle 15 Minuten. Das Limit sperrt nichts.
 */
public final class PlayLimit extends Module {
  static final BoolSetting ON =
      (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
  static final SliderSetting LIMIT = new SliderSetting("limit", "Tageslimit (Minuten)", 15, 480, 15, 120);
  static final BoolSetting HUD = new BoolSetting("hud", "Restzeit im HUD", false);

  /** Datum → gespielte Sekunden (höchstens 60 Tage). */
  private static final Map<String, Integer> PLAYED = new LinkedHashMap<>();
  private static boolean loaded;
  /** Set when the file exists but cannot be read; save() then leaves the file as it is. */
  private static boolean unreadable;

  /**
   * Starts at construction time, so the first one-second interval is measured from then.
   */
  private long lastTick = System.currentTimeMillis();
  private long lastSave;
  private int warnedStep = -2; // -2 heute noch nicht gemessen, sonst zuletzt verkündete Stufe
  private String warnedDay = "";

  public PlayLimit() {
    super("playlimit", "Spielzeit-Limit", "Tageslimit mit Hinweisen bei 80 % und 100 % – sperrt nichts", Category.GESUNDHEIT);
  }

  @Override
  public String icon() {
    return "hourglass";
  }

  @Override
  public void init() {
    bindEnabled(ON::get, ON::set);
    add(LIMIT.suffix(" min"));
    add(HUD.desc("Zeigt \"Heute 1:05 / 2:00\""));
    add(
        new InfoSetting(
                    "week",
                    "Letzte 7 Tage",
                    () -> {
                      load();
                      List<String> out = new ArrayList<>();
                      List<String> days = new ArrayList<>(PLAYED.keySet());
                      // Reversed so the last-inserted dates come first; at most seven are shown.
                      Collections.reverse(days);
                      for (int i = 0; i < Math.min(7, days.size()); i++) {
                        out.add("§7" + days.get(i) + " §f" + hm(PLAYED.get(days.get(i))));
                      }
                      if (out.isEmpty()) {
                        out.add("§7" + OriginalExtras.tr("Noch keine Spielzeit gemessen.", "No playtime measured yet."));
                      }
                      return out;
                    })
                .boxed());
    addHud(
        new TextHud(
            "playlimit",
            "Spielzeit heute",
            0.97f,
            0.20f,
            () -> HUD.on() ? Collections.singletonList(line()) : Collections.emptyList(),
            () -> Arrays.asList("§7" + OriginalExtras.tr("Heute ", "Today ") + "§f1:05 §7/ 2:00"),
            ON::on,
            () -> -1,
            () -> true,
            () -> true));
    SafeEvents.register(this);
  }

  /**
   * Hours and minutes; seconds are dropped. Example: 3930 gives "1:05".
   */
  private static String hm(int sec) {
    return String.format(Locale.ROOT, "%d:%02d", sec / 3600, (sec / 60) % 60);
  }

  private static int todaySec() {
    load();
    Integer v = PLAYED.get(NewHelp.today());
    return v == null ? 0 : v;
  }

  private static String line() {
    int s = todaySec();
    // The slider value is taken as minutes and converted to seconds for comparison with the stored
    // totals.
    int lim = (int) LIMIT.value() * 60;
    // Red-style §h at or above the limit, §e from 80 %, §f below that.
    return "§7" + OriginalExtras.tr("Heute ", "Today ") + (s >= lim ? "§h" : s >= lim * 0.8 ? "§e" : "§f") + hm(s) + " §7/ " + hm(lim);
  }

  @SubscribeEvent
  public void onTick(TickEvent.ClientTickEvent e) {
    Minecraft mc = Minecraft.func_71410_x();
    long now = System.currentTimeMillis();
    long dt = now - lastTick;
    // Returning before lastTick is updated lets time build up until a full second has passed.
    if (e.phase != TickEvent.Phase.END || dt < 1000) {
      return;
    }
    // lastTick also moves on while the module is off or no world exists, so that time is never
    // counted later.
    lastTick = now;
    if (!ON.on() || mc.field_71441_e == null || mc.field_71439_g == null) {
      return;
    }
    load();
    String d = NewHelp.today();
    // Adds whole seconds, capped at 5 per update, so a long gap counts as 5 s. The leftover
    // milliseconds are dropped: a dt of 2300 adds 2 and loses 300 ms.
    PLAYED.put(d, todaySec() + (int) Math.min(5, dt / 1000));
    if (now - lastSave > 60_000) {
      lastSave = now;
      save();
    }
    // Stufen-Logik: < 80 % nichts · 80–99 % Vorwarnung · ≥ 100 % alle 15 Min erinnern
    int s = todaySec();
    int lim = (int) LIMIT.value() * 60;
    // With a 120-minute limit (7200 s): below 5760 s the step is -1, from 5760 it is 0, at 7200 it
    // is 1, and at 8100 (900 s later) it is 2.
    int step = s < lim * 0.8 ? -1 : s < lim ? 0 : 1 + (s - lim) / 900;
    // A new date resets the state, so the first tick of the day counts as a fresh first
    // measurement.
    if (!d.equals(warnedDay)) {
      warnedDay = d;
      warnedStep = -2;
    }
    if (warnedStep == -2) {
      warnedStep = step; // erste Messung des Tages: kein Warnschwall nach Neustart
      if (step >= 1) {
        OriginalExtras.chat("§8» §6⌛ " + OriginalExtras.tr("Du hast dein Tageslimit heute schon erreicht (", "You already reached your daily limit today (") + hm(s) + ").");
      }
      return;
    }
    // Only a rise announces anything. If the step drops, for example because the limit was raised,
    // warnedStep keeps the higher value until it is passed again.
    if (step > warnedStep) {
      warnedStep = step;
      if (step == 0) {
        // Math.max keeps the message from saying 0 minutes. Example: 5760 s against 7200 s gives
        // 24.
        OriginalExtras.chat("§8» §e⌛ " + OriginalExtras.tr("Noch etwa ", "About ") + Math.max(1, (lim - s) / 60) + OriginalExtras.tr(" Minuten bis zu deinem Tageslimit.", " minutes left until your daily limit."));
      } else {
        OriginalExtras.chat("§8» §6⌛ " + OriginalExtras.tr("Tageslimit erreicht: ", "Daily limit reached: ") + "§f" + hm(s) + " §7– " + OriginalExtras.tr("vielleicht eine gute Zeit für eine Pause?", "maybe a good time for a break?"));
        ToastHud.notice(OriginalExtras.tr("Tageslimit erreicht", "Daily limit reached"), 0xFFF59E0B);
      }
      NewHelp.sound("note.pling", 0.8f);
    }
  }

  private static File file() {
    return ClientConfig.dataFile("spielzeit.json");
  }

  private static synchronized void load() {
    if (loaded) {
      return;
    }
    // Set before reading, so a failed or partial read is not retried. Entries read before an error
    // stay in memory, but the unreadable file is never written over.
    loaded = true;
    try {
      if (file().isFile()) {
        for (Map.Entry<String, JsonElement> en :
            new JsonParser().parse(JsonFiles.read(file())).getAsJsonObject().entrySet()) {
          // A value that is not a number throws, which marks the file unreadable and keeps the
          // entries read so far.
          PLAYED.put(en.getKey(), en.getValue().getAsInt());
        }
      }
    } catch (Exception ex) {
      BwLog.LOG.warn("Spielzeit nicht lesbar: " + ex);
      unreadable = true;
    }
  }

  private static synchronized void save() {
    if (unreadable) {
      return;
    }
    // Removes the first-inserted keys until 60 remain. New dates are appended at the end, so the
    // dates dropped are those that have been in the map longest.
    while (PLAYED.size() > 60) {
      PLAYED.remove(PLAYED.keySet().iterator().next());
    }
    JsonObject o = new JsonObject();
    for (Map.Entry<String, Integer> en : PLAYED.entrySet()) {
      o.addProperty(en.getKey(), en.getValue());
    }
    try {
      // The whole map is rewritten on every save; a failed write is only logged and is retried at
      // the next save.
      JsonFiles.writeAtomic(file(), o.toString());
    } catch (Exception ex) {
      BwLog.LOG.warn("Spielzeit nicht gespeichert", ex);
    }
  }

  @Override
  public void onDisable() {
    // Saves on disable so that time counted since the last periodic save is kept.
    save();
  }
}
