package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.RoundReport;
import de.dranetor.client.core.SafeEvents;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Die Trainingsverbindung zwischen Stats und Simulator: nach einer verlorenen Runde auf einer
 * Map, die der Simulator kennt, lässt sich dieselbe Map gegen den stärksten Gegner der Runde üben.
 */
public final class SimPractice {

  private SimPractice() {}

  private static String tr(String de, String en) { return Lang.english() ? en : de; }

  /** Gibt's zur Map etwas zu üben? */
  public static boolean available(String map) {
    return SimRealMaps.keyFor(map) != null;
  }

  /** Der stärkste Gegner einer Runde: wer uns am häufigsten tötete und ein Rivalenprofil hat.
   * {@code null} = keiner. */
  static String toughest(AiCoach.RoundLog r) {
    Map<String, Integer> n = new HashMap<>();
    for (AiCoach.Death d : r.deaths)
      if (d.killer != null && RivalPatterns.profile(d.killer) != null) n.merge(d.killer, 1, Integer::sum);
    String best = null;
    for (Map.Entry<String, Integer> e : n.entrySet())
      if (best == null || e.getValue() > n.get(best)) best = e.getKey();
    return best;
  }

  /** Startet den Simulator auf der Map; legt dafür nötigenfalls eine neue Einzelspielerwelt an. */
  public static void start(String map, String imitate) {
    String key = SimRealMaps.keyFor(map);
    if (key == null) return;
    // The settings are stored before any world change, so the later BedwarsSim.start, here or in
    // Waiter, uses them.
    BedwarsSim.MAPK.set("Hypixel (echt)");
    BedwarsSim.REAL_MAP.set(key);
    BedwarsSim.IMITATE.set(imitate == null ? "" : imitate);
    Minecraft mc = Minecraft.func_71410_x();
    registerOnce();
    if (mc.func_71387_A() && mc.field_71439_g != null && !viaNewWorld) {
      BedwarsSim.start();                   // schon drin → gleich üben
    } else {
      pending = true;                       // Start folgt im Waiter, sobald die neue Welt läuft
      if (mc.field_71441_e != null) { mc.field_71441_e.func_72882_A(); mc.func_71403_a(null); }
      mc.func_71371_a("ascend-uebung", "Ascend-Übung", new WorldSettings(
          System.currentTimeMillis(), WorldSettings.GameType.SURVIVAL,
          false, false, WorldType.field_77138_c));
    }
  }

  /**
   * pending is set by start and consumed once by Waiter. registered keeps Waiter from being
   * registered twice.
   */
  private static boolean pending, registered;
  /** Erzwingt eine neue Welt, auch wenn schon eine Einzelspielerwelt läuft. */
  public static boolean viaNewWorld;

  /** Übt auf der Map einer gespeicherten Runde, gegen ihren stärksten Gegner. */
  public static void start(long roundId) {
    RoundArchive.Loaded L = RoundArchive.load(roundId);
    if (L == null || L.round == null || L.round.map == null) return;
    // The map name is cleaned the same way as in afterRound before the lookup.
    start(Bedwars.cleanMapName(L.round.map), toughest(L.round));
  }

  private static void registerOnce() {
    if (registered) return;
    registered = true;
    SafeEvents.register(new Waiter());
  }

  public static final class Waiter {
    @SubscribeEvent public void onTick(TickEvent.ClientTickEvent e) {
      Minecraft mc = Minecraft.func_71410_x();
      if (e.phase != TickEvent.Phase.END || !pending || mc.field_71439_g == null || !mc.func_71387_A()) return;
      if (mc.field_71439_g.field_70173_aa <= 40) return;   // erst rund 2 s in der Welt sein
      // pending is cleared before starting, so one request starts the simulator only once.
      pending = false;
      BedwarsSim.start();
    }
  }

  /** Hook von AiCoach: eine verlorene, nicht simulierte Runde auf bekannter Map → Übung anbieten. */
  static void afterRound(AiCoach.RoundLog r) {
    Minecraft mc = Minecraft.func_71410_x();
    // The offer appears only for a lost round that was not simulated and has a map.
    if (r.won || r.sim || r.map == null || mc.field_71439_g == null) return;
    String map = Bedwars.cleanMapName(r.map);
    if (!available(map)) return;
    String foe = toughest(r);
    ChatComponentText c = new ChatComponentText(
        "§b[" + tr("Üben", "Practice") + "] §7"
        + tr("Diese Map im Simulator üben", "Practice this map in the simulator")
        + (foe != null ? tr(" – ein Gegner spielt wie §f" + foe, " – one opponent plays like §f" + foe) : "")
        + " §e§n" + tr("[Klick]", "[click]"));
    c.func_150255_a(new ChatStyle()
        .func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/ueben " + r.startMillis()))
        .func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ChatComponentText(
                tr("Verlässt den Server und startet den Simulator auf ", "Leaves the server and starts the simulator on ") + map))));
    RoundReport.send("ueben", "", c);
  }

  public static final class Command extends CommandBase {
    @Override public String func_71517_b() { return "ueben"; }
    @Override public String func_71518_a(ICommandSender sender) { return "/ueben"; }
    @Override public boolean func_71519_b(ICommandSender sender) { return true; }
    @Override public void func_71515_b(ICommandSender sender, String[] args) {
      long id = -1;
      // A missing, unparsable or negative argument leaves id below zero, which falls back to the
      // archive scan.
      try { id = args.length > 0 ? Long.parseLong(args[0]) : -1; } catch (NumberFormatException ignored) {}
      if (id < 0) { // ohne Nummer: die erste passende Runde des Archivs auf einer bekannten Map
        for (RoundArchive.Entry e : RoundArchive.list())
          if (id < 0 && !e.sim && available(e.map)) id = e.id;
      }
      if (id < 0) { sender.func_145747_a(new ChatComponentText("§7"
          + tr("Keine Runde auf einer Map, die der Simulator kennt.",
               "No round on a map the simulator knows."))); return; }
      final long rid = id;
      Minecraft.func_71410_x().func_152344_a(() -> start(rid));   // auf dem Client-Thread starten
    }
  }
}
