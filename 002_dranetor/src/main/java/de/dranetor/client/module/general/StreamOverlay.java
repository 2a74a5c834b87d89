/*
 * Keeps a JSON snapshot of the player's Bedwars state and hands it to a loopback HTTP server that
 * an OBS browser source polls. On the END phase of each client tick, the tick handler commits any
 * pending round, rebuilds the snapshot at most every 750 ms, and asks changePort for the
 * configured port. changePort records the wanted port on the client thread. A single daemon worker
 * then closes the old server and opens the new one, and every step is rechecked against
 * requestedPort so that superseded requests are dropped. Finished rounds reach the session through
 * the static roundFinished, which uses the most recently constructed instance.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.ServerGuard;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.ChatComponentText;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Generates a local HTML5 overlay from the client’s own Bedwars data, served only on the loopback address.
 */
public final class StreamOverlay extends Module {

  private static final int DEFAULT_PORT = 7777;
  /**
   * Sent before the first rebuild, and by a server's supplier once its port is no longer the
   * requested one.
   */
  private static final byte[] EMPTY = "{}".getBytes(StandardCharsets.UTF_8);
  private static final String THEME = "Theme-Farben";
  /**
   * Assigned in the constructor so the static roundFinished can find the module.
   */
  private static StreamOverlay instance;
  private final BoolSetting enabled = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
  private final TextSetting port = new TextSetting("port", "Overlay-Port", String.valueOf(DEFAULT_PORT)).maxLength(5)
      .validator(StreamOverlay::validPort).commitOnEnter();
  private final ModeSetting style =
      new ModeSetting("style", "Stil", new String[] {THEME, "Neutral"}, THEME);
  private final SliderSetting scale =
      new SliderSetting("scale", "Overlay-Größe (%)", 60, 150, 5, 100);
  private final BoolSetting rank = new BoolSetting("rank", "Rang und RP", true);
  private final BoolSetting stats = new BoolSetting("session", "Session-Zähler", true);
  private final BoolSetting ascy = new BoolSetting("ascy", "Ascy im Overlay", true);
  private final BoolSetting lastRound = new BoolSetting("lastRound", "Letzte Runde", false);
  private final BoolSetting bingo = new BoolSetting("bingo", "Bingo-Fortschritt", false);
  private final StreamOverlaySession session = new StreamOverlaySession();
  /**
   * One thread runs port changes in submission order, away from the tick thread. It is a daemon so
   * it does not keep the JVM alive.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "Ascend-Stream-Overlay");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * These four fields are volatile because the worker writes them while the client thread and HTTP
   * threads read them.
   */
  private volatile StreamOverlayServer server;
  /**
   * A value of 0 means no server is wanted; any other value is the port the worker should serve
   * on.
   */
  private volatile int requestedPort;
  private volatile boolean failed;
  private volatile byte[] snapshot = EMPTY;
  /**
   * Holds the wall-clock time of the next snapshot rebuild; setting it to 0 forces a rebuild on
   * the next tick.
   */
  private long nextUpdate;
  /**
   * Set to -1 when no bingo card exists.
   */
  private int bingoCount = -1;

  public StreamOverlay() {
    super("streamoverlay", "Stream-Overlay",
        "Eigene Bedwars-Statistiken und Ascy als lokale OBS-Browserquelle.", Category.STREAMER);
    instance = this;
  }

  @Override
  public String icon() {
    return "film";
  }

  @Override
  public void init() {
    bindEnabled(enabled::get, enabled::set);
    add(new InfoSetting("obs", "OBS-Browserquelle", () -> Arrays.asList(status(),
        Lang.tr("In OBS als Browserquelle einfügen", "Add as a browser source in OBS"),
        "1920 × 1080 · 60 FPS")).boxed().tab("Allgemein"));
    add(new ButtonSetting("copy", "Overlay-Link kopieren", () -> open(false)).tab("Allgemein"));
    add(new ButtonSetting("preview", "Overlay-Vorschau", () -> open(true)).tab("Allgemein"));
    // setEnabled may be refused, so isEnabled is checked again before the session is reset. Bingo
    // is refreshed only outside a running round. The snapshot is rebuilt before changePort, so a
    // newly bound server never serves stale data.
    add(new ButtonSetting("start", "Stream starten", () -> {
      if (!isEnabled())
        setEnabled(true);
      if (isEnabled()) {
        session.reset(System.currentTimeMillis());
        if (bingo.on() && !Ranked.roundRunning())
          updateBingo();
        updateSnapshot();
        changePort(Integer.parseInt(port.get()));
        feedback(Lang.tr("Stream-Session gestartet.", "Stream session started."));
      }
    }).desc("Setzt die Session-Zähler und die letzte Runde im Overlay zurück.").tab("Allgemein"));
    add(port.desc("Neuen Port mit Enter übernehmen und den Link erneut kopieren.").tab("Erweitert"));
    add(style.tab("Aussehen"));
    add(scale.tab("Aussehen"));
    add(rank.tab("Verhalten"));
    add(stats.tab("Verhalten"));
    add(ascy.tab("Verhalten"));
    add(lastRound.tab("Verhalten"));
    add(bingo.tab("Verhalten"));
    SafeEvents.register(this);
  }

  @Override
  protected void onDisable() {
    // Port 0 makes the worker close the current server without opening another.
    changePort(0);
  }

  /**
   * Checks are ordered: off, serving, failed, and otherwise still starting.
   */
  private String status() {
    if (!isEnabled())
      return Lang.tr("Overlay ausgeschaltet", "Overlay off");
    if (activeServer() != null)
      return Lang.tr("Nur auf diesem Gerät erreichbar", "Available on this device only");
    if (failed)
      return Lang.tr("Port nicht verfügbar. Wähle einen anderen Port.",
          "Port unavailable. Choose a different port.");
    return Lang.tr("Overlay startet …", "Starting overlay …");
  }

  /**
   * If the system browser cannot be used, the preview path falls through to the same link handling
   * as the copy button.
   */
  private void open(boolean preview) {
    StreamOverlayServer current = activeServer();
    if (current == null) {
      feedback(status());
      return;
    }
    if (preview) {
      try {
        Desktop.getDesktop().browse(URI.create(current.url()));
        return;
      } catch (Exception ignored) {
        // Without a usable browser, fall back to copying the link.
        feedback(Lang.tr("Browser nicht verfügbar. Der Link wurde kopiert.",
            "Browser unavailable. Link copied."));
      }
    } else {
      feedback(Lang.tr("OBS-Link kopiert.", "OBS link copied."));
    }
    GuiScreen.func_146275_d(current.url());
  }

  /**
   * Wraps the text in a chat component with a colored prefix.
   */
  private static void feedback(String text) {
    Minecraft mc = Minecraft.func_71410_x();
    mc.field_71456_v.func_146158_b()
        .func_146227_a(new ChatComponentText("§bAscend §7» §f" + text));
  }

  /**
   * Returns a server only if it is bound to the requested port and that port still equals the
   * setting. For example, when the setting was just changed from 7777 to 8000, this returns null
   * until the worker has rebound.
   */
  private StreamOverlayServer activeServer() {
    StreamOverlayServer current = server;
    return isEnabled() && current != null && requestedPort == current.port()
        && requestedPort == Integer.parseInt(port.get()) ? current : null;
  }

  /**
   * The five-digit limit keeps parseInt within int range. "80" fails the range check; "99999"
   * matches the pattern but exceeds 65535.
   */
  static boolean validPort(String value) {
    if (!value.matches("[0-9]{1,5}"))
      return false;
    int number = Integer.parseInt(value);
    return number >= 1024 && number <= 65535;
  }

  /**
   * Returning early lets the tick call this every frame cheaply. It also means a port that failed
   * is not retried until a different port is requested.
   */
  private void changePort(int next) {
    if (requestedPort == next)
      return;
    requestedPort = next;
    failed = false;
    // If 7777 and then 8000 are requested quickly, the first task sees 8000 and returns, so only
    // the last request binds.
    worker.execute(() -> {
      if (requestedPort != next)
        return;
      StreamOverlayServer old = server;
      server = null;
      if (old != null)
        old.close();
      if (next == 0)
        return;
      try {
        String key = StreamOverlayServer
            .localKey(ClientConfig.dataFile("stream-overlay-key.txt").toPath());
        StreamOverlayServer opened =
            new StreamOverlayServer(next, key, () -> requestedPort == next ? snapshot : EMPTY);
        // A server opened after the request moved on is closed immediately instead of being
        // published.
        if (requestedPort == next)
          server = opened;
        else
          opened.close();
      } catch (IOException | SecurityException e) {
        // failed is only set while this port is still wanted, so an old failure cannot mark a
        // newer request.
        if (requestedPort == next)
          failed = true;
        BwLog.LOG.warn("Stream overlay could not start on port " + next, e);
      }
    });
  }

  @SubscribeEvent
  public void onTick(TickEvent.ClientTickEvent e) {
    if (e.phase != TickEvent.Phase.END)
      return;
    if (!isEnabled()) {
      changePort(0);
      return;
    }
    long now = System.currentTimeMillis();
    // No port requested while enabled means the overlay is just starting, so session, bingo and
    // timer begin fresh.
    if (requestedPort == 0) {
      session.reset(now);
      bingoCount = -1;
      nextUpdate = 0;
    }
    // A committed round forces an immediate rebuild so the overlay shows it without the 750 ms
    // wait.
    if (session.publish(now)) {
      if (bingo.on())
        updateBingo();
      nextUpdate = 0;
    }
    if (now >= nextUpdate) {
      nextUpdate = now + 750;
      if (bingo.on() && !Ranked.roundRunning())
        updateBingo();
      updateSnapshot();
    }
    // This is a no-op unless the port setting changed or the server was stopped.
    changePort(Integer.parseInt(port.get()));
  }

  /**
   * Results count as actual only when func_71356_B is false, BedwarsSim is not running and
   * ServerGuard reports Hypixel. The duration is clamped at 0 if start lies in the future.
   */
  static void roundFinished(long start, boolean won, int beds, int finals) {
    StreamOverlay overlay = instance;
    if (overlay == null || !overlay.isEnabled() || overlay.requestedPort == 0)
      return;
    boolean actual = !Minecraft.func_71410_x().func_71356_B() && !BedwarsSim.running()
        && ServerGuard.isHypixel();
    overlay.recordResult(start, actual, won, beds, finals,
        (int) Math.max(0, (System.currentTimeMillis() - start) / 1000));
  }

  void recordResult(long start, boolean actual, boolean won, int beds, int finals, int seconds) {
    session.queue(start, actual, won, beds, finals, seconds, System.currentTimeMillis());
  }

  private void updateBingo() {
    BingoLedger.Card card = BingoProgress.card();
    bingoCount = card == null ? -1 : card.completed();
  }

  private void updateSnapshot() {
    JsonObject data = new JsonObject();
    data.addProperty("lang", Lang.english() ? "en" : "de");
    data.addProperty("scale", (int) scale.value());
    boolean themed = style.index() == 0;
    // Colors are masked to 24-bit RGB, dropping alpha. The neutral style uses fixed colors.
    data.addProperty("accent", themed ? Theme.accent() & 0xFFFFFF : 0xE2E8F0);
    data.addProperty("surface", themed ? Theme.card() & 0xFFFFFF : 0x171923);
    data.addProperty("motion",
        ClientModule.ANIMATIONS.on() && !Accessibility.REDUCE_MOTION.on());
    if (rank.on()) {
      Ranked.State current = Ranked.get();
      JsonObject rankData = new JsonObject();
      // An unplaced or unknown rank still sends an empty object, so the section remains present.
      if (current != null && current.placed()) {
        rankData.addProperty("name", Ranked.rankName(current.rating));
        rankData.addProperty("rp", current.rating);
        rankData.addProperty("estimate", Ranked.winsToTierLine(current));
      }
      data.add("rank", rankData);
    }
    if (stats.on()) {
      JsonObject numbers = new JsonObject();
      numbers.addProperty("wins", session.wins);
      numbers.addProperty("losses", session.losses);
      numbers.addProperty("beds", session.beds);
      numbers.addProperty("finals", session.finals);
      data.add("session", numbers);
    }
    StreamOverlaySession.Round latest = session.last;
    if (lastRound.on()) {
      JsonObject last = new JsonObject();
      if (latest != null) {
        last.addProperty("won", latest.won);
        last.addProperty("beds", latest.beds);
        last.addProperty("finals", latest.finals);
        last.addProperty("seconds", latest.seconds);
      }
      data.add("lastRound", last);
    }
    if (bingo.on())
      data.addProperty("bingo", bingoCount);
    if (ascy.on()) {
      String reaction = "";
      // The reaction lasts 6.5 s after the last round was committed. A win shows "win", a loss
      // with beds shows "bed", and a loss without beds shows nothing.
      if (latest != null && System.currentTimeMillis() - latest.finished < 6500)
        reaction = latest.won ? "win" : latest.beds > 0 ? "bed" : "";
      data.addProperty("ascy", reaction);
    }
    // Replacing the whole array through the volatile field lets HTTP threads always read one
    // complete snapshot.
    snapshot = data.toString().getBytes(StandardCharsets.UTF_8);
  }
}
