/*
 * Keeps the player's public web profile on the Ascend server up to date and handles the uploads
 * around it. On each client tick, onTick may send a JSON body with profile fields, monthly
 * progress and a Discord snapshot, normally every ten minutes. The work runs on a daemon thread,
 * the busy flag keeps it to one upload at a time, and new GIF clips follow, with their names
 * remembered in a JSON data file. Other entry points post round replays, transcode videos with
 * ffmpeg, build and send redacted problem reports, delete server data, link a website account and
 * share screenshots, each on its own daemon thread, with chat output moved back onto the client
 * thread. The server address comes from FriendsOnline, base() normalises it, and most actions stop
 * when it or the token is empty.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.ascy.AscyPath;
import de.dranetor.client.ascy.AscyState;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Ascend-Web: dein öffentliches Profil auf der Ascend-Webseite – Karte, Rang, Saisons,
 * Abzeichen, Clips und 3D-Replays. Wird das Profil privat, löscht der Server es.
 */
public final class AscendWeb extends Module {

    /**
     * Hidden switch that init binds as the module's enabled state; onTick, onLiveTick, afterRound
     * and webVideoBlocked all check it before doing any network work.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    /**
     * Defaults to off, so the profile stays private until the user opts in. onTick compares it
     * with wasPublic, and switching it off sends an upload with public=false instead of just
     * stopping.
     */
    static final BoolSetting PUBLIC = new BoolSetting("public", "Profil öffentlich", false);

    /** Website-Konto-Name; "" wenn nicht verknüpft, null solange ungeprüft. */
    static volatile String webAccount;

    /**
     * Read only in the upload thread after a successful profile post, and only while the profile
     * is public.
     */
    static final BoolSetting CLIPS = new BoolSetting("clips", "Clips mit hochladen", true);
    static final BoolSetting REPLAYS = new BoolSetting("replays", "3D-Replays teilen", true);
    /**
     * Passed to LiveWeb.tick and to every replay export in this file, so live view and uploaded
     * replays hide the other players' names the same way.
     */
    static final BoolSetting ANON = new BoolSetting("anonymize", "Andere Spieler im Replay anonymisieren", true);
    static final BoolSetting LIVE = new BoolSetting("live", "Live zuschauen erlauben", true);
    /**
     * Defaults to off. Its value is sent as "cheers" in discordSnapshot, and init hooks a change
     * of it to requestUpload so the server learns the new value on the next tick.
     */
    static final BoolSetting DISCORD_CHEERS = new BoolSetting("discordCheers", "Discord-Glückwünsche", false);
    /**
     * Shown only while the profile is public; in this file it is only registered, with its
     * description.
     */
    public static final BoolSetting MONTHLY = new BoolSetting("monthly", "Monatsauszeichnung", true);

    /** Beim nächsten Tick hochladen. */
    public static void requestUpload() { nextUpload = 0; }

    /**
     * Last line of the status panel. The upload thread writes it and the UI reads it, hence
     * volatile. It stays empty until the first upload attempt in this session, and onTick relies
     * on that to skip deleting a profile that was never uploaded.
     */
    private static volatile String status = "";
    /**
     * True from the moment onTick starts an upload thread until that thread's finally block, so
     * ticks in between return early and two profile uploads never overlap.
     */
    private static volatile boolean busy;
    /**
     * Wall-clock millis before which onTick does not upload again; 0 means upload on the next
     * tick. The "now" button, requestUpload, afterRound and debugPublic all lower it.
     */
    private static long nextUpload = 0;
    /**
     * PUBLIC as seen on the previous upload check. It starts false, so a profile that is already
     * public at startup counts as a change and uploads on the first tick.
     */
    private static boolean wasPublic;

    /**
     * Byte limit per GIF in uploadClips; larger files are skipped, not trimmed, which matches the
     * 8 MB stated in the setting's description.
     */
    private static final long MAX_CLIP = 8_000_000;

    /**
     * Lazily loaded content of ascend-web.json, whose "clips" array holds the file names of
     * uploaded GIFs; it is only touched through the synchronized helpers below.
     */
    private static JsonObject data;
    /**
     * Holds "kind link" of the most recent successful web-video upload; uploadReplayVideo sets it.
     */
    public static volatile String lastWebVideo;


    /**
     * Registers the module under the id "ascendweb" in the ALLGEMEIN category.
     */
    public AscendWeb() { super("ascendweb", "Ascend-Web", "Dein öffentliches Profil mit Rang, Karte und Clips als Webseite – und eine Rangliste", Category.ALLGEMEIN); }

    @Override
    public String icon() { return "upload"; }

    @Override
    public void init() {
        // Ties the module's on/off state to the hidden ON setting, so enabling the module and
        // ON.get() always agree.
        bindEnabled(ON::get, ON::set);
        // Settings appear in the order they are added; everything below that depends on PUBLIC
        // only shows while the profile is public.
        add(PUBLIC.desc("Karte, Rang, Saisons, Abzeichen und Medaillen werden öffentlich – Ausschalten löscht alles auf dem Server"));
        // Hooked before the setting is added, so toggling cheers resets nextUpload and the server
        // receives the new flag on the next tick rather than within ten minutes.
        DISCORD_CHEERS.onChange(AscendWeb::requestUpload);
        add(DISCORD_CHEERS.desc("Ascy darf deine Aufstiege ab Gold und Diamant-Erfolge im verknüpften Discord veröffentlichen").visibleIf(PUBLIC::on));
        add(MONTHLY.desc("Fortschritt für Spieler des Monats teilen; ab 30 neu erfassten Runden. Ausschalten entfernt deine Monatsauszeichnungen.").visibleIf(PUBLIC::on));
        add(CLIPS.desc("Deine neuesten GIF-Clips (höchstens 6, je bis 8 MB) erscheinen auf deinem Profil").visibleIf(PUBLIC::on));
        add(REPLAYS.desc("Nach jeder Runde: als 3D-Replay im Browser ansehen und teilen (die letzten 10)").visibleIf(PUBLIC::on));
        add(LIVE.desc("Während einer Hypixel-Runde können Besucher deiner Profilseite live mitschauen – 60 s verzögert, damit niemand Gegner ausspioniert").visibleIf(PUBLIC::on));
        // Anonymising only matters when replays are shared, so this option needs both PUBLIC and
        // REPLAYS on to be visible.
        add(ANON.desc("Statt der Namen der anderen: \"Rot 1\", \"Blau 2\" … – du bleibst mit Namen drin").visibleIf(() -> PUBLIC.on() && REPLAYS.on()));
        // The editor is opened on the next tick rather than directly from the button callback.
        add(new ButtonSetting("profileEdit", "Profil bearbeiten", () -> de.dranetor.client.core.MenuOpener.openNextTick(new de.dranetor.client.gui.ProfileEditorScreen(null)))
                .desc("Sichtbarkeit je Baustein, drei Lieblings-Erfolge (Aufgabe 39)").visibleIf(PUBLIC::on));
        add(new ButtonSetting("open", "Mein Profil im Browser öffnen", () -> browse(profileUrl())).visibleIf(PUBLIC::on));
        add(new ButtonSetting("wiki", "Ascend-Wiki öffnen", () -> openPath("/guides/wiki")));
        add(new ButtonSetting("board", "Rangliste im Browser öffnen", () -> browse(base() + "/rangliste")));
        // Puts profileUrl() on the clipboard and confirms with a green toast; no browser is
        // needed.
        add(new ButtonSetting("copy", "Link kopieren", () -> { net.minecraft.client.gui.GuiScreen.func_146275_d(profileUrl());
            de.dranetor.client.gui.ToastHud.notice(tr("Link kopiert", "Link copied"), 0xFF22C55E); }).visibleIf(PUBLIC::on));
        // Setting nextUpload to 0 makes the next END tick upload, provided the module is on, not
        // busy and a server and token exist.
        add(new ButtonSetting("now", "Jetzt aktualisieren", () -> nextUpload = 0).visibleIf(PUBLIC::on));
        // The supplier is evaluated every time the panel reads it, so the lines follow webAccount
        // and status live. For the account line, null shows "checking", an empty string shows the
        // link hint with base() + "/konto", and any other value shows the account plus the current
        // player name.
        add(new InfoSetting("info", "Status", () -> java.util.Arrays.asList(
                "\u00a77Server: \u00a7f" + (base().isEmpty() ? tr("keiner – unter Freunde online eintragen", "none – set it in Friends online") : base()),
                "\u00a77" + tr("Website-Konto: ", "Website account: ") + (webAccount == null ? "\u00a78" + tr("wird geprüft …", "checking …")
                        : webAccount.isEmpty() ? "\u00a7e" + tr("nicht verknüpft – Code auf ", "not linked – get a code at ") + "\u00a7f" + base() + "/konto"
                        : "\u00a7g" + webAccount + " \u00a78(" + net.minecraft.client.Minecraft.func_71410_x().func_110432_I().func_111285_a() + ")"),
                "\u00a77Profil: \u00a7f" + (PUBLIC.on() ? profileUrl() : tr("privat", "private")),
                "\u00a77" + (status.isEmpty() ? "\u2013" : status))));
        // Subscribes this instance so onTick and onLiveTick receive client tick events.
        SafeEvents.register(this);
    }

    /** Deutsch oder Englisch je nach Client-Sprache. */
    private static String tr(String german, String en) { return Lang.english() ? en : german; }

    /** Server-Adresse – Freunde-Server, mit http:// wenn keins angegeben ist. */
    static String base() {
        // An empty or blank friends-server address yields "", which every caller treats as "no
        // server configured".
        String s = FriendsOnline.serverAddress();
        if (s == null || s.trim().isEmpty()) return "";
        s = s.trim();
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://" + s;
        // Only one trailing slash is removed, so paths appended later with a leading "/" do not
        // double it.
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    static String profileUrl() {
        // The profile path uses the player's name, not the UUID; with no server this returns just
        // "/p/<name>", which is why browse() checks base() first.
        return base() + "/p/" + net.minecraft.client.Minecraft.func_71410_x().func_110432_I().func_111285_a();
    }

    /**
     * Öffnet den Ascend-Discord – den Einladungslink holt der Client vom Server.
     * Kein Browser: Link kopieren.
     */
    public static void openDiscord() {
        // With no server configured, a fixed default site is asked instead, so this works before
        // any friends server is set.
        final String base = base().isEmpty() ? "https://ascend.example" : base();
        // The HTTP request runs on a daemon thread so the game never waits on the 4-second
        // timeouts.
        Thread t = new Thread(() -> {
            String inv = null;
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                        new java.net.URL(base + "/api/discord").openConnection();
                c.setConnectTimeout(4000); c.setReadTimeout(4000);
                // The "\A" delimiter makes the scanner return the whole response as a single
                // token.
                java.util.Scanner sc = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"invite\":\"(https://discord\\.gg/\\w+)\"")
                        .matcher(sc.hasNext() ? sc.next() : "");
                inv = m.find() ? m.group(1) : null;
            } catch (Exception ignored) { }
            final String url = inv;
            // Toast and browser handling are moved back to the client thread.
            net.minecraft.client.Minecraft.func_71410_x().func_152344_a(() -> {
                if (url == null) {
                    de.dranetor.client.gui.ToastHud.notice(tr("Discord ist noch nicht eingerichtet", "Discord is not set up yet"), 0xFFF59E0B);
                    return;
                }
                try { java.awt.Desktop.getDesktop().browse(new java.net.URI(url)); }
                catch (Exception ex) {
                    // Without a usable desktop browser the link goes to the clipboard, and an
                    // amber toast says so.
                    net.minecraft.client.gui.GuiScreen.func_146275_d(url);
                    de.dranetor.client.gui.ToastHud.notice(tr("Browser nicht erreichbar – Link kopiert", "No browser – link copied"), 0xFFF59E0B);
                }
            });
        }, "Ascend-Discord");
        t.setDaemon(true); t.start();
    }

    /** Öffnet die Ascend-Startseite. */
    public static void openWebsite() {
        // Same fallback address and clipboard fallback as openDiscord, but synchronous, since no
        // server request is made.
        String url = base().isEmpty() ? "https://ascend.example" : base();
        try { java.awt.Desktop.getDesktop().browse(new java.net.URI(url)); }
        catch (Exception ex) {
            net.minecraft.client.gui.GuiScreen.func_146275_d(url);
            de.dranetor.client.gui.ToastHud.notice(tr("Browser nicht erreichbar – Link kopiert", "No browser – link copied"), 0xFFF59E0B);
        }
    }

    /** Öffnet einen Pfad der Seite im Browser (Wiki, Saison-Pass, …). */
    public static void openPath(String path) {
        // The path is appended as given, so callers pass it with a leading "/", as in
        // "/guides/wiki".
        String url = (base().isEmpty() ? "https://ascend.example" : base()) + path;
        try { java.awt.Desktop.getDesktop().browse(new java.net.URI(url)); }
        catch (Exception ex) {
            net.minecraft.client.gui.GuiScreen.func_146275_d(url);
            de.dranetor.client.gui.ToastHud.notice(tr("Browser nicht erreichbar – Link kopiert", "No browser – link copied"), 0xFFF59E0B);
        }
    }

    /**
     * Problemmeldung an den Ascend-Server: Beschreibung, Setup, die letzten Logs und
     * jüngste Absturzberichte – alles geschwärzt.
     */
    public static void sendReport(final String desc) {
        // Server, token, player identity, session and report head are all read on the calling
        // thread; only file reading, redaction and the POST run in the background.
        final String base = base();
        final String token = FriendsOnline.TOKEN.get();
        // Without both a server and a token, no report is sent and the user gets a chat hint
        // instead.
        if (base.isEmpty() || token.isEmpty()) {
            chat("\u00a7h" + tr("Kein Ascend-Server eingetragen (Freunde online \u2192 Freunde-Server)",
                    "No Ascend server set (Friends online \u2192 friends server)"));
            return;
        }
        final net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        final String uuid = de.dranetor.client.module.general.FriendsOnline.myUuid(mc);
        // The session value is captured so that reportText can strip it from the logs before
        // sending.
        final String session = mc.func_110432_I().func_148254_d();
        final java.io.File gameDir = mc.field_71412_D;
        // The head is built here, on the calling thread, because it reads live game and OpenGL
        // state.
        final String head = reportHead(desc);
        chat("\u00a77" + tr("Problemmeldung wird gesendet …", "Sending problem report …"));
        Thread t = new Thread(() -> {
            try {
                byte[] body = reportText(head, gameDir, session, token).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                // All query values are URL-encoded; the description is cut to its first 250
                // characters for the query, while the body's head still carries it in full.
                String url = base + "/api/report?uuid=" + java.net.URLEncoder.encode(uuid, "UTF-8")
                        + "&token=" + java.net.URLEncoder.encode(token, "UTF-8")
                        + "&v=" + java.net.URLEncoder.encode("9.47.319", "UTF-8")
                        + "&desc=" + java.net.URLEncoder.encode(desc.length() > 250 ? desc.substring(0, 250) : desc, "UTF-8");
                // postReport posts the outcome to chat itself; only connection errors reach the
                // catch below.
                postReport(url, body);
            } catch (Exception ex) {
                // Any exception, including from reading logs, ends in the same "server not
                // reachable" message; the exception itself goes only to the log.
                chat("\u00a7h" + tr("Senden fehlgeschlagen – Server nicht erreichbar.", "Sending failed – server not reachable."));
                de.dranetor.client.core.BwLog.LOG.info("Problemmeldung: " + ex);
            }
        }, "Ascend-Problem");
        t.setDaemon(true); t.start();
    }

    /** Vorher lesen, was ankommt – der Bericht öffnet sich im Editor. */
    public static void previewReport(final String desc) {
        // Builds exactly the text that sendReport would send, with the same redaction, but needs
        // no server or token.
        final net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        final String session = mc.func_110432_I().func_148254_d();
        final String token = de.dranetor.client.module.general.FriendsOnline.TOKEN.get();
        final java.io.File gameDir = mc.field_71412_D;
        final String head = reportHead(desc);
        Thread t = new Thread(() -> {
            try {
                // The preview goes into the client config folder under a fixed name, so each
                // preview overwrites the last one.
                java.io.File f = new java.io.File(de.dranetor.client.core.ClientConfig.dir(), "problemmeldung-vorschau.txt");
                java.nio.file.Files.write(f.toPath(),
                    reportText(head, gameDir, session, token).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                // Opens the file in the system's default application; a missing desktop handler
                // lands in the catch and is reported in chat.
                java.awt.Desktop.getDesktop().open(f);
            } catch (Exception ex) {
                chat("\u00a7h" + tr("Vorschau nicht möglich: ", "Preview not possible: ") + ex.getMessage());
            }
        }, "Ascend-Problem-Vorschau");
        t.setDaemon(true); t.start();
    }

    /**
     * Löscht alle Daten des Spielers – die lokale Telemetrie und die Daten auf dem
     * Ascend-Server; danach sind Freunde online, öffentliches Profil und Werte teilen aus.
     */
    public static void deleteMyData() {
        // Local telemetry is wiped first and unconditionally, even if the server part below is
        // skipped or fails.
        Telemetry.deleteAll();
        final String server = de.dranetor.client.module.general.FriendsOnline.serverAddress();
        final String token = de.dranetor.client.module.general.FriendsOnline.TOKEN.get();
        final net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        final String uuid = de.dranetor.client.module.general.FriendsOnline.myUuid(mc);
        // With no server or no token nothing was ever uploaded, so the method stops after the
        // local deletion.
        if (server == null || server.isEmpty() || token.isEmpty()) {
            chat("\u00a7g" + tr("Auf dem Ascend-Server liegt nichts von dir (noch nie verbunden).", "Nothing of yours is on the Ascend server (never connected)."));
            return;
        }
        chat("\u00a77" + tr("Lösche deine Daten auf dem Ascend-Server …", "Deleting your data on the Ascend server …"));
        Thread t = new Thread(() -> {
            try {
                com.google.gson.JsonObject b = new com.google.gson.JsonObject();
                b.addProperty("uuid", uuid);
                b.addProperty("token", token);
                // uuid and token travel in the JSON body; the result is the parsed response
                // object.
                com.google.gson.JsonObject r = de.dranetor.client.module.general.FriendsOnline.post(server, "/api/me/delete", b);
                // Only an explicit ok:true turns the features off. This runs on the client thread:
                // friends online, stat sharing and the public profile are disabled, the token is
                // cleared and the config is saved, so the client stops sending under the old
                // identity.
                if (r.has("ok") && r.get("ok").getAsBoolean()) {
                    mc.func_152344_a(() -> {
                        de.dranetor.client.module.general.FriendsOnline.ON.set(false);
                        de.dranetor.client.module.general.FriendsOnline.SHARE_STATS.set(false);
                        PUBLIC.set(false);
                        de.dranetor.client.module.general.FriendsOnline.TOKEN.set("");
                        de.dranetor.client.core.ClientConfig.save();
                        chat("\u00a7g" + tr("Erledigt: Deine Daten auf dem Ascend-Server sind gelöscht. Freunde online, öffentliches Profil und Werte teilen sind jetzt aus.",
                                "Done: your data on the Ascend server is deleted. Friends online, public profile and sharing stats are now off."));
                    });
                } else {
                    // A negative answer is shown raw as its JSON text, so any error field from the
                    // server reaches the user.
                    chat("\u00a7h" + tr("Löschen fehlgeschlagen: ", "Deletion failed: ") + r);
                }
            } catch (Exception ex) {
                chat("\u00a7h" + tr("Löschen fehlgeschlagen – Server nicht erreichbar. Schreib uns sonst im Discord.", "Deletion failed – server not reachable. Otherwise contact us on Discord."));
            }
        }, "Ascend-Daten-loeschen");
        t.setDaemon(true); t.start();
    }

    /** Der Kopf des Berichts – was am Rechner steht (ohne Logs). */
    private static String reportHead(String desc) {
        // Builds the report header: description ("-" when empty), client and game version with
        // player name, Java and OS, memory, graphics, window, FPS, game folder and enabled
        // modules.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        java.io.File gameDir = mc.field_71412_D;
        StringBuilder info = new StringBuilder();
        info.append("=== Ascend-Problemmeldung ===\n");
        info.append("Beschreibung: ").append(desc.isEmpty() ? "-" : desc).append('\n');
        info.append("Ascend ").append("9.47.319").append(" \u00b7 Minecraft 1.8.9 \u00b7 ")
            .append(mc.func_110432_I().func_111285_a()).append('\n');
        info.append("Java ").append(System.getProperty("java.version")).append(" (")
            .append(System.getProperty("java.vendor")).append(") \u00b7 ")
            .append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version"))
            .append(' ').append(System.getProperty("os.arch")).append('\n');
        Runtime rt = Runtime.getRuntime();
        // Shifting right by 20 divides by 1,048,576; a maxMemory of 2,147,483,648 bytes prints as
        // 2048 MB.
        info.append("RAM: max ").append(rt.maxMemory() >> 20).append(" MB, belegt ")
            .append((rt.totalMemory() - rt.freeMemory()) >> 20).append(" MB \u00b7 Kerne ")
            .append(rt.availableProcessors()).append('\n');
        // The OpenGL query is wrapped in a Throwable catch so the header is still complete if it
        // cannot run; the graphics line is then simply missing.
        try {
            info.append("Grafik: ").append(org.lwjgl.opengl.GL11.glGetString(org.lwjgl.opengl.GL11.GL_RENDERER))
                .append(" \u00b7 OpenGL ").append(org.lwjgl.opengl.GL11.glGetString(org.lwjgl.opengl.GL11.GL_VERSION))
                .append('\n');
        } catch (Throwable ignored) { }
        info.append("Fenster ").append(mc.field_71443_c).append('x').append(mc.field_71440_d)
            .append(" \u00b7 ").append(net.minecraft.client.Minecraft.func_175610_ah()).append(" FPS")
            .append(" \u00b7 Ordner ").append(gameDir.getAbsolutePath().replace(System.getProperty("user.home"), "~"))
            .append('\n');
        StringBuilder on = new StringBuilder();
        for (Module m : de.dranetor.client.core.ModuleManager.all())
            if (m.isEnabled()) on.append(on.length() == 0 ? "" : ", ").append(m.id);
        info.append("Aktive Module: ").append(on).append('\n');
        return info.toString();
    }

    /** Der volle Bericht: Kopf + jüngste, geschwärzte Logs. */
    private static String reportText(String head, java.io.File gameDir, String session, String token) throws java.io.IOException {
        // Appends up to 400,000 bytes of the newest log, then, if present, the newest crash report
        // and the newest hs_err_pid file modified within the last three days, each limited to
        // 80,000 bytes. The whole text is passed through redact and then BugReport.privacy.
        StringBuilder all = new StringBuilder(head);
        java.io.File log = currentLog(gameDir);
        // When no log file exists, the section still appears, with "-" as its name and no content.
        all.append("\n=== Log: ").append(log == null ? "-" : log.getName()).append(" ===\n")
            .append(log == null ? "" : tail(log, 400_000));
        // Absturzberichte der letzten Tage, falls vorhanden
        java.io.File crash = newestIn(new java.io.File(gameDir, "crash-reports"), "crash-", 3);
        if (crash != null) all.append("\n\n=== Absturzbericht: ").append(crash.getName()).append(" ===\n").append(tail(crash, 80_000));
        java.io.File hs = newestIn(gameDir, "hs_err_pid", 3);
        if (hs != null) all.append("\n\n=== Java-Absturz: ").append(hs.getName()).append(" ===\n").append(tail(hs, 80_000));
        return de.dranetor.client.module.general.BugReport.privacy(redact(all.toString(), session, token),
            net.minecraft.client.Minecraft.func_71410_x().func_110432_I().func_148255_b());
    }

    /** Das neueste Log – Standard-Ordner und das eigene Lunar-Profil. */
    static java.io.File currentLog(java.io.File gameDir) {
        // Takes whichever of three candidates was modified last: the game folder's latest.log, the
        // 1.8 profile log under the user's .lunarclient folder, or the newest .log/.txt of the
        // last two days in .lunarclient/logs/game. Missing files are ignored, and null means none
        // exist.
        return newest(new java.io.File(gameDir, "logs/latest.log"),
                new java.io.File(System.getProperty("user.home"), ".lunarclient/profiles/1.8/logs/latest.log"),
                newestIn(new java.io.File(System.getProperty("user.home"), ".lunarclient/logs/game"), "", 2));
    }

    /**
     * Sends the report body as plain UTF-8 text with a fixed length and reports the HTTP result in
     * chat. 200 means received, 429 means a report was sent recently, and any other code is shown
     * as a number. Connection errors are thrown to the caller.
     */
    private static void postReport(String url, byte[] body) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setConnectTimeout(5000); c.setReadTimeout(30000);
        c.setDoOutput(true); c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
        // A fixed length lets the body stream without being buffered again inside the connection;
        // it must equal body.length exactly.
        c.setFixedLengthStreamingMode(body.length);
        try (java.io.OutputStream os = c.getOutputStream()) { os.write(body); }
        int code = c.getResponseCode();
        c.disconnect();
        chat(code == 200 ? "\u00a7g" + tr("Danke! Die Meldung ist angekommen – Mika schaut sie sich an.", "Thanks! The report arrived and will be looked at.")
                : code == 429 ? "\u00a7h" + tr("Du hast gerade schon etwas gemeldet – bitte 10 Minuten warten.", "You just sent a report – please wait 10 minutes.")
                : "\u00a7h" + tr("Senden fehlgeschlagen (HTTP ", "Sending failed (HTTP ") + code + ").");
    }

    /** Zugangsdaten + persönliche Dateipfade aus einem Text entfernen. */
    static String redact(String s, String... secrets) {
        // Exact secrets come first, and only those of at least 8 characters are replaced, so a
        // null or short value cannot blank out common text.
        for (String sec : secrets) if (sec != null && sec.length() >= 8) s = s.replace(sec, "***");
        // Authentifizierungs-Argumente und Schlüssel-mit-Wert
        s = s.replaceAll("(?i)(--accessToken|accessToken|access_token|clientToken|session|token|password|passwort|secret)([\"'=:\\s]+)[A-Za-z0-9._\\-]{6,}", "$1$2***");
        // Webhooks komplett
        s = s.replaceAll("discord(app)?\\.com/api/webhooks/\\S+", "discord.com/api/webhooks/***");
        // E-Mails
        s = s.replaceAll("[\\w.+-]+@[\\w-]+\\.[\\w.]+", "***@***");
        // Benutzerordner im Pfad
        s = s.replace(System.getProperty("user.home"), "~");
        // Covers paths that the home replacement missed, such as "/Users/someone/x" becoming
        // "/Users/<user>/x", on either slash style.
        s = s.replaceAll("(?i)([\\\\/]Users[\\\\/])[^\\\\/\\s\"']+", "$1<user>");
        String user = System.getProperty("user.name");
        // The account name is quoted so it is matched literally, and it is replaced everywhere,
        // case-insensitively; names shorter than five characters are left alone.
        if (user != null && user.length() >= 5) s = s.replaceAll("(?i)" + java.util.regex.Pattern.quote(user), "<user>");
        return s;
    }

    /**
     * Varargs helper that skips nulls and non-files and keeps the latest lastModified; on a tie
     * the earlier argument wins, and with no usable file it returns null.
     */
    private static java.io.File newest(java.io.File... fs) {
        java.io.File best = null;
        for (java.io.File f : fs)
            if (f != null && f.isFile() && (best == null || f.lastModified() > best.lastModified())) best = f;
        return best;
    }

    /**
     * Returns the newest .log or .txt file in dir whose name starts with prefix ("" accepts all)
     * and that is younger than days days, or null. A missing folder makes listFiles return null,
     * which is treated as empty. For days = 3 the window is 259,200,000 ms.
     */
    private static java.io.File newestIn(java.io.File dir, String prefix, int days) {
        java.io.File[] fs = dir.listFiles((d, n) -> n.startsWith(prefix) && (n.endsWith(".log") || n.endsWith(".txt")));
        java.io.File best = null;
        for (java.io.File f : fs == null ? new java.io.File[0] : fs)
            if (System.currentTimeMillis() - f.lastModified() < days * 24L * 3600_000L
                    && (best == null || f.lastModified() > best.lastModified())) best = f;
        return best;
    }

    /**
     * Reads the whole file and keeps only its last max bytes. A cut file gets a "[… gekürzt …]"
     * marker line so the reader sees that the start is missing.
     */
    private static String tail(java.io.File f, int max) throws java.io.IOException {
        byte[] all = java.nio.file.Files.readAllBytes(f.toPath());
        int from = Math.max(0, all.length - max);
        return (from > 0 ? "[\u2026 gek\u00fcrzt \u2026]\n" : "")
                + new String(all, from, all.length - from, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Seiten der Webseite direkt im Browser öffnen. */
    public static void openFinder() { browse(base() + "/app/finder"); }
    /** Wöchentliche Herausforderungen. */
    public static void openChallenges() { browse(base() + "/app/social#weekly"); }
    public static void openTeams() { browse(base() + "/clans"); }
    public static void openScrims() { browse(base() + "/scrims"); }
    private static void browse(String url) {
        // Unlike openPath, this refuses to run without a configured server and shows a red toast
        // instead of using a fallback address.
        if (base().isEmpty()) { de.dranetor.client.gui.ToastHud.notice(tr("Erst einen Freunde-Server eintragen", "Set a friends server first"), 0xFFEF4444); return; }
        try { java.awt.Desktop.getDesktop().browse(new java.net.URI(url)); }
        catch (Exception ex) {
            net.minecraft.client.gui.GuiScreen.func_146275_d(url);
            de.dranetor.client.gui.ToastHud.notice(tr("Browser nicht erreichbar – Link kopiert", "No browser – link copied"), 0xFFF59E0B);
        }
    }

    /** Die Werte fürs Profil; Bausteine, die nicht öffentlich sind, bleiben draußen. */
    static com.google.gson.JsonObject fields() {
        // Builds the flat property object sent as "fields". Basic card stats are copied as
        // strings. Badges, rank and Ascy data are added only while their profile blocks are
        // public. Theme, visibility and favourites are always included.
        com.google.gson.JsonObject card = PlayerCard.mine();
        com.google.gson.JsonObject f = new com.google.gson.JsonObject();
        boolean showBadges = ProfileCard.publicVisible("abzeichen");
        // Only primitive values are copied, each via getAsString, so numbers arrive as strings and
        // objects or arrays under these keys are dropped.
        for (String k : new String[] { "lvl", "title", "rounds", "win", "finals", "fkdr", "streak", "fav", "favWin", "rating" })
            if (card.has(k) && card.get(k).isJsonPrimitive()) f.addProperty(k, card.get(k).getAsString());
        if (showBadges) {
            for (String k : new String[] { "badges", "badgesAll" })
                if (card.has(k) && card.get(k).isJsonPrimitive()) f.addProperty(k, card.get(k).getAsString());
            if (card.has("topBadges")) {
                StringBuilder b = new StringBuilder();
                // Each top badge becomes "name|#RRGGBB", joined by ";". Both separators are
                // removed from names so the string splits unambiguously. A colour of 0xFF22C55E is
                // masked to 24 bits and written as "#22C55E".
                for (com.google.gson.JsonElement e : card.getAsJsonArray("topBadges")) {
                    com.google.gson.JsonObject o = e.getAsJsonObject();
                    b.append(b.length() == 0 ? "" : ";").append(o.get("name").getAsString().replace(";", "").replace("|", ""))
                            .append('|').append(String.format("#%06X", o.get("color").getAsInt() & 0xFFFFFF));
                }
                f.addProperty("topBadges", b.toString());
            }
        }
        // Further modules append their own properties to the same object; the event-pass values
        // and the event count are always present.
        SkyWarsRanked.addWebFields(f);
        f.addProperty("eventLvl", EventPass.level());
        f.addProperty("eventDone", EventPass.doneCount());
        f.addProperty("eventTitle", EventPass.title(EventPass.level()));
        if (Halloween.visible()) f.addProperty("hw", Halloween.level() + "|" + Halloween.title());
        f.addProperty("events", GameEvents.participated());
        Ranked.State s = Ranked.get();
        // Rang nur, wenn der Baustein "rang" öffentlich ist.
        if (s != null && s.placed() && ProfileCard.publicVisible("rang")) {
            f.addProperty("elo", s.rating);
            f.addProperty("rank", Ranked.rankName(s.rating));
            f.addProperty("season", s.current().number);
            f.addProperty("peak", Ranked.rankName(s.current().peak));
            StringBuilder b = new StringBuilder();
            for (Ranked.Season se : s.seasons) {
                // Seasons numbered below 1 or without rounds are skipped. The rest become
                // "number:peak:rounds:wins" joined by ";", for example "2:1450:30:17;3:1600:12:7".
                if (se.number < 1 || se.rounds <= 0) continue;
                b.append(b.length() == 0 ? "" : ";").append(se.number).append(':').append(se.peak)
                        .append(':').append(se.rounds).append(':').append(se.wins);
            }
            f.addProperty("seasons", b.toString());
            Ranked.addWebFields(f, s);
        }
        // Bitmasken als BigInteger, ohne Long-Grenze
        if (showBadges) {
            // Bit i is set when the i-th entry of Career.BADGES is owned, and bit i of the second
            // mask when the i-th Erfolge definition is unlocked. Both go out as hex joined by "|";
            // badges 0 and 3 give "9". BigInteger avoids any 64-entry limit, and bit positions
            // follow list order, so reordering either list changes what the masks mean.
            java.math.BigInteger bm = java.math.BigInteger.ZERO;
            for (int i = 0; i < Career.BADGES.size(); i++)
                if (Career.has(Career.BADGES.get(i).id)) bm = bm.setBit(i);
            java.math.BigInteger em = java.math.BigInteger.ZERO;
            java.util.List<Erfolge.Def> defs = Erfolge.all();
            for (int i = 0; i < defs.size(); i++) if (Erfolge.unlocked(defs.get(i))) em = em.setBit(i);
            f.addProperty("bmask", bm.toString(16) + "|" + em.toString(16));
        }
        // Sichtbarkeit je Baustein als Bitfeld, zwei Bit pro Baustein
        int vis = 0;
        // Block i's visibility sits in bits 2i and 2i+1. Block 0 at 2 and block 1 at 1 give 2 | 4
        // = 6. Values must fit in two bits, and an int holds at most 16 blocks this way.
        for (int i = 0; i < ProfileCard.BLOCKS.length; i++)
            vis |= (ProfileCard.visibility(ProfileCard.BLOCKS[i]) << (i * 2));
        StringBuilder fav = new StringBuilder();
        for (String id : ProfileCard.favorites()) fav.append(fav.length() == 0 ? "" : ",").append(id);
        // Six-digit lowercase hex accent colour, menu theme, active banner, active frame,
        // comma-joined favourites and the visibility field, all joined by "|".
        f.addProperty("theme", String.format("%06x", MenuTheme.acc & 0xFFFFFF) + "|" + ClientModule.MENU_THEME.get() + "|" + Rewards.active("banner") + "|" + Rewards.active("rahmen") + "|" + fav + "|" + vis);
        // Ascy fürs Profil: Stadium, Hunger, Stimmung, Level, Futter je Sorte, Zubehör je Slot,
        // Tagesfrage erledigt, Serie und der Weg – durch ':' getrennt.
        if (ProfileCard.publicVisible("ascy")) {
            StringBuilder ascy = new StringBuilder();
            // Hunger and mood are rounded to whole numbers. Then come one food count per FOOD_IDS
            // entry, the four accessory slots in fixed order, 1 or 0 for today's question, the
            // streak and the path, so the field count depends on FOOD_IDS.length.
            ascy.append(AscyState.stage()).append(':').append(Math.round(AscyState.hunger()))
                    .append(':').append(Math.round(AscyState.mood())).append(':').append(AscyState.level());
            for (int k = 0; k < AscyState.FOOD_IDS.length; k++) ascy.append(':').append(AscyState.food(k));
            for (String slot : new String[] { "kopf", "mond", "ring", "spur" })
                ascy.append(':').append(AscyState.accessory(slot));
            ascy.append(':').append(AscyFragt.doneToday() ? 1 : 0).append(':').append(AscyFragt.streak());
            ascy.append(':').append(AscyPath.current());
            f.addProperty("ascy", ascy.toString());
        }
        return f;
    }

    /** Discord-Daten: nur Werte, die für das Profil freigegeben sind. */
    private static JsonObject discordSnapshot() {
        // The "cheers" flag is always present. Season stats are added only when a ranked state
        // with at least one season exists and the "rang" block is public.
        JsonObject s = new JsonObject();
        s.addProperty("cheers", DISCORD_CHEERS.on());
        Ranked.State r = Ranked.get();
        if (r == null || r.seasons.isEmpty() || !ProfileCard.publicVisible("rang")) return s;
        Ranked.Season season = r.current();
        int beds = 0, finals = 0;
        // Beds and finals are summed over the current season's games, with negative per-game
        // values counted as 0.
        for (Ranked.Game g : season.games) {
            beds += Math.max(0, g.beds);
            finals += Math.max(0, g.finals);
        }
        JsonObject stats = new JsonObject();
        stats.addProperty("season", season.number);
        stats.addProperty("rounds", season.rounds);
        stats.addProperty("wins", season.wins);
        stats.addProperty("beds", beds);
        stats.addProperty("finals", finals);
        s.add("stats", stats);
        return s;
    }

    /**
     * Runs on every END tick, even when the module is off. LiveWeb gets the combined flag each
     * time, so it can stop as soon as ON, PUBLIC or LIVE is off.
     */
    @SubscribeEvent
    public void onLiveTick(net.minecraftforge.fml.common.gameevent.TickEvent.ClientTickEvent e) {
        if (e.phase == net.minecraftforge.fml.common.gameevent.TickEvent.Phase.END)
            LiveWeb.tick(net.minecraft.client.Minecraft.func_71410_x(), ON.on() && PUBLIC.on() && LIVE.on(), ANON.on());
    }


    @SubscribeEvent
    public void onTick(net.minecraftforge.fml.common.gameevent.TickEvent.ClientTickEvent e) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        // The monthly privacy check runs on every END tick before the other guards, so it also
        // runs while the module is off or an upload is in flight.
        if (e.phase == net.minecraftforge.fml.common.gameevent.TickEvent.Phase.END) MonthlyProgress.privacy();
        if (e.phase != net.minecraftforge.fml.common.gameevent.TickEvent.Phase.END || !ON.on() || busy) return;
        long now = System.currentTimeMillis();
        boolean pub = PUBLIC.on();
        // A change of PUBLIC always forces an upload now. Turning public on uploads the full
        // profile. Turning it off sends public=false, which makes the server delete the profile,
        // unless status is still empty, meaning nothing was uploaded this session.
        if (pub != wasPublic) {
            wasPublic = pub;
            nextUpload = 0;
            if (!pub && status.isEmpty()) return; // in dieser Sitzung noch nichts hochgeladen
        } else {
            // Without a change, only a public profile is uploaded, and only once nextUpload has
            // passed.
            if (!pub || now < nextUpload) return;
        }
        String base = base(), token = FriendsOnline.TOKEN.get();
        // Without a server or token the status explains why, and the next check waits one minute
        // instead of ten.
        if (base.isEmpty() || token.isEmpty()) { status = tr("Kein Freunde-Server (oder noch kein Lebenszeichen)", "No friends server (or no heartbeat yet)"); nextUpload = now + 60_000; return; }
        // The next regular upload is set 600,000 ms (ten minutes) ahead before the thread starts,
        // so a failed upload also waits ten minutes unless something resets nextUpload.
        nextUpload = now + 600_000;
        final String uuid = FriendsOnline.myUuid(mc), name = mc.func_110432_I().func_111285_a();
        // Profile fields and the Discord snapshot are built on the tick thread and are null when
        // private, so a private upload carries only identity, the public flag and monthly data.
        final com.google.gson.JsonObject f = pub ? fields() : null;
        final com.google.gson.JsonObject monthly = MonthlyProgress.upload();
        final com.google.gson.JsonObject discord = pub ? discordSnapshot() : null;
        // Set before the thread starts and cleared in its finally block; onTick returns early
        // while it is true.
        busy = true;
        Thread t = new Thread(() -> {
            try {
                com.google.gson.JsonObject body = new com.google.gson.JsonObject();
                body.addProperty("uuid", uuid); body.addProperty("token", token); body.addProperty("name", name);
                body.addProperty("public", pub); body.add("monthly", monthly);
                if (f != null) { body.add("fields", f); body.add("ascydiscord", discord); }
                com.google.gson.JsonObject r = FriendsOnline.post(base, "/api/web", body);
                // A missing or false "ok" stores the server's error text, or "?", in status; clips
                // are then not attempted.
                if (!r.has("ok") || !r.get("ok").getAsBoolean()) { status = "\u00a7h" + (r.has("error") ? r.get("error").getAsString() : "?"); return; }
                // Clips go up only after the profile post succeeded, and only while public with
                // CLIPS on.
                int up = pub && CLIPS.on() ? uploadClips(base, uuid, token) : 0;
                // A successful public upload shows "Online (HH:mm)", plus the count of new clips
                // when any were sent.
                status = pub ? "\u00a7g" + tr("Online", "Online") + " \u00a77(" + new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date())
                        + (up > 0 ? ", " + up + tr(" neue Clips", " new clips") : "") + ")" : tr("Profil gelöscht", "Profile deleted");
                // privat: lokal vergessen, welche Clips hochgeladen waren
                if (!pub) resetUploaded();
            } catch (Exception ex) {
                // Any exception message becomes the status text; the full exception goes to the
                // log.
                status = "\u00a7h" + ex.getMessage();
                de.dranetor.client.core.BwLog.LOG.info("Ascend-Web: " + ex);
            } finally { busy = false; }
        }, "Ascend-Web");
        t.setDaemon(true); t.start();
    }

    /** Neueste Clips hochladen, höchstens 6; schon hochgeladene werden nicht noch einmal geschickt. */
    static int uploadClips(String base, String uuid, String token) throws Exception {
        // Looks only at .gif files, matched case-insensitively, in screenshots/ascend-clips; a
        // missing folder returns 0.
        java.io.File dir = new java.io.File(net.minecraft.client.Minecraft.func_71410_x().field_71412_D, "screenshots/ascend-clips");
        java.io.File[] fs = dir.listFiles((d, n) -> n.toLowerCase(java.util.Locale.ROOT).endsWith(".gif"));
        if (fs == null) return 0;
        java.util.List<java.io.File> l = new java.util.ArrayList<>(java.util.Arrays.asList(fs));
        // Sorted newest first by modification time, so the loop below looks at no more than the
        // six most recent files.
        l.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        int n = 0;
        com.google.gson.JsonArray done = uploaded();
        // Already uploaded, too large or tiny files still use up one of the six places, so an
        // older clip is never uploaded in their stead.
        for (int i = 0; i < l.size() && i < 6; i++) {
            java.io.File f = l.get(i);
            boolean seen = false;
            // Compares file names only against the names stored in ascend-web.json.
            for (com.google.gson.JsonElement e : done) seen |= e.getAsString().equals(f.getName());
            if (seen || f.length() > MAX_CLIP || f.length() < 16) continue;
            // A leading date-time stamp of digits and dashes, like the one in screenshot file
            // names, plus an optional underscore is removed along with ".gif"; a file stamped that
            // way and then named "Final Kill.gif" gets the title "Final Kill".
            String title = f.getName().replaceFirst("^\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}_?", "").replace(".gif", "");
            String url = base + "/api/clip?uuid=" + java.net.URLEncoder.encode(uuid, "UTF-8")
                    + "&token=" + java.net.URLEncoder.encode(token, "UTF-8")
                    + "&title=" + java.net.URLEncoder.encode(title, "UTF-8");
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            c.setConnectTimeout(5000); c.setReadTimeout(30000); c.setDoOutput(true);
            c.setRequestMethod("POST"); c.setRequestProperty("Content-Type", "image/gif");
            // The body is streamed straight from the file with a fixed length equal to its size.
            c.setFixedLengthStreamingMode(f.length());
            try (java.io.OutputStream os = c.getOutputStream()) { java.nio.file.Files.copy(f.toPath(), os); }
            // Only a 200 marks the clip as uploaded; other codes leave it unrecorded, so it is
            // tried again on a later upload.
            if (c.getResponseCode() == 200) { done.add(new com.google.gson.JsonPrimitive(f.getName())); n++; }
            c.disconnect();
        }
        // The data file is written only when at least one new clip went up.
        if (n > 0) saveUploaded();
        return n;
    }

    /**
     * ascend-web.json in the client's data folder holds the local upload record.
     */
    private static java.io.File file() { return ClientConfig.dataFile("ascend-web.json"); }

    /**
     * Loads the data file on first use. A missing file starts empty, and an unreadable or invalid
     * one is replaced by an empty object. A "clips" array is always present afterwards, and the
     * live array is returned, so adding to it changes data.
     */
    private static synchronized com.google.gson.JsonArray uploaded() {
        if (data == null) try {
            data = file().isFile() ? new com.google.gson.JsonParser().parse(JsonFiles.read(file())).getAsJsonObject() : new com.google.gson.JsonObject();
        } catch (Exception e) { data = new com.google.gson.JsonObject(); }
        if (!data.has("clips")) data.add("clips", new com.google.gson.JsonArray());
        return data.getAsJsonArray("clips");
    }

    /**
     * Loads first so data cannot be null, then replaces the clip list with an empty array and
     * writes the file.
     */
    private static synchronized void resetUploaded() { uploaded(); data.add("clips", new com.google.gson.JsonArray()); saveUploaded(); }

    private static synchronized void saveUploaded() {
        // Written through JsonFiles.writeAtomic; a failure is only logged, and the in-memory list
        // stays as it is.
        try { JsonFiles.writeAtomic(file(), data.toString()); }
        catch (Exception e) { de.dranetor.client.core.BwLog.LOG.warn("Ascend-Web: nicht gespeichert: " + e); }
    }

    /**
     * Nach jeder Runde: das 3D-Replay zur Seite schicken.
     * <p>
     * Nur wenn öffentlich + Replays an + Server + Token da sind – sonst still nichts.
     * Simulationen kommen nicht hoch.
     */
    static void afterRound(AiCoach.RoundLog r) {
        // Does nothing unless the module is on and the profile public.
        if (!ON.on() || !PUBLIC.on()) return;
        // Profil bald nach der Runde auffrischen statt erst nach 10 Minuten
        nextUpload = Math.min(nextUpload, System.currentTimeMillis() + 30_000);
        // Replays go up only with REPLAYS on, for a real (non-simulated) round that has non-empty
        // replay data, and only with a server and token.
        if (REPLAYS.on() && r != null && !r.sim && r.replay != null && !r.replay.isEmpty()) {
            final String base = base(), token = FriendsOnline.TOKEN.get();
            if (base.isEmpty() || token.isEmpty()) return;
            final net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
            final String uuid = FriendsOnline.myUuid(mc), name = mc.func_110432_I().func_111285_a();
            final boolean anon = ANON.on();
            Thread t = new Thread(() -> {
                try {
                    int code = postReplayJson(r, base, token, uuid, name, anon);
                    if (code == 200) {
                        // The replay page is addressed by UUID and the round's start time, the
                        // same round value postReplayJson sends.
                        String link = base + "/r/" + uuid + "-" + r.startMillis();
                        net.minecraft.client.Minecraft.func_71410_x().func_152344_a(() -> {
                            net.minecraft.client.Minecraft m = net.minecraft.client.Minecraft.func_71410_x();
                            // Skipped when no player exists, for example after leaving the world.
                            if (m.field_71439_g == null) return;
                            net.minecraft.util.ChatComponentText msg = de.dranetor.client.gui.SignalText
                                    .component("\u00a7g\u00a7n" + tr("Replay-Seite", "Replay page"));
                            msg.func_150255_a(new net.minecraft.util.ChatStyle()
                                    .func_150241_a(new net.minecraft.event.ClickEvent(
                                            net.minecraft.event.ClickEvent.Action.OPEN_URL, link)));
                            net.minecraft.util.ChatComponentText vid = de.dranetor.client.gui.SignalText
                                    .component("\u00a77 \u00b7 " + tr("Video dazu: Runden-Zentrale \u2192 Web-Video", "Add the video: round center \u2192 Web video"));
                            net.minecraft.util.ChatComponentText line = de.dranetor.client.gui.SignalText
                                    .component("");
                            // The chat line is an empty component holding the clickable link
                            // followed by the grey video hint.
                            line.func_150257_a(msg).func_150257_a(vid);
                            de.dranetor.client.core.RoundReport.send("web",
                                    "\u00a78\u00bb \u00a7b[Ascend-Web] \u00a7r" + tr("Online: ", "Online: "),
                                    line);
                        });
                    }
                } catch (Exception ex) {
                    de.dranetor.client.core.BwLog.LOG.info("Ascend-Web: Replay nicht hochgeladen: " + ex);
                }
            }, "Ascend-Web-Replay");
            t.setDaemon(true); t.start();
        }
    }

    /**
     * Exports the round as gzip data and posts it with round id, map, result, duration, kills and
     * finals as query parameters. A null export returns 0, which callers treat as not uploaded,
     * and network errors are thrown.
     */
    private static int postReplayJson(AiCoach.RoundLog r, String base, String token,
            String uuid, String name, boolean anon) throws Exception {
        byte[] gz = ReplayExport.export(r, r.replay, name, anon);
        if (gz == null) return 0;
        String url = base + "/api/replay?uuid=" + java.net.URLEncoder.encode(uuid, "UTF-8")
                + "&token=" + java.net.URLEncoder.encode(token, "UTF-8")
                + "&round=" + r.startMillis() + "&map=" + java.net.URLEncoder.encode(r.map == null ? "" : r.map, "UTF-8")
                + "&won=" + r.won() + "&dur=" + r.durationSec
                + "&kills=" + r.kills + "&finals=" + r.finals;
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setConnectTimeout(5000); c.setReadTimeout(30000); c.setDoOutput(true);
        c.setRequestMethod("POST"); c.setRequestProperty("Content-Type", "application/gzip");
        c.setFixedLengthStreamingMode(gz.length);
        try (java.io.OutputStream os = c.getOutputStream()) { os.write(gz); }
        int code = c.getResponseCode(); c.disconnect();
        return code;
    }

    // ---- Mein Video im Web -------------

    /** null wenn das Web-Video hochgeladen werden darf – sonst der Grund (ein Toast). */
    public static String webVideoBlocked() {
        // Returns the reason text for a toast, or null when the profile is public and a server and
        // token exist.
        if (!(ON.on() && PUBLIC.on())) return tr("Erst Ascend-Web mit öffentlichem Profil einschalten",
                "Turn on Ascend web with a public profile first");
        if (base().isEmpty() || FriendsOnline.TOKEN.get().isEmpty())
            return tr("Kein Ascend-Server eingetragen", "No Ascend server set");
        return null;
    }

    /** Läuft nicht auf dem Spiel-Thread. {@code target} ist "runde|art". */
    static void uploadReplayVideo(java.io.File video, String target, final double seconds, String ffmpeg) {
        // target is "round|kind"; "12345|full" gives round 12345 and a full-game upload, and any
        // other kind is treated as highlights. A missing "|" part throws before the try block.
        String[] tg = target.split("\\|");
        long round = Long.parseLong(tg[0]);
        final boolean full = "full".equals(tg[1]);
        String server = base();
        String token = FriendsOnline.TOKEN.get();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        String uuid = FriendsOnline.myUuid(mc);
        // The re-encoded copy sits next to the source, with "x.mp4" becoming "x.web.mp4", and is
        // deleted in the finally block whatever the outcome.
        final java.io.File web = new java.io.File(video.getParentFile(), video.getName().replace(".mp4", ".web.mp4"));
        try {
            // Replay-Daten zum Video mit hochladen
            RoundArchive.Loaded l = RoundArchive.load(round);
            Replay3D d = l == null ? null : RoundArchive.loadReplay(round);
            if (d != null && !d.isEmpty()) {
                l.round.replay = d;
                try { postReplayJson(l.round, server, token, uuid, mc.func_110432_I().func_111285_a(),
                        ANON.on()); }
                catch (Exception e) { de.dranetor.client.core.BwLog.LOG.info("Ascend-Web: Replay-Daten zum Video nicht hochgeladen: " + e); }
            }
            de.dranetor.client.gui.ToastHud.notice(full ? tr("Ganze Runde wird f\u00fcrs Web vorbereitet \u2026", "Preparing the full game for the web \u2026") : tr("Highlights werden f\u00fcrs Web vorbereitet \u2026", "Preparing highlights for the web \u2026"), 0xFF22B8E6);
            // Re-encodes to H.264 and AAC with faststart. Full games use CRF 24 and highlights CRF
            // 21, the higher value giving smaller files. ffmpeg output goes to a log file in the
            // client config folder.
            java.lang.Process p = new java.lang.ProcessBuilder(ffmpeg, "-y", "-loglevel", "error", "-i", video.getAbsolutePath(),
                    "-c:v", "libx264", "-preset", "veryfast",
                    "-crf", full ? "24" : "21",
                    "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "160k", "-movflags", "+faststart",
                    web.getAbsolutePath())
                    .redirectErrorStream(true)
                    .redirectOutput(new java.io.File(ClientConfig.dir(), "ffmpeg/letztes-webvideo.log"))
                    .start();
            // ffmpeg gets up to 60 minutes; a timeout or a non-zero exit becomes an IOException,
            // which the outer catch reports as a failed upload.
            if (!p.waitFor(60, java.util.concurrent.TimeUnit.MINUTES) || p.exitValue() != 0)
                throw new java.io.IOException("ffmpeg " + p.exitValue());
            // The upload is refused locally above 1,500,000,000 bytes for full games and
            // 300,000,000 for highlights.
            if (web.length() > (full ? 1_500_000_000L : 300_000_000L)) {
                de.dranetor.client.gui.ToastHud.notice(tr("Web-Video ist zu groß zum Hochladen", "Web video is too large to upload"), 0xFFEF4444);
                return;
            }
            // The shown size uses decimal megabytes, 1,000,000 bytes each.
            de.dranetor.client.gui.ToastHud.notice(tr("Web-Video wird hochgeladen (", "Uploading web video (") + (web.length() / 1_000_000) + " MB) \u2026", 0xFF22B8E6);
            String url = server + "/api/replayvideo?uuid=" + java.net.URLEncoder.encode(uuid, "UTF-8")
                    + "&token=" + java.net.URLEncoder.encode(token, "UTF-8")
                    + "&round=" + round + "&kind=" + tg[1] + "&dur=" + (int) seconds;

            // Stückweise hochladen; nach einem Abbruch oder 409 dort weitermachen, wo der
            // Server laut "have" steht – höchstens 4 Wiederholungen am Stück.
            final int CHUNK = 24_000_000;
            // A 60,000,000-byte file goes up as chunks at offsets 0, 24,000,000 and 48,000,000,
            // the last one 12,000,000 bytes long and carrying done=1.
            long total = web.length();
            long off = 0;
            int code = 200;
            int tries = 0;
            try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(web, "r")) {
                byte[] buf = new byte[CHUNK];
                // The loop continues while bytes remain and the last result was 200, or was reset
                // to 200 by the retry branch.
                while (off < total && code == 200) {
                    int len = (int) Math.min(CHUNK, total - off);
                    raf.seek(off);
                    raf.readFully(buf, 0, len);
                    java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                            url + "&offset=" + off + (off + len >= total ? "&done=1" : "")).openConnection();
                    c.setConnectTimeout(5000); c.setReadTimeout(120000);
                    c.setDoOutput(true); c.setRequestMethod("POST");
                    c.setRequestProperty("Content-Type", "video/mp4");
                    c.setFixedLengthStreamingMode(len);
                    String body = "";
                    try {
                        try (java.io.OutputStream os = c.getOutputStream()) {
                            os.write(buf, 0, len);
                            code = c.getResponseCode();
                            // On codes of 400 and above the error stream is read instead, so a
                            // "have" value in a 409 body is still parsed.
                            java.io.InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
                            try (java.io.InputStream s = is) { body = s == null ? "" : new String(readAll(s), java.nio.charset.StandardCharsets.UTF_8); }
                        }
                    } catch (java.io.IOException io) { code = -1; } // Verbindung weg: wiederholen
                    c.disconnect();
                    // Success moves to the next chunk and clears the retry counter, so the limit
                    // of four counts consecutive failures only.
                    if (code == 200) { off += len; tries = 0; continue; }
                    // For -1 or 409, up to four retries in a row are made, 3 s apart. When the
                    // body names a confirmed "have" offset, the upload resumes there; otherwise
                    // the same chunk is sent again. A fifth consecutive failure, or any other
                    // code, leaves code non-200 and ends the loop.
                    if ((code == -1 || code == 409) && ++tries <= 4) {
                        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"have\":(\\d+)").matcher(body);
                        if (m.find()) off = Long.parseLong(m.group(1)); // hat der Server bestätigt -> ab dort
                        else if (code == -1) off = Math.max(0, off); // Antwort verloren -> lieber wiederholen
                        code = 200;
                        Thread.sleep(3000);
                    }
                }
            }
            if (code == 200) {
                // The link matches the replay page; full games add "?v=full".
                String link = server + "/r/" + uuid + "-" + round + (full ? "?v=full" : "");
                de.dranetor.client.gui.ToastHud.notice(full ? tr("Ganze Runde ist online", "Full game is online") : tr("Highlights sind online", "Highlights are online"), 0xFF22C55E);
                mc.func_152344_a(() -> {
                    if (net.minecraft.client.Minecraft.func_71410_x().field_71439_g != null) {
                        net.minecraft.util.ChatComponentText msg = de.dranetor.client.gui.SignalText.component("\u00a78\u00bb \u00a7b[Ascend-Web] \u00a7g\u00a7n" + (full ? tr("Ganze Runde ansehen", "Watch full game") : tr("Highlights ansehen", "Watch highlights")));
                        msg.func_150255_a(new net.minecraft.util.ChatStyle().func_150241_a(
                                new net.minecraft.event.ClickEvent(net.minecraft.event.ClickEvent.Action.OPEN_URL, link)));
                        net.minecraft.client.Minecraft.func_71410_x().field_71439_g.func_145747_a(msg);
                    }
                });
                de.dranetor.client.core.BwLog.LOG.info("Ascend-Web: Web-Video " + tg[1] + " hochgeladen: " + link);
                lastWebVideo = tg[1] + " " + link;
            } else {
                // 403 means the profile is not public and 413 that the server rejects the size;
                // other codes, including a final -1, are shown as numbers.
                de.dranetor.client.gui.ToastHud.notice(code == 403 ? tr("Web-Video: dein Ascend-Profil ist nicht öffentlich", "Web video: your Ascend profile isn't public")
                        : code == 413 ? tr("Web-Video: zu groß für den Server", "Web video: too large for the server") : tr("Web-Video fehlgeschlagen (HTTP ", "Web video failed (HTTP ") + code + ")", 0xFFEF4444);
            }
        } catch (Exception ex) {
            de.dranetor.client.core.BwLog.LOG.info("Ascend-Web: Web-Video nicht hochgeladen: " + ex);
            de.dranetor.client.gui.ToastHud.notice(tr("Web-Video fehlgeschlagen – Server nicht erreichbar", "Web video failed – server not reachable"), 0xFFEF4444);
        } finally { web.delete(); }
    }

    /** Verknüpft das Website-Konto mit dem Code von der Kontoseite. */
    public static void link(String code) {
        // Trims, uppercases and requires exactly six letters or digits; " ab12cd " becomes
        // "AB12CD", and anything else gets the usage hint in chat.
        final String c = code == null ? "" : code.trim().toUpperCase(java.util.Locale.ROOT);
        if (!c.matches("[A-Z0-9]{6}")) {
            chat("\u00a7h" + tr("Code fehlt: /client web link CODE (steht auf der Kontoseite der Website)",
                    "Missing code: /client web link CODE (shown on the website's account page)"));
            return;
        }
        final String base = base(), token = FriendsOnline.TOKEN.get();
        if (base.isEmpty() || token.isEmpty()) {
            chat("\u00a7h" + tr("Kein Freunde-Server eingetragen (Freunde online \u2192 Freunde-Server)",
                    "No friends server set (Friends online \u2192 friends server)"));
            return;
        }
        final String uuid = FriendsOnline.myUuid(net.minecraft.client.Minecraft.func_71410_x());
        Thread t = new Thread(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("uuid", uuid); body.addProperty("token", token); body.addProperty("code", c);
                JsonObject r = FriendsOnline.post(base, "/api/account/linkcode", body);
                boolean ok = r.has("ok") && r.get("ok").getAsBoolean();
                // webAccount changes only when the link succeeds and the reply names the user; the
                // status panel then shows it.
                if (ok && r.has("user")) webAccount = r.get("user").getAsString();
                chat(ok ? "\u00a7g" + tr("Website-Konto verknüpft: ", "Website account linked: ") + "\u00a7f"
                        + (r.has("user") ? r.get("user").getAsString() : "")
                        : "\u00a7h" + tr("Verknüpfen fehlgeschlagen: ", "Linking failed: ")
                        + (r.has("error") ? r.get("error").getAsString() : "?"));
            } catch (Exception ex) {
                chat("\u00a7h" + tr("Verknüpfen fehlgeschlagen: ", "Linking failed: ") + ex.getMessage());
            }
        }, "Ascend-Web-Link");
        t.setDaemon(true); t.start();
    }

    /**
     * Teilt einen Screenshot im Ascend-Discord. Ohne Namen: der neueste in
     * screenshots/. Vorher auf höchstens 1920 px Breite als JPEG verkleinert.
     */
    public static void shareShot(String name) {
        String base = base();
        String token = FriendsOnline.TOKEN.get();
        if (base.isEmpty() || token.isEmpty()) {
            chat("\u00a7h" + tr("Kein Ascend-Server eingetragen (Freunde online \u2192 Freunde-Server)", "No Ascend server set (Friends online \u2192 friends server)"));
            return;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        java.io.File shot = null, dir = new java.io.File(mc.field_71412_D, "screenshots");
        // A given name is reduced to its file-name part, so only files directly inside
        // screenshots/ can be picked; with no name, the newest .png there is used.
        if (name != null && !name.isEmpty()) shot = new java.io.File(dir, new java.io.File(name).getName());
        else {
            java.io.File[] fs = dir.listFiles((d, n) -> n.endsWith(".png"));
            for (java.io.File fi : fs == null ? new java.io.File[0] : fs)
                if (shot == null || fi.lastModified() > shot.lastModified()) shot = fi;
        }
        // Covers a missing named file as well as an empty or missing screenshots folder.
        if (shot == null || !shot.isFile()) {
            chat("\u00a7h" + tr("Noch kein Screenshot \u2013 mit F2 einen machen.", "No screenshot yet \u2013 press F2 to take one."));
            return;
        }
        final java.io.File file = shot;
        final String uuid = FriendsOnline.myUuid(mc);
        chat("\u00a77" + tr("Screenshot wird geteilt \u2026", "Sharing screenshot \u2026"));
        Thread t = new Thread(() -> {
            try {
                // The picture is converted and shrunk on the background thread, not on the game
                // thread.
                byte[] jpg = toJpg(file);
                String url = base + "/api/share?uuid=" + java.net.URLEncoder.encode(uuid, "UTF-8")
                        + "&token=" + java.net.URLEncoder.encode(token, "UTF-8");
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                c.setConnectTimeout(5000); c.setReadTimeout(30000); c.setDoOutput(true);
                c.setRequestMethod("POST"); c.setRequestProperty("Content-Type", "image/jpeg");
                c.setFixedLengthStreamingMode(jpg.length);
                try (java.io.OutputStream os = c.getOutputStream()) { os.write(jpg); }
                int code = c.getResponseCode();
                c.disconnect();
                // 200 means posted, 429 a one-minute limit, 503 no Discord on the server; other
                // codes are shown as numbers.
                if (code == 200) chat("\u00a7g" + tr("Geteilt \u2013 dein Screenshot ist jetzt in #clips auf dem Ascend-Discord.", "Shared \u2013 your screenshot is now in #clips on the Ascend Discord."));
                else if (code == 429) chat("\u00a7h" + tr("Bitte eine Minute warten, bevor du den nächsten teilst.", "Please wait a minute before sharing the next one."));
                else if (code == 503) chat("\u00a7h" + tr("Discord ist auf diesem Server nicht eingerichtet.", "Discord isn't set up on this server."));
                else chat("\u00a7h" + tr("Teilen fehlgeschlagen (HTTP " + code + ").", "Sharing failed (HTTP " + code + ")."));
            } catch (Exception ex) {
                chat("\u00a7h" + tr("Teilen fehlgeschlagen \u2013 Server nicht erreichbar.", "Sharing failed \u2013 server not reachable."));
                de.dranetor.client.core.BwLog.LOG.info("Ascend-Web: Screenshot nicht geteilt: " + ex);
            }
        }, "Ascend-Web-Teilen");
        t.setDaemon(true); t.start();
    }

    /**
     * Teilt {@code video} (MP4) auf dem eigenen Profil (und in #clips) – 720p, höchstens 90 s.
     * Läuft nicht auf dem Spiel-Thread (ffmpeg + Netz). Liefert die Adresse des Videos oder null.
     */
    static String shareVideo(java.io.File video, String title, String map, double seconds, String ffmpeg) {
        String base = base();
        String token = FriendsOnline.TOKEN.get();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        if (base.isEmpty() || token.isEmpty()) {
            de.dranetor.client.gui.ToastHud.notice(tr("Teilen: kein Ascend-Server eingetragen", "Sharing: no Ascend server set"), 0xFFEF4444);
            return null;
        }
        // Same "x.web.mp4" naming as uploadReplayVideo; the copy is deleted in the finally block.
        java.io.File web = new java.io.File(video.getParentFile(), video.getName().replace(".mp4", ".web.mp4"));
        try {
            // 720p, unter 40 MB bleiben: erst schonend, bei Bedarf deutlich stärker komprimieren.
            for (int crf : new int[] { 26, 31, 35 }) {
                java.lang.Process p = new java.lang.ProcessBuilder(ffmpeg, "-y", "-loglevel", "error",
                        "-i", video.getAbsolutePath(), "-t", "90", "-vf", "scale=-2:720",
                        "-c:v", "libx264", "-preset", "veryfast", "-crf", String.valueOf(crf),
                        "-c:a", "aac", "-b:a", "128k", "-movflags", "+faststart", web.getAbsolutePath())
                        .redirectErrorStream(true)
                        .redirectOutput(new java.io.File(ClientConfig.dir(), "ffmpeg/letztes-teilen.log"))
                        .start();
                if (!p.waitFor(10, java.util.concurrent.TimeUnit.MINUTES) || p.exitValue() != 0)
                    throw new java.io.IOException("ffmpeg " + p.exitValue());
                if (web.length() < 39_000_000) break;
            }
            // The hard limit is 40,000,000 bytes, so a last encode between 39 and 40 million bytes
            // is still uploaded.
            if (web.length() >= 40_000_000) {
                de.dranetor.client.gui.ToastHud.notice(tr("Video ist zu groß zum Teilen", "Video is too large to share"), 0xFFEF4444);
                return null;
            }
            String uuid = FriendsOnline.myUuid(mc);
            String url = base + "/api/video?uuid=" + java.net.URLEncoder.encode(uuid, "UTF-8")
                    + "&token=" + java.net.URLEncoder.encode(token, "UTF-8")
                    + "&title=" + java.net.URLEncoder.encode(title == null ? "" : title, "UTF-8")
                    + "&map=" + java.net.URLEncoder.encode(map == null ? "" : map, "UTF-8")
                    + "&dur=" + (int) Math.min(90, seconds)
                    + (VideoRender.challenge ? "&challenge=1" : "");
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            c.setConnectTimeout(5000); c.setReadTimeout(120000); c.setDoOutput(true);
            c.setRequestMethod("POST"); c.setRequestProperty("Content-Type", "video/mp4");
            c.setFixedLengthStreamingMode(web.length());
            try (java.io.OutputStream os = c.getOutputStream();
                 java.io.InputStream is = new java.io.FileInputStream(web)) {
                // Streamed in 64 KiB pieces under fixed-length mode, which must equal the file
                // length.
                byte[] buf = new byte[65536]; int n;
                while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
            }
            int code = c.getResponseCode();
            String body = ""; java.io.InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
            try (java.io.InputStream s = is) { body = s == null ? "" : new String(readAll(s), java.nio.charset.StandardCharsets.UTF_8); }
            c.disconnect();
            if (code == 200) {
                // The "url" value from the JSON reply is taken with a regex and prefixed with the
                // server base to form the returned address.
                String path = body.replaceAll(".*\"url\":\"([^\"]+)\".*", "$1");
                de.dranetor.client.gui.ToastHud.notice(tr("Video geteilt – auf deinem Ascend-Profil und in #clips", "Video shared – on your Ascend profile and in #clips"), 0xFF22C55E);
                return base + path;
            }
            // 403 means not public and 429 a rate limit; every failure path returns null.
            de.dranetor.client.gui.ToastHud.notice(code == 403 ? tr("Teilen: dein Ascend-Profil ist nicht öffentlich", "Sharing: your Ascend profile isn't public")
                    : code == 429 ? tr("Teilen: bitte eine Minute warten", "Sharing: please wait a minute")
                    : tr("Teilen fehlgeschlagen (HTTP ", "Sharing failed (HTTP ") + code + ")", 0xFFEF4444);
            return null;
        } catch (Exception ex) {
            de.dranetor.client.core.BwLog.LOG.info("Ascend-Web: Video nicht geteilt: " + ex);
            de.dranetor.client.gui.ToastHud.notice(tr("Video teilen fehlgeschlagen – Server nicht erreichbar", "Sharing the video failed – server not reachable"), 0xFFEF4444);
            return null;
        } finally { web.delete(); }
    }

    /** Holt das Thema der aktuellen Video-Challenge vom Server. */
    public static void loadChallenge() {
        String server = base();
        // Without a configured server nothing is requested and the theme keeps its previous value.
        if (server.isEmpty()) return;
        Thread t = new Thread(() -> {
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                        new java.net.URL(server + "/api/videos?challenge=1").openConnection();
                c.setConnectTimeout(5000); c.setReadTimeout(8000);
                String body = new String(readAll(c.getInputStream()), java.nio.charset.StandardCharsets.UTF_8);
                com.google.gson.JsonObject o = new com.google.gson.JsonParser().parse(body).getAsJsonObject();
                // The key depends on the client language, so English clients read "themeEn"; any
                // failure is ignored and leaves the theme unchanged.
                VideoRender.challengeTheme = o.get(Lang.english() ? "themeEn" : "theme").getAsString();
            } catch (Exception e) { }
        }, "Ascend-Challenge");
        t.setDaemon(true); t.start();
    }

    /**
     * Reads until read returns 0 or less and returns all bytes; the caller closes the stream.
     */
    private static byte[] readAll(java.io.InputStream is) throws java.io.IOException {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192]; int n;
        while ((n = is.read(b)) > 0) o.write(b, 0, n);
        return o.toByteArray();
    }

    /** Screenshot → JPEG, Breite höchstens 1920 px. */
    static byte[] toJpg(java.io.File png) throws java.io.IOException {
        // ImageIO returns null for files it cannot decode, which is turned into an IOException
        // here.
        java.awt.image.BufferedImage src = javax.imageio.ImageIO.read(png);
        if (src == null) throw new java.io.IOException("kein Bild");
        int w = src.getWidth(), h = src.getHeight();
        // Only wider images are scaled, keeping the aspect with integer math; 2560x1440 becomes
        // 1920x1080 (1440 × 1920 / 2560).
        if (w > 1920) { h = h * 1920 / w; w = 1920; }
        // Drawing into an RGB image without alpha gives the JPEG writer a format it accepts even
        // when the PNG has transparency.
        java.awt.image.BufferedImage rgb = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = rgb.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        javax.imageio.ImageWriter wr = javax.imageio.ImageIO.getImageWritersByFormatName("jpg").next();
        javax.imageio.ImageWriteParam par = wr.getDefaultWriteParam();
        par.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
        // Explicit compression quality 0.88 on a scale of 0 to 1.
        par.setCompressionQuality(0.88f);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (javax.imageio.stream.ImageOutputStream ios = javax.imageio.ImageIO.createImageOutputStream(out)) {
            wr.setOutput(ios);
            wr.write(null, new javax.imageio.IIOImage(rgb, null, null), par);
        } finally { wr.dispose(); }
        return out.toByteArray();
    }

    /**
     * Each message is scheduled onto the client thread with the "[Ascend-Web]" prefix and dropped
     * when no player is present, so background threads can call it freely.
     */
    private static void chat(String msg) {
        net.minecraft.client.Minecraft.func_71410_x().func_152344_a(() -> {
            net.minecraft.client.Minecraft m = net.minecraft.client.Minecraft.func_71410_x();
            if (m.field_71439_g != null) m.field_71439_g.func_145747_a(de.dranetor.client.gui.SignalText.component("\u00a78\u00bb \u00a7b[Ascend-Web] \u00a7r" + msg));
        });
    }

    // ---- /client debug ----

    /** Exportiert die jüngste Runde mit 3D-Daten zur Ansicht und schickt sie als Replay los. */
    public static String debugExport() throws Exception {
        // Takes the first round in RoundArchive.list() order that is not a simulation, not shared
        // by someone else and has non-empty textured 3D data that exports.
        for (RoundArchive.Entry e : RoundArchive.list()) {
            // keine Simulationen und keine von anderen geteilten Runden
            if (e.sim || !e.sharedBy.isEmpty()) continue;
            RoundArchive.Loaded l = RoundArchive.load(e.id);
            Replay3D d = l == null ? null : RoundArchive.loadReplay(e.id);
            if (d == null || d.isEmpty() || !d.textured) continue;
            l.round.replay = d;
            byte[] gz = ReplayExport.export(l.round, d, net.minecraft.client.Minecraft.func_71410_x().func_110432_I().func_111285_a(), true);
            if (gz == null) continue;
            // zur Ansicht speichern, nicht nur hochladen
            java.nio.file.Files.write(new java.io.File(net.minecraft.client.Minecraft.func_71410_x().field_71412_D, "replay-test.json.gz").toPath(), gz);
            // afterRound applies its usual checks, so the replay is only uploaded when the module
            // is on, the profile public and replays enabled.
            afterRound(l.round);
            return e.id + " " + e.map + " " + gz.length + " B";
        }
        return "keine Runde mit 3D-Daten";
    }

    /** Verpackt eine Runde zur Ansicht in replay-test.json.gz. */
    public static String debugExportRound(AiCoach.RoundLog r) throws Exception {
        // Always exports with anonymising on; a null round or failed export reports "keine
        // 3D-Daten".
        byte[] gz = r == null ? null : ReplayExport.export(r, r.replay,
                net.minecraft.client.Minecraft.func_71410_x().func_110432_I().func_111285_a(), true);
        if (gz == null) return "keine 3D-Daten";
        java.nio.file.Files.write(new java.io.File(net.minecraft.client.Minecraft.func_71410_x().field_71412_D, "replay-test.json.gz").toPath(), gz);
        return gz.length + " B";
    }

    /** Zeile für die Startseite. */
    public static String hubLine() {
        // An offline friends server takes priority over the public or private state.
        if (FriendsOnline.serverOffline()) return tr("Server offline · pausiert", "Server offline · paused");
        return PUBLIC.on() ? tr("Öffentlich · Link teilen", "Public · share your link") : tr("Profil privat", "Profile private");
    }

    /**
     * With the token cleared, every upload path here stops at its empty-token check.
     */
    public static void debugResetToken() { FriendsOnline.TOKEN.set(""); }

    /** Für Tests: direkt auf einen lokalen Server zeigen, ohne den normalen Anmeldeweg. */
    public static void debugPublic(String server) {
        // Points the friends server at the given address, makes the profile public and forces an
        // upload on the next tick.
        FriendsOnline.debugServer(server, "Nico");
        PUBLIC.set(true);
        nextUpload = 0;
    }

    /**
     * Shows the status text and only whether a token exists, never the token itself.
     */
    public static String debugStatus() { return status + " | token=" + !FriendsOnline.TOKEN.get().isEmpty(); }
    public static String debugFields() { return fields().toString(); }
}
