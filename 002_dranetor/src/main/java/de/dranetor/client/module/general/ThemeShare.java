/*
 * Shares a single custom UI theme through the Ascend web server. share() POSTs the theme's
 * exported JSON and gets back an eight-character code, which it copies to the clipboard and posts
 * to chat with an "ASC-T" prefix. loadClipboard() or preview() fetch a code's theme data into the
 * pending pair. applyPending() imports that pending theme and reports the use back to the server.
 * Every network call runs on its own thread, and results reach the UI through the volatile
 * lastStatus string or through chat tasks passed to func_152344_a.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.gui.menu.CustomThemes;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;

/**
 * Share ONE UI theme via a short ASC-T code.
 */
public final class ThemeShare {
    /** Copy-friendly theme-code prefix shown in the chat link. */
    public static final String PREFIX = "ASC-T";

    /**
     * Only static members, so the class is never instantiated.
     */
    private ThemeShare() { }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /**
     * Written from worker threads and read elsewhere; volatile makes the newest message visible to
     * other threads, and "" means nothing to show yet.
     */
    public static volatile String lastStatus = "";
    /**
     * The preview worker sets pending together with pendingCode; applyPending clears only pending,
     * so pendingCode keeps the last previewed code.
     */
    private static volatile JsonObject pending;
    private static volatile String pendingCode;

    /** Uploads the theme and posts a clickable ASC-T code (copied to clipboard) into chat. */
    public static void share(final CustomThemes.Spec s) {
        // Both the server base and the friends token are required; when either is empty, nothing
        // is sent.
        final String base = AscendWeb.base(), token = FriendsOnline.TOKEN.get();
        if (base.isEmpty() || token.isEmpty()) {
            chat("§h" + tr("Kein Ascend-Server eingetragen (Freunde online → Freunde-Server)",
                           "No Ascend server set (Friends online → friends server)")); return;
        }
        // The UUID and the body are built on the calling thread before the worker starts.
        final String uuid = FriendsOnline.myUuid(Minecraft.func_71410_x());
        final byte[] body = CustomThemes.exportJson(s).toString().getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes, not characters, so non-ASCII theme names reach it sooner.
        if (body.length > 4096) { chat("§h" + tr("Theme-Code zu groß (über 4 KB).", "Theme code too large (over 4 KB).")); return; }
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(base + "/api/themecode?uuid="
                        + URLEncoder.encode(uuid, "UTF-8") + "&token=" + URLEncoder.encode(token, "UTF-8"))
                        .openConnection();
                c.setConnectTimeout(5000); c.setReadTimeout(15000); c.setDoOutput(true);
                c.setRequestMethod("POST"); c.setRequestProperty("Content-Type", "application/json");
                // Fixed-length streaming sends a Content-Length of exactly body.length instead of
                // buffering the body.
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = c.getOutputStream()) { os.write(body); }
                int code = c.getResponseCode();
                // Only a 200 response is parsed; any other status leaves r null and falls into the
                // failure message.
                JsonObject r = code == 200 ? new JsonParser().parse(read(c.getInputStream())).getAsJsonObject() : null;
                // A 200 reply without a "code" key also counts as a failure, and it shows as "HTTP
                // 200".
                if (r == null || !r.has("code")) {
                    chat("§h" + (code == 429 ? tr("Bitte kurz warten und noch einmal.", "Please wait a moment and try again.")
                            : tr("Veröffentlichen fehlgeschlagen (HTTP ", "Publishing failed (HTTP ") + code + ")."));
                    return;
                }
                final String codeStr = r.get("code").getAsString();
                // The clipboard write and the chat line are passed as a task to func_152344_a; a
                // clipboard error is swallowed so the chat line is still posted.
                Minecraft.func_71410_x().func_152344_a(() -> {
                    try { Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                            new StringSelection(PREFIX + codeStr), null); } catch (Exception ignored) { }
                    ChatComponentText t = SignalText.component("§8» §d[Theme] §r"
                            + tr("Dein Code: ", "Your code: ") + "§e§l" + PREFIX + codeStr + " §7"
                            + tr("(kopiert)", "(copied)") + " §8– ");
                    ChatComponentText how = SignalText.component("§7"
                            + tr("Freunde laden ihn mit ", "Friends load it with ")
                            + "§f/client themecode laden " + codeStr);
                    // Clicking the hint puts the load command with the bare code (no ASC-T) into
                    // the chat input rather than running it.
                    how.func_150255_a(new ChatStyle().func_150241_a(
                            new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/client themecode laden " + codeStr)));
                    lastStatus = "§g" + tr("Code kopiert: ", "Code copied: ") + "§f§l" + PREFIX + codeStr;
                    // With no player present, no chat line is posted, but lastStatus still holds
                    // the copied code.
                    if (Minecraft.func_71410_x().field_71439_g != null)
                        Minecraft.func_71410_x().field_71439_g.func_145747_a(t.func_150257_a(how));
                });
            } catch (Exception e) {
                // Any exception in the worker, including a malformed JSON reply, is reported as
                // the server being unreachable.
                chat("§h" + tr("Veröffentlichen fehlgeschlagen – Server nicht erreichbar.", "Publishing failed – server not reachable."));
            }
        }, "Ascend-ThemeCode").start();
    }

    /** Loads a theme code FROM the clipboard -> previews it, applies on "Übernehmen". */
    public static void loadClipboard() {
        String clip = GuiScreen.func_146277_j();
        // The text is uppercased and every "ASC-T" is removed, then the first word-bounded run of
        // eight characters without I, O, 0 or 1 is taken; "asc-tk7m2qxf4" becomes "K7M2QXF4", and
        // a nine-character run does not match.
        Matcher m = Pattern.compile("(?:ASC-T)?\\b([A-HJ-NP-Z2-9]{8})\\b").matcher(
                clip == null ? "" : clip.toUpperCase(java.util.Locale.ROOT).replace("ASC-T", ""));
        if (!m.find()) { lastStatus = "§h" + tr("Kein Theme-Code in der Zwischenablage (z. B. ASC-TK7M2QXF4).",
                "No theme code on the clipboard (e.g. ASC-TK7M2QXF4).");
            return; }
        preview(m.group(1));
    }

    /** Looks up a code and stores it as 'pending' (preview); applyPending() imports it. */
    public static void preview(String code) {
        // Trims and uppercases the input and removes one leading ASC-T; the check below accepts
        // any letter A–Z plus the digits 2–9.
        final String c = code == null ? "" : code.trim().toUpperCase(java.util.Locale.ROOT).replaceFirst("^ASC-T", "");
        if (!c.matches("[A-Z2-9]{8}")) { lastStatus = "§h" + tr("Code fehlt oder ungültig: ASC-TABC123XY", "Code missing or invalid: ASC-TABC123XY"); return; }
        final String base = AscendWeb.base();
        // A lookup needs only the server base, not the friends token.
        if (base.isEmpty()) { lastStatus = "§h" + tr("Kein Ascend-Server eingetragen.", "No Ascend server set."); return; }
        new Thread(() -> {
            try {
                HttpURLConnection h = (HttpURLConnection) new URL(base + "/api/themecode/" + c).openConnection();
                h.setConnectTimeout(5000); h.setReadTimeout(15000);
                // Any status other than 200 is reported as an unknown code.
                if (h.getResponseCode() != 200) { lastStatus = "§h" + tr("Diesen Code gibt es nicht.", "This code doesn't exist."); return; }
                JsonObject r = new JsonParser().parse(read(h.getInputStream())).getAsJsonObject();
                // The theme itself is the "data" object; "by" and "n" only feed the preview text
                // and fall back to "?".
                pending = r.getAsJsonObject("data"); pendingCode = c;
                String by = r.has("by") ? r.get("by").getAsString() : "?";
                String name = pending.has("n") ? pending.get("n").getAsString() : "?";
                lastStatus = "§e" + tr("Vorschau „", "Preview “") + name + tr("“ von ", "” by ") + by + " §8– "
                        + tr("„Übernehmen“ klicken", "click “Apply”");
            } catch (Exception e) { lastStatus = "§h"
                    + tr("Laden fehlgeschlagen – Server nicht erreichbar.", "Loading failed – server not reachable."); }
        }, "Ascend-ThemeCode").start();
    }

    /** Imports the previewed theme as a new custom theme + counts the use. */
    public static void applyPending() {
        // Reads the pending pair into locals once, so the rest of the method works on a single
        // snapshot.
        JsonObject data = pending; String code = pendingCode;
        if (data == null) { lastStatus = "§h" + tr("Erst einen Code laden (Vorschau).", "Load a code first (preview)."); return; }
        CustomThemes.Spec s = CustomThemes.importJson(data);
        // A null result from importJson is reported as the ten-theme limit, and pending stays set
        // so the import can be retried.
        if (s == null) { lastStatus = "§h" + tr("Schon 10 eigene Themes – erst eins löschen.", "Already 10 custom themes – delete one first."); return; }
        lastStatus = "§g" + tr("Theme „", "Theme “") + s.name + tr("“ übernommen.", "” added.");
        pending = null;
        final String base = AscendWeb.base();
        // Counting the use is best effort: the POST has an empty body, getResponseCode() is read
        // only to complete the request, and failures are ignored after success has already been
        // reported.
        if (code != null && !base.isEmpty()) new Thread(() -> {
            try {
                HttpURLConnection h = (HttpURLConnection) new URL(base + "/api/themecode/" + code + "/use").openConnection();
                h.setConnectTimeout(5000); h.setReadTimeout(8000); h.setRequestMethod("POST"); h.setFixedLengthStreamingMode(0); h.setDoOutput(true);
                h.getOutputStream().close(); h.getResponseCode();
            } catch (Exception ignored) { }
        }, "Ascend-ThemeCode-Use").start();
    }

    /** Self-test: one round trip of a temp theme + limit checks. */
    public static String debugRoundTrip() {
        // Creates a temporary theme with hue1 = 123, exports it, deletes it, re-imports it and
        // checks that the hue survived. It then fills the list to the limit and expects both
        // create() and importJson() to refuse. Returns a German summary with the JSON length.
        try {
            CustomThemes.Spec s = CustomThemes.create();
            if (s == null) return "FEHLER: 10er-Limit schon vorher erreicht";
            s.name = "ThemeShare-Test";
            s.hue1 = 123;
            s.changed();
            JsonObject exported = CustomThemes.exportJson(s);
            CustomThemes.remove(s);
            // The count is taken after the test theme is removed, so it reports how many themes
            // existed before the test.
            int before = CustomThemes.all().size();
            CustomThemes.Spec back = CustomThemes.importJson(exported);
            boolean roundTripOk = back != null && back.hue1 == 123;
            CustomThemes.remove(back);
            java.util.List<CustomThemes.Spec> made = new java.util.ArrayList<>();
            // The create() null check stops the loop even if full() never turns true.
            while (!CustomThemes.full()) { CustomThemes.Spec m = CustomThemes.create(); if (m == null) break; made.add(m); }
            boolean limitOk = CustomThemes.create() == null && CustomThemes.importJson(exported) == null;
            for (CustomThemes.Spec m : made) CustomThemes.remove(m);
            return "ThemeShare: Hin-und-zurück " + (roundTripOk ? "OK" : "FEHLER")
                    + ", 10er-Limit " + (limitOk ? "OK" : "FEHLER") + " (vorher " + before + " Themes), "
                    + exported.toString().length() + " Zeichen";
        } catch (Exception e) { return "FEHLER " + e; }
    }

    /**
     * Reads until read() returns 0 or -1 and decodes the collected bytes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Sets lastStatus right away on the calling thread; the chat line goes through func_152344_a
     * and is posted only when a player exists.
     */
    private static void chat(final String msg) {
        lastStatus = msg;
        Minecraft.func_71410_x().func_152344_a(() -> {
            Minecraft m = Minecraft.func_71410_x();
            if (m.field_71439_g != null) m.field_71439_g.func_145747_a(SignalText.component("§8» §d[Theme] §r" + msg));
        });
    }
}
