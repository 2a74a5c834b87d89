/*
 * Builds a JSON snapshot of the HUD element layouts, the on/off state of the modules that own HUD
 * elements, and the crosshair module's shareable settings. It uploads that snapshot to the Ascend
 * server to get a short code, and applies a fetched snapshot back onto the live modules. Sharing
 * runs export, checks the 4096-byte limit, then posts on a background thread. Loading goes through
 * loadClipboard or preview, which park the fetched payload in the volatile pending fields, and
 * then applyPending, which calls apply. Before changing anything, apply copies settings.json to a
 * backup that undo restores. Users see results through the shared lastStatus string and, when a
 * player exists, through chat.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ColorSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.Setting;
import de.dranetor.client.setting.SliderSetting;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;

/**
 * HUD-Code: teile dein gesamtes HUD-Layout (+ Fadenkreuz) als 8-stelligen
 * Ascend-Code und lade fremde Codes. Der Server speichert den Payload unter
 * einem kurzen Code.
 * Übernehmen legt automatisch eine Sicherung an (Rückgängig).
 */
public final class HudShare {

    /**
     * Only static members; the class is never instantiated.
     */
    private HudShare() {}

    // --- Code erzeugen -----------------------------------------------------
    /** Deutsch/Englisch passend zur gewählten Client-Sprache. */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    /** Nur sichtbare, gespeicherte Einstellungen einfacher Typen gehören in geteilten Code. */
    private static boolean shareable(Setting<?> s) {
        // export and apply both filter through this, so a setting left out of a code is also never
        // overwritten by one.
        return !s.isHidden() && s.persists()
                && (s instanceof BoolSetting || s instanceof SliderSetting
                || s instanceof ModeSetting || s instanceof ColorSetting);
    }

    /** IDs aller Module, die HUD-Elemente besitzen. */
    private static Set<String> hudModuleIds() {
        // LinkedHashSet keeps the order of ModuleManager.all() and drops a repeated id.
        Set<String> ids = new LinkedHashSet<>();
        for (Module m : ModuleManager.all()) {
            if (!m.hudElements().isEmpty()) ids.add(m.id);
        }
        return ids;
    }

    /**
     * The root carries format version 1 plus the sections hud, hudModules, summary and, only if a
     * crosshair module exists, crosshair; apply reads the first three of these.
     */
    static JsonObject export() {
        JsonObject root = new JsonObject();
        root.addProperty("v", 1);
        JsonObject hud = new JsonObject();
        // Only the displays of modules that are on: all of them would pass the 4 KB limit.
        for (Module m : ModuleManager.all()) if (m.isEnabled()) for (HudElement h : m.hudElements()) {
            // JsonObject.add replaces an existing key, so if two enabled modules have elements
            // with the same id, the later one wins.
            hud.add(h.id, h.toJson());
        }
        root.add("hud", hud);
        // An/Aus-Zustand der HUD-Module
        JsonObject mods = new JsonObject();
        // Counts enabled HUD modules for the summary's hudOn field.
        int modsOn = 0;
        for (String id : hudModuleIds()) {
            Module m = ModuleManager.byId(id);
            // apply skips the same modules, since without an enabled setting they cannot be
            // switched either way.
            if (m == null || m.enabledSetting() == null) continue;
            boolean on = m.isEnabled();
            // Disabled modules are written as false, so applying the code switches them off even
            // though their elements are not in the hud section.
            mods.addProperty(id, on);
            if (on) modsOn++;
        }
        root.add("hudModules", mods);
        // Fadenkreuz samt seinen Moduleinstellungen (Stil, Farbe, …)
        Module cross = ModuleManager.byId("crosshair");
        // The "-" placeholders stay when there is no crosshair module or it has no shareable style
        // or color setting.
        String crossStyle = "-", crossColor = "-";
        boolean crossOn = false;
        if (cross != null) {
            JsonObject c = new JsonObject();
            crossOn = cross.isEnabled();
            c.addProperty("e", crossOn);
            JsonObject so = new JsonObject();
            for (Setting<?> s : cross.settings()) {
                if (!shareable(s)) continue;
                JsonElement v = s.toJson();
                if (v == null) continue;
                so.add(s.id, v);
                // String.valueOf gives the JSON text, so a string value keeps its quotes, e.g.
                // "dot" becomes \"dot\"; the summary lines strip them again.
                if (s.id.equals("style")) crossStyle = String.valueOf(v);
                else if (s.id.equals("color")) crossColor = String.valueOf(v);
            }
            c.add("s", so);
            root.add("crosshair", c);
        }
        // Kurzinfo für die Vorschau
        JsonObject sum = new JsonObject();
        // Number of distinct element ids written, i.e. elements of enabled modules after
        // duplicates collapse.
        sum.addProperty("hud", hud.entrySet().size());
        sum.addProperty("hudOn", modsOn);
        sum.addProperty("crosshair", crossOn);
        sum.addProperty("crosshairStyle", crossStyle.replace("\"", ""));
        sum.addProperty("crosshairColor", crossColor.replace("\"", ""));
        root.add("summary", sum);
        return root;
    }

    // --- Code anwenden -------------------------------------------------------
    /**
     * Wendet einen HUD-Code an. Vorher wird eine Sicherung gezogen
     * (settings-vor-hudcode.json), damit „Rückgängig“ das vorige Layout
     * zurückholt. Elemente oder Module, die der Code nicht enthält, behalten
     * ihren aktuellen Zustand. Gibt die Zahl der positionierten HUD-Elemente zurück.
     */
    static int apply(JsonObject root) throws Exception {
        // Saving first makes settings.json match the in-memory state before it is copied, so the
        // backup holds the layout as it is right now and not the last saved one.
        File cur = new File(ClientConfig.dir(), "settings.json");
        ClientConfig.save();
        // REPLACE_EXISTING keeps a single backup; a second apply overwrites it with the state
        // after the first, so undo only goes back one step.
        Files.copy(cur.toPath(),
                new File(ClientConfig.dir(), "settings-vor-hudcode.json").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        int n = 0;
        // A missing or non-object section becomes an empty object, so that part of the code simply
        // changes nothing.
        JsonObject hud = root.has("hud") && root.get("hud").isJsonObject()
                ? root.getAsJsonObject("hud") : new JsonObject();
        // Iterates the local elements, not the code's keys: ids in the code that exist nowhere
        // locally are ignored. Example: a code with 5 elements, 3 of which exist here, returns 3.
        for (HudElement h : ModuleManager.hudElements()) {
            if (hud.has(h.id) && hud.get(h.id).isJsonObject()) {
                h.fromJson(hud.getAsJsonObject(h.id));
                n++;
            }
        }
        // HUD-Module an/aus – unbekannte IDs werden übersprungen
        JsonObject mods = root.has("hudModules") && root.get("hudModules").isJsonObject()
                ? root.getAsJsonObject("hudModules") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : mods.entrySet()) {
            Module m = ModuleManager.byId(e.getKey());
            if (m == null || m.enabledSetting() == null) continue;
            boolean want = e.getValue().getAsBoolean();
            // setEnabled is only called on a real change, so modules already in the wanted state
            // are not toggled again.
            if (m.isEnabled() != want) m.setEnabled(want);
        }
        // Fadenkreuz an/aus + Moduleinstellungen (kaputte Werte werden
        // übersprungen und bleiben beim vorigen)
        if (root.has("crosshair") && root.get("crosshair").isJsonObject()) {
            JsonObject c = root.getAsJsonObject("crosshair");
            Module cross = ModuleManager.byId("crosshair");
            if (cross != null) {
                // The crosshair's e flag follows the same rule as hudModules: only applied when
                // the module has an enabled setting and the state differs.
                if (c.has("e") && cross.enabledSetting() != null && cross.isEnabled() != c.get("e").getAsBoolean())
                    cross.setEnabled(c.get("e").getAsBoolean());
                JsonObject so = c.has("s") && c.get("s").isJsonObject()
                        ? c.getAsJsonObject("s") : new JsonObject();
                for (Setting<?> s : cross.settings()) {
                    if (!shareable(s) || !so.has(s.id)) continue;
                    try {
                        s.fromJson(so.get(s.id));
                    } catch (RuntimeException ex) {
                        BwLog.LOG.warn(
                                "HUD-Code: Fadenkreuz." + s.id + " übersprungen");
                    }
                }
            }
        }
        // The second save persists the applied state, leaving settings.json with the new layout
        // and the backup with the old one.
        ClientConfig.save();
        return n;
    }

    /** Lädt das HUD-Layout als Code hoch, kopiert den Code und zeigt ihn im Chat. */
    public static void share() {
        // Both the server base and the friends token must be non-empty; the token is sent with the
        // upload.
        String server = AscendWeb.base();
        String token = FriendsOnline.TOKEN.get();
        if (server.isEmpty() || token.isEmpty())
            { chat("\u00A7h" + tr("Kein Ascend-Server eingetragen (Freunde online → Freunde-Server)", "No Ascend server set (Friends online → friends server)")); return; }
        // uuid and body are built on the calling thread, so export reads module state before the
        // worker thread starts.
        final String uuid = FriendsOnline.myUuid(Minecraft.func_71410_x());
        final byte[] body = export().toString().getBytes(StandardCharsets.UTF_8);
        // The limit is on UTF-8 bytes, so non-ASCII text in settings counts more than its
        // character count.
        if (body.length > 4096) { // Größenlimit 4 KB
            chat("§h" + tr("HUD-Code zu groß (über 4 KB) – zu viele eigene Themes/Elemente?", "HUD code too large (over 4 KB) – too many custom elements?")); return;
        }

        new Thread(() -> {
            try {
                // uuid and token travel URL-encoded in the query string; the JSON layout is the
                // request body.
                HttpURLConnection c = (HttpURLConnection) new URL(
                        server + "/api/hudcode?uuid=" + URLEncoder.encode(uuid, "UTF-8")
                                + "&token=" + URLEncoder.encode(token, "UTF-8")).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(15000);
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json");
                // Fixed-length streaming sends exactly body.length bytes, which must match what is
                // written below.
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = c.getOutputStream()) { os.write(body); }
                int code = c.getResponseCode();
                // Only a 200 response is parsed. Status 429 gets the wait message; any other
                // status is shown with its number, e.g. 500 gives "Sharing failed (HTTP 500)."
                JsonObject r = code == 200 ? new JsonParser()
                        .parse(read(c.getInputStream())).getAsJsonObject() : null;
                if (r == null || !r.has("code")) {
                    chat("§h" + (code == 429 ? tr("Bitte kurz warten und noch einmal.", "Please wait a moment and try again.")
                            : tr("Teilen fehlgeschlagen (HTTP ", "Sharing failed (HTTP ") + code + ").")); return;
                }
                // The clipboard gets the code with an ASC- prefix, which loadClipboard and preview
                // both accept and strip.
                String sc = r.get("code").getAsString();
                // Zurück auf den Spiel-Thread für Zwischenablage und Chat
                Minecraft.func_71410_x().func_152344_a(() -> {
                    try {
                        // A clipboard failure is swallowed so the chat message and status line
                        // still appear.
                        Toolkit.getDefaultToolkit().getSystemClipboard()
                                .setContents(new StringSelection("ASC-" + sc), null);
                    } catch (Exception ignored) {}
                    // Klickbar: schlägt den Lade-Befehl für diesen Code vor
                    ChatComponentText t = SignalText.component("§8» §b[HUD-Code] §r" + tr("Dein Code: ", "Your code: ") + "§e§lASC-" + sc + " §7" + tr("(kopiert)", "(copied)") + " §8– ");
                    ChatComponentText how = SignalText.component("§7" + tr("Freunde laden ihn mit ", "Friends load it with ") + "§f/client hudcode laden " + sc);
                    how.func_150255_a(new ChatStyle().func_150241_a(
                            new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/client hudcode laden " + sc)));
                    // Set even when no player exists, so the status line shows the code regardless
                    // of chat.
                    lastStatus = "§g" + tr("Code kopiert: ", "Code copied: ") + "§f§lASC-" + sc;
                    if (Minecraft.func_71410_x().field_71439_g != null)
                        Minecraft.func_71410_x().field_71439_g.func_145747_a(t.func_150257_a(how));
                });
            } catch (Exception e) {
                // Any failure here, including a 200 body that is not a JSON object, ends up as the
                // unreachable-server message.
                chat("§h" + tr("Teilen fehlgeschlagen – Server nicht erreichbar.", "Sharing failed – server not reachable."));
            }
        }, "Ascend-HudCode").start();
    }

    // --- Laden (Code aus Chat oder Zwischenablage → Vorschau → Übernehmen) ---
    /** Statuszeile für die Anzeige außerhalb des Chats. */
    public static volatile String lastStatus = "";
    /**
     * Written by preview's worker thread and read and cleared by applyPending; volatile so the
     * other thread sees the newest value.
     */
    private static volatile JsonObject pending;
    /**
     * The code of the current preview; used only to report usage after a successful apply.
     */
    private static volatile String pendingCode;

    /** Liest einen Code aus der Zwischenablage und zeigt die Vorschau. */
    public static void loadClipboard() {
        String clip = GuiScreen.func_146277_j();
        Matcher m = Pattern.compile(
                "(?:ASC-)?\\b([A-HJ-NP-Z2-9]{8})\\b")
                .matcher(clip == null ? "" : clip.toUpperCase(Locale.ROOT));
        if (!m.find()) {
            lastStatus = "§h" + tr("Kein HUD-Code in der Zwischenablage (z. B. ASC-K7M2QXF4).", "No HUD code on the clipboard (e.g. ASC-K7M2QXF4).");
            return;
        }
        // group(1) is the bare code without the prefix.
        preview(m.group(1));
    }

    /** Holt den Code vom Server und zeigt eine Kurz-Vorschau (mit „Übernehmen“). */
    public static void preview(String code) {
        // Trims, uppercases and drops one leading ASC-; the check below accepts all letters A–Z
        // and digits 2–9, so hand-typed codes pass a wider set than the clipboard search.
        final String c = code == null ? "" : code.trim().toUpperCase(Locale.ROOT)
                .replaceFirst("^ASC-", "");
        if (!c.matches("[A-Z2-9]{8}")) {
            lastStatus = "§h" + tr("Code fehlt oder ungültig: ASC-ABC123XY", "Code missing or invalid: ASC-ABC123XY");
            return;
        }
        String server = AscendWeb.base();
        if (server.isEmpty()) { lastStatus = "§h" + tr("Kein Ascend-Server eingetragen.", "No Ascend server set."); return; }
        new Thread(() -> {
            try {
                HttpURLConnection h = (HttpURLConnection) new URL(
                        server + "/api/hudcode/" + c).openConnection();
                h.setConnectTimeout(5000);
                h.setReadTimeout(15000);
                // Any status other than 200 is reported as a code that does not exist.
                if (h.getResponseCode() != 200) { lastStatus = "§h" + tr("Diesen Code gibt es nicht.", "This code doesn't exist."); return; }
                JsonObject r = new JsonParser()
                        .parse(read(h.getInputStream())).getAsJsonObject();
                // A new preview replaces any earlier one, so Apply always uses the last code
                // fetched.
                pending = r.getAsJsonObject("data");
                pendingCode = c;
                String by = r.has("by") ? r.get("by").getAsString() : "?";
                JsonObject sum = pending.has("summary")
                        ? pending.getAsJsonObject("summary") : new JsonObject();
                // Example: summary {hud: 4, crosshair: true, crosshairStyle: "dot"} shows "4 HUD
                // displays, crosshair dot"; with crosshair false or absent it shows "off".
                lastStatus = "§e" + tr("Vorschau von ", "Preview by ") + by + "§7: "
                        + (sum.has("hud") ? sum.get("hud").getAsInt() : 0) + " " + tr("HUD-Anzeigen, Fadenkreuz ", "HUD displays, crosshair ")
                        + (sum.has("crosshair") && sum.get("crosshair").getAsBoolean()
                        ? sum.get("crosshairStyle").getAsString() : tr("aus", "off"))
                        + " §8– " + tr("„Übernehmen“ klicken", "click “Apply”");
            } catch (Exception e) {
                lastStatus = "§h" + tr("Laden fehlgeschlagen – Server nicht erreichbar.", "Loading failed – server not reachable.");
            }
        }, "Ascend-HudCode").start();
    }

    /** Wendet die zuletzt geladene Vorschau an (mit Sicherung). */
    public static void applyPending() {
        // Both volatile fields are read once into locals so a preview finishing meanwhile cannot
        // swap the data partway through.
        JsonObject data = pending;
        String code = pendingCode;
        if (data == null) { lastStatus = "§h" + tr("Erst einen Code laden (Vorschau).", "Load a code first (preview)."); return; }
        try {
            int n = apply(data);
            lastStatus = "§g" + tr("HUD-Code übernommen ", "HUD code applied ") + "§7(" + n + tr(" Anzeigen positioniert)", " displays positioned)");
            // Cleared only after apply succeeds, so a failed apply can be retried with the same
            // preview.
            pending = null;
            // Nutzung des Codes beim Server melden
            String server = AscendWeb.base();
            // Usage is reported only after a successful apply, on its own thread; its result and
            // errors are ignored.
            if (code != null && !server.isEmpty()) new Thread(() -> {
                try {
                    HttpURLConnection h = (HttpURLConnection) new URL(
                            server + "/api/hudcode/" + code + "/use").openConnection();
                    h.setConnectTimeout(5000);
                    h.setReadTimeout(8000);
                    h.setRequestMethod("POST");
                    // An empty POST: length 0, the output stream is closed right away, and
                    // getResponseCode sends the request and waits for the answer.
                    h.setFixedLengthStreamingMode(0);
                    h.setDoOutput(true);
                    h.getOutputStream().close();
                    h.getResponseCode();
                } catch (Exception ignored) {}
            }, "Ascend-HudCode-Use").start();
        } catch (Exception e) {
            lastStatus = "§h" + tr("Übernehmen fehlgeschlagen: ", "Applying failed: ") + e.getMessage();
        }
    }

    /** Stellt die Sicherung von vor dem letzten Laden wieder her. */
    public static void undo() {
        // The backup file is left in place, so undo can be repeated and keeps returning to the
        // same state.
        File backup = new File(ClientConfig.dir(), "settings-vor-hudcode.json");
        if (!backup.isFile()) { lastStatus = "§h" + tr("Keine Sicherung vorhanden.", "No backup found."); return; }
        try {
            Files.copy(backup.toPath(),
                    new File(ClientConfig.dir(), "settings.json").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            // Reloading after the copy makes the restored file take effect; the save then writes
            // that state out again.
            ClientConfig.reload();
            ClientConfig.save();
            lastStatus = "§g" + tr("Voriges HUD-Layout ist zurück.", "Previous HUD layout is back.");
        } catch (Exception e) {
            lastStatus = "§h" + tr("Wiederherstellen fehlgeschlagen: ", "Restore failed: ") + e.getMessage();
        }
    }

    /** Selbsttest (ohne Netzwerk): exportieren → Element verschieben → anwenden → alter Stand zurück. */
    public static String debugRoundTrip() {
        try {
            // Ausgangsstand merken; undo() stellt ihn am Ende wieder her
            ClientConfig.save();
            // The bytes are read after saving, so they are the exact starting state the test later
            // installs as the backup.
            byte[] orig = Files.readAllBytes(new File(ClientConfig.dir(), "settings.json").toPath());
            HudElement first = null; // the first display that a code carries: one of a module that is on
            // Picks the first element of the first enabled module that has elements, which is sure
            // to be part of the exported code.
            for (Module m : ModuleManager.all()) if (first == null && m.isEnabled() && !m.hudElements().isEmpty()) first = m.hudElements().get(0);
            float oldFx = first == null ? 0f : first.fx;
            Module cross = ModuleManager.byId("crosshair");
            boolean oldCrossOn = cross != null && cross.isEnabled();
            // Fadenkreuz an exportieren → muss nach dem Anwenden wieder an sein
            if (cross != null && cross.enabledSetting() != null) cross.setEnabled(true);
            // Position nach dem Export verschieben, das Anwenden muss sie zurücksetzen
            JsonObject a = export();
            // Moves by 0.2 in whichever direction stays inside 0–1: oldFx 0.3 gives 0.5, oldFx 0.9
            // gives 1.1 > 1, so 0.7.
            float target = oldFx + 0.2f > 1f ? oldFx - 0.2f : oldFx + 0.2f;
            if (first != null) first.fx = Math.max(0f, Math.min(1f, target));
            // Switched off after the export, so apply has to turn it back on for crossOk to hold.
            if (cross != null && cross.enabledSetting() != null) cross.setEnabled(false);
            apply(a);
            // apply() sichert den Stand nach den Teständerungen; der Ausgangsstand wird als Sicherung gesetzt
            Files.write(new File(ClientConfig.dir(), "settings-vor-hudcode.json").toPath(), orig);
            // A tolerance of 0.001 absorbs float rounding through the JSON round trip.
            boolean posOk = first == null || Math.abs(first.fx - oldFx) < 0.001f;
            boolean crossOk = cross == null || cross.isEnabled();
            undo();
            // undo restored the original bytes, so the crosshair must be back to its state from
            // before the test.
            boolean undoOk = cross == null || cross.isEnabled() == oldCrossOn;
            return "HUD-Code: Position " + (posOk ? "OK" : "FEHLER")
                    + ", Fadenkreuz " + (crossOk ? "OK" : "FEHLER")
                    + ", Rückgängig " + (undoOk ? "OK" : "FEHLER")
                    + ", " + a.toString().length() + " Zeichen";
        } catch (Exception e) {
            return "FEHLER " + e;
        }
    }

    /** Zeigt im Chat eine Erklärung mit klickbarem „Teilen“-Button. */
    public static void help() {
        ChatComponentText t = SignalText.component("§8» §b[HUD-Code] §7" + tr("Dein HUD-Layout und Fadenkreuz als Code teilen: ", "Share your HUD layout and crosshair as a code: "));
        ChatComponentText s = SignalText.component("§g[" + tr("Teilen", "Share") + "]");
        s.func_150255_a(new ChatStyle().func_150241_a(
                new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/client hudcode teilen")));
        Minecraft.func_71410_x().field_71439_g.func_145747_a(t.func_150257_a(s));
    }

    /**
     * Collects every chunk until read returns end of stream and decodes once at the end, so UTF-8
     * characters split across reads stay intact.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void chat(String msg) {
        // Set at once on the calling thread; the chat line is queued and only shown if a player
        // exists by then.
        lastStatus = msg; // Statuszeile – muss unabhängig vom Chat funktionieren
        Minecraft.func_71410_x().func_152344_a(() -> {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g != null)
                mc.field_71439_g.func_145747_a(SignalText.component("§8» §b[HUD-Code] §r" + msg));
        });
    }
}
