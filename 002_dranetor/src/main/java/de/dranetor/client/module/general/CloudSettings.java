/*
 * Keeps a per-account backup of the client's settings snapshot in step with a remote version
 * history, using one shared instance that follows the active session. Client ticks drive it: on
 * the main menu it asks for consent once, then every ten minutes it either refreshes from the
 * server or uploads the snapshot when its digest differs from the stored baseline. Network calls
 * go through request, which runs them on one daemon thread, sets busy and drops replies that
 * arrive after the session changed. A conflict stops automatic saves until restore, keepLocal or
 * delete settles it.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.CloudSettingsScreen;
import de.dranetor.client.gui.CustomMenus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.Session;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class CloudSettings {
  private static final long INTERVAL = 10L * 60L * 1000L;
  private static final CloudSettings INSTANCE = new CloudSettings();
  /**
   * One worker thread keeps requests in submission order; as a daemon it does not keep the process
   * alive at exit.
   */
  private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor(task -> {
    final Thread thread = new Thread(task, "Ascend-CloudSettings");
    thread.setDaemon(true);
    return thread;
  });

  /**
   * The volatile fields are also read by onQuit on the shutdown-hook thread.
   */
  private volatile Session player;
  private volatile CloudSettingsTransport transport;
  private volatile Baseline baseline;
  private volatile boolean enabled;
  private volatile boolean conflict;
  private volatile boolean busy;
  private File preferences;
  private boolean asked;
  private boolean offered;
  /**
   * Zero means no check has run for this session yet, so tick waits for the main menu before the
   * first one.
   */
  private long nextCheck;
  private String status = "";
  private String remoteRevision = "";
  private JsonArray history = new JsonArray();

  private CloudSettings() {
  }

  static void register() {
    SafeEvents.register(INSTANCE);
    Runtime.getRuntime().addShutdownHook(new Thread(INSTANCE::onQuit, "Ascend-CloudSettings-Quit"));
  }

  public static CloudSettings current() {
    INSTANCE.useSession(Minecraft.func_71410_x().func_110432_I());
    return INSTANCE;
  }

  /**
   * Revision is the remote head the local settings are known to match; digest is the 44-character
   * Base64 SHA-256 of the snapshot at that point, or empty after finding the remote history empty,
   * which no real digest equals, so the next save uploads.
   */
  private static final class Baseline {
    final String revision;
    final String digest;

    Baseline(String revision, String digest) {
      this.revision = revision;
      this.digest = digest;
    }
  }

  private static String tr(String de, String en) {
    return Lang.english() ? en : de;
  }

  /**
   * Compares by reference, so only a different Session object resets the per-account state; a
   * session without an id or with a token shorter than 20 characters leaves transport null, which
   * makes available() false.
   */
  private void useSession(Session session) {
    if (session == player) return;
    player = session;
    transport = null;
    baseline = null;
    preferences = null;
    asked = offered = busy = conflict = enabled = false;
    nextCheck = 0;
    status = "";
    remoteRevision = "";
    history = new JsonArray();
    if (session == null || session.func_148254_d() == null || session.func_148254_d().length() < 20 || session.func_148256_e().getId() == null) return;
    final String uuid = session.func_148256_e().getId().toString().replace("-", "");
    preferences = ClientConfig.dataFile("cloud-settings-" + uuid + ".json");
    // The proof callback calls joinServer with the server id from the challenge and returns the
    // session's func_111285_a value, which signIn sends as the name.
    transport = new CloudSettingsTransport(CloudSettingsTransport.ORIGIN, uuid, sid -> {
      Minecraft.func_71410_x().func_152347_ac().joinServer(session.func_148256_e(), session.func_148254_d(), sid);
      return session.func_111285_a();
    });
    if (!preferences.isFile()) return;
    try {
      JsonObject json = new JsonParser().parse(JsonFiles.read(preferences)).getAsJsonObject();
      asked = json.get("asked").getAsBoolean();
      enabled = asked && json.get("enabled").getAsBoolean();
      if (enabled && json.has("revision")) baseline = new Baseline(json.get("revision").getAsString(), json.get("digest").getAsString());
    } catch (Exception invalid) {
      enabled = asked = false;
      baseline = null;
    }
  }

  @SubscribeEvent
  public void tick(TickEvent.ClientTickEvent event) {
    if (event.phase != TickEvent.Phase.END) return;
    Minecraft mc = Minecraft.func_71410_x();
    useSession(mc.func_110432_I());
    if (!available()) return;
    GuiScreen screen = mc.field_71462_r;
    boolean menu = screen instanceof GuiMainMenu || screen instanceof CustomMenus.MainMenu;
    // offered limits the prompt to one showing; once persist has set asked it does not appear
    // again for this account.
    if (menu && !asked && !offered) {
      offered = true;
      mc.func_147108_a(CloudSettingsScreen.consent(screen, this));
      return;
    }
    if (enabled && !busy && !conflict && (nextCheck != 0 || menu) && System.currentTimeMillis() >= nextCheck) {
      boolean starting = nextCheck == 0;
      nextCheck = System.currentTimeMillis() + INTERVAL;
      // The first check of a session always refreshes; later ones upload changes when a baseline
      // exists.
      if (baseline != null && !starting) save(false);
      else refresh();
    }
    if (menu && conflict && !offered && history.size() > 0) {
      offered = true;
      mc.func_147108_a(CloudSettingsScreen.compare(screen, this, history.get(0).getAsJsonObject()));
    }
  }

  public boolean available() { return transport != null; }
  public boolean enabled() { return enabled; }
  public boolean busy() { return busy; }
  public boolean conflict() { return conflict; }
  public String status() { return status; }
  public JsonArray history() { return history; }

  /**
   * Accepting keeps the current baseline and runs a refresh that also uploads when the remote side
   * is empty; refusing stores a disabled preference without a baseline.
   */
  public void consent(boolean yes) {
    if (!available() || busy) return;
    if (persist(yes, yes ? baseline : null)) {
      if (yes) {
        offered = false;
        refresh(true);
      } else {
        conflict = false;
        status = tr("Automatische Sicherung aus.", "Automatic backup off.");
      }
    }
  }

  public void refresh() { refresh(false); }

  /**
   * After remember stores the reply: empty remote with a baseline on another revision means the
   * data was deleted, so backup turns off; empty remote otherwise starts a baseline; a head equal
   * to the baseline revision is in sync; any other head is adopted if its data equals the local
   * snapshot, else marked as a conflict.
   */
  private void refresh(boolean initialBackup) {
    if (!available() || busy) return;
    request("GET", null, null, reply -> {
      remember(reply);
      if (!enabled) {
        status = "";
        return;
      }
      final Baseline previous = baseline;
      if (reply.empty() && previous != null && !reply.head().equals(previous.revision)) {
        deletedRemotely();
        return;
      }
      if (reply.empty()) {
        conflict = false;
        if (persist(true, new Baseline(reply.head(), ""))) {
          status = "";
          if (initialBackup) save(false);
        }
        return;
      }
      if (previous != null && reply.head().equals(previous.revision)) {
        conflict = false;
        status = "";
        return;
      }
      final JsonObject local = SetupShare.cloudSnapshot();
      final JsonObject latest = reply.history.get(0).getAsJsonObject().getAsJsonObject("data");
      if (latest.equals(local)) {
        conflict = false;
        if (persist(true, new Baseline(reply.head(), digest(local)))) status = "";
      } else markConflict();
    });
  }

  /**
   * An unchanged digest skips the call, with feedback only for a manual save; otherwise it uploads
   * against the baseline revision and upload handles a 409 reply.
   */
  public void save(boolean manual) {
    if (!enabled || busy || conflict) return;
    if (baseline == null) {
      refresh();
      return;
    }
    final JsonObject local = SetupShare.cloudSnapshot();
    final String fingerprint = digest(local);
    if (fingerprint.equals(baseline.digest)) {
      if (manual) status = tr("Dieser Stand ist bereits gesichert.", "This version is already backed up.");
      return;
    }
    upload(baseline.revision, local, fingerprint);
  }

  /**
   * Does not check conflict, so it can resolve one: the upload names the head the user was shown,
   * and a 409 reply marks the conflict again.
   */
  public void keepLocal(String displayedHead) {
    if (!enabled || busy) return;
    final JsonObject local = SetupShare.cloudSnapshot();
    upload(displayedHead, local, digest(local));
  }

  private void upload(String revision, JsonObject local, String fingerprint) {
    request("POST", revision, local, reply -> {
      remember(reply);
      if (reply.conflict) {
        if (reply.empty()) deletedRemotely();
        else markConflict();
        return;
      }
      conflict = false;
      if (persist(true, new Baseline(reply.head(), fingerprint))) status = tr("Einstellungen gesichert.", "Settings backed up.");
    });
  }

  public void restore(JsonObject version) {
    if (!available() || busy) return;
    try {
      SetupShare.applyCloud(version.getAsJsonObject("data"));
      conflict = false;
      // The digest comes from a fresh snapshot after applying and the revision is the last reply's
      // head, so the restored settings count as matching that head and are not uploaded until they
      // change; with backup off nothing is persisted.
      if (!enabled || persist(true, new Baseline(head(), digest(SetupShare.cloudSnapshot())))) {
        status = tr("Cloud-Stand geladen. Lokale Sicherung erstellt.", "Cloud version loaded. Local backup created.");
      }
    } catch (Exception invalid) {
      BwLog.LOG.warn("Cloud settings restore failed", invalid);
      status = tr("Wiederherstellen fehlgeschlagen.", "Could not restore settings.");
    }
  }

  public void delete(String displayedHead) {
    if (!available() || busy) return;
    // Any reply other than 409 is taken as a completed delete and turns backup off.
    request("DELETE", displayedHead, null, reply -> {
      remember(reply);
      if (reply.conflict) markConflict();
      else deletedRemotely();
    });
  }

  private void deletedRemotely() {
    enabled = false;
    baseline = null;
    conflict = false;
    if (persist(false, null)) status = tr("Cloud-Daten gelöscht. Sicherung aus.", "Cloud data deleted. Backup off.");
  }

  private void remember(CloudSettingsTransport.Reply reply) {
    history = reply.history;
    remoteRevision = reply.head();
  }

  public String head() { return remoteRevision; }
  public JsonObject localSnapshot() { return SetupShare.cloudSnapshot(); }

  /**
   * Resetting offered lets tick show the compare screen on the next main menu.
   */
  private void markConflict() {
    conflict = true;
    offered = false;
    status = tr("Cloud-Stand und lokale Einstellungen unterscheiden sich.", "Cloud and local settings differ.");
  }

  /**
   * The file is written first and the fields change only after it succeeds, so on failure the
   * previous state stays and callers skip their status text.
   */
  private boolean persist(boolean on, Baseline value) {
    JsonObject json = new JsonObject();
    json.addProperty("asked", true);
    json.addProperty("enabled", on);
    if (value != null) {
      json.addProperty("revision", value.revision);
      json.addProperty("digest", value.digest);
    }
    try {
      JsonFiles.writeAtomic(preferences, json.toString());
      asked = true;
      baseline = value;
      enabled = on;
      return true;
    } catch (Exception io) {
      status = tr("Lokale Cloud-Einstellung konnte nicht gespeichert werden.", "Could not save the local cloud preference.");
      return false;
    }
  }

  /**
   * Session and transport are captured at call time; a reply is applied only if both the tracked
   * and the client's current session are still that one, and otherwise useSession has already
   * cleared busy.
   */
  private void request(String method, String revision, JsonObject payload, Consumer<CloudSettingsTransport.Reply> done) {
    Minecraft mc = Minecraft.func_71410_x();
    Session expected = player;
    CloudSettingsTransport connection = transport;
    busy = true;
    nextCheck = System.currentTimeMillis() + INTERVAL;
    status = tr("Cloud wird abgefragt …", "Contacting the cloud…");
    NETWORK.execute(() -> {
      try {
        CloudSettingsTransport.Reply reply = connection.exchange(method, revision, payload, true);
        mc.func_152344_a(() -> { if (player == expected && mc.func_110432_I() == expected) { busy = false; done.accept(reply); } });
      } catch (Exception failure) {
        mc.func_152344_a(() -> {
          if (player != expected || mc.func_110432_I() != expected) return;
          busy = false;
          if (failure instanceof CloudSettingsTransport.Unsupported) status = tr("Cloud-Sicherung auf dem Server noch nicht verfügbar.", "Cloud backup is not yet available on the server.");
          else if (failure instanceof CloudSettingsTransport.NotLinked) status = tr("Verknüpfe dein Minecraft-Konto auf der Ascend-Website.", "Link your Minecraft account on the Ascend website.");
          else status = tr("Cloud nicht erreichbar oder Stand zu groß. Einstellungen bleiben lokal.", "Cloud unavailable or backup too large. Settings stay local.");
        });
      }
    });
  }

  /**
   * Skips when a call is pending or the session changed; authenticate is false, so it uses only an
   * existing token, never signs in and does not retry after a 401.
   */
  private void onQuit() {
    final Baseline known = baseline;
    final CloudSettingsTransport connection = transport;
    if (!enabled || conflict || busy || known == null || connection == null || player != Minecraft.func_71410_x().func_110432_I()) return;
    try {
      JsonObject local = SetupShare.cloudSnapshot();
      if (!digest(local).equals(known.digest)) connection.exchange("POST", known.revision, local, false);
    } catch (Exception ignored) {
      // Failures during shutdown are ignored.
    }
  }

  /**
   * Hashes the compact JSON string, so the same content serialised in another member order gives a
   * different digest.
   */
  private static String digest(JsonObject json) {
    try {
      return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(json.toString().getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }
}
