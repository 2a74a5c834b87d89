/*
 * Turns the client's module settings, HUD element data, HUD layouts and modes, design options and
 * custom theme codes into one JSON tree, and applies such a tree back, either as a shareable setup
 * or as an account-bound cloud state. Sharing posts the export to the Ascend server on a
 * background thread. It then either sends a "[SETUP] code" invite to a friend or shows and copies
 * the returned code. Loading fetches a code into the static pending preview, which pendingChanges
 * and previewLines describe and applyPending applies. A non-cloud apply first copies settings.json
 * to settings-vor-setup.json, which undo copies back. The previewRequest counter ties load,
 * discardPreview and applyPending together, so a server answer is dropped once a newer load or a
 * discard has bumped it.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.HudLayouts;
import de.dranetor.client.core.HudModes;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.gui.FriendActionScreen;
import de.dranetor.client.gui.SetupReviewScreen;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.module.ClientModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;

/**
 * Teilen & Übernehmen: gesamtes Setup (Module + HUD-Positionen) als Code, plus
 * Freunde online-Karte. Vor dem Übernehmen wird die bisherige
 * Einstellungsdatei gesichert ({@code settings-vor-setup.json}) → Rückgängig.
 * Klare Einstellungen (id → Wert) und Koordinaten.
 */
public final class SetupShare {

    /**
     * All state and behaviour are static, so no instance is ever created.
     */
    private SetupShare() {}

    /**
     * Both strings are always evaluated; the English one is returned when Lang.english() is true,
     * otherwise the German one.
     */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /** Was in einem Setup landet: sichtbar, persistiert und Bool/Slider/Mode/Farbe. */
    private static boolean shareable(de.dranetor.client.setting.Setting<?> s) {
        // A setting qualifies only when it is visible, persisted and one of these four kinds; key
        // bindings are left out here, which is why cloudSetting adds them separately.
        return !s.isHidden() && s.persists()
            && (s instanceof de.dranetor.client.setting.BoolSetting
            || s instanceof de.dranetor.client.setting.SliderSetting
            || s instanceof de.dranetor.client.setting.ModeSetting
            || s instanceof de.dranetor.client.setting.ColorSetting);
    }

    /** Module, deren Werte nie geteilt/übernommen werden. */
    private static final java.util.List<String> PRIVATE = java.util.Arrays.asList(
            "friendsonline", "ascendweb", "discordrpc",
            "client", "updates", "trainingvoice", "phonehud", "menucursor");

    /**
     * Used by both export and apply, so a module left out of an export is also ignored on import
     * even if the JSON carries it. PRIVATE modules are always skipped; friends, discord and
     * streamoverlay are skipped only in cloud mode and do travel in shared setups.
     */
    private static boolean excluded(de.dranetor.client.core.Module m, boolean cloud) {
        String id = m.id;
        return PRIVATE.contains(id)
                || (cloud && ("friends".equals(id) || "discord".equals(id)
                        || "streamoverlay".equals(id)));
    }

    /**
     * Cloud mode takes everything shareable plus persisted KeySettings; for key settings there is
     * no isHidden check, so hidden key bindings are included too.
     */
    private static boolean cloudSetting(de.dranetor.client.setting.Setting<?> s) {
        return shareable(s)
                || (s instanceof de.dranetor.client.setting.KeySetting && s.persists());
    }

    /** Der vollständige accountgebundene Client-Zustand. */
    static JsonObject cloudSnapshot() { return export(true); }

    /** Gesamten aktuellen Zustand als JSON. */
    static JsonObject export() { return export(false); }

    /**
     * Builds "v" (2 for cloud, 1 otherwise), a "modules" map of id to {"e", "s"}, then "hud",
     * "hudLayouts", "hudModes", "design" and "themes". The cloud path adds CLOUD_DESIGN and
     * "collection" and returns early; only the shared path gets "summary". A module without an
     * enabled setting still gets an "s" object, possibly empty.
     */
    private static JsonObject export(boolean cloud) {
        JsonObject root = new JsonObject();
        root.addProperty("v", cloud ? 2 : 1);
        JsonObject mods = new JsonObject();
        for (de.dranetor.client.core.Module m : ModuleManager.all()) {
            if (excluded(m, cloud)) continue;
            JsonObject mo = new JsonObject();
            // "e" is written only for modules that have an enabled setting; apply checks the same
            // condition, so modules without a toggle are never switched.
            if (m.enabledSetting() != null) mo.addProperty("e", m.isEnabled());
            JsonObject so = new JsonObject();
            for (de.dranetor.client.setting.Setting<?> s : m.settings()) {
                if (cloud ? cloudSetting(s) : shareable(s)) {
                    JsonElement v = s.toJson();
                    // A null toJson result leaves the key missing, and apply then leaves that
                    // setting untouched.
                    if (v != null) so.add(s.id, v);
                }
            }
            mo.add("s", so);
            mods.add(m.id, mo);
        }
        root.add("modules", mods);

        JsonObject hud = new JsonObject();
        // Every HUD element is written, with no check of the excluded list or the owning module.
        for (HudElement h : ModuleManager.hudElements()) hud.add(h.id, h.toJson());
        root.add("hud", hud);
        // hudLayouts always comes from HudLayouts.cloudSnapshot, while hudModes switches between
        // the cloud snapshot and exportAll.
        root.add("hudLayouts", HudLayouts.cloudSnapshot());
        root.add("hudModes", cloud ? HudModes.cloudSnapshot() : HudModes.exportAll());

        // Design / Themes
        JsonObject design = new JsonObject();
        // Unlike module settings, results here are not filtered for null before being added.
        for (de.dranetor.client.setting.Setting<?> s : DESIGN) design.add(s.id, s.toJson());
        root.add("design", design);
        // Themes kommen als Code — dadurch reproduzieren sie sich auch beim Empfänger.
        JsonArray themes = new JsonArray();
        // Each theme travels as its code string; apply compares these same strings to skip themes
        // the receiver already has.
        for (de.dranetor.client.gui.menu.CustomThemes.Spec t : de.dranetor.client.gui.menu.CustomThemes.all())
            themes.add(new JsonPrimitive(de.dranetor.client.gui.menu.CustomThemes.code(t)));
        root.add("themes", themes);

        // THEME_MODE is in both DESIGN and CLOUD_DESIGN, so in cloud mode the second add replaces
        // the first entry under the same id. The early return keeps "summary" out of cloud
        // snapshots.
        if (cloud) {
            // Cloud-Zustand: zusätzliche Design-Optionen und die Sammlung.
            for (de.dranetor.client.setting.Setting<?> setting : CLOUD_DESIGN)
                design.add(setting.id, setting.toJson());
            root.add("collection", Rewards.cloudEquipment());
            return root;
        }

        // Kurzinfo für die Karte
        JsonObject sum = new JsonObject();
        // apply never reads "summary"; only the preview card side and debugRoundTrip use it.
        sum.addProperty("theme", de.dranetor.client.gui.menu.Design.mood().name);
        sum.addProperty("preset", ClientModule.DESIGN_PRESET.get());
        JsonArray on = new JsonArray();
        int hudN = 0;
        // Counts enabled modules and their HUD elements; for example, two enabled modules with 1
        // and 3 HUD elements give "hud": 4. Modules without an enabled setting are never counted.
        for (de.dranetor.client.core.Module m : ModuleManager.all()) {
            if (m.enabledSetting() == null || !m.isEnabled()) continue;
            on.add(new JsonPrimitive(m.name));
            hudN += m.hudElements().size();
        }
        sum.add("modules", on);
        sum.addProperty("hud", hudN);
        sum.addProperty("themes", themes.size());
        root.add("summary", sum);
        return root;
    }

    /** Die übertragbaren Design-Optionen. */
    private static final java.util.List<de.dranetor.client.setting.Setting<?>> DESIGN = java.util.Arrays.asList(
            ClientModule.DESIGN_PRESET, ClientModule.THEME_MODE, ClientModule.DESIGN_MOOD,
            ClientModule.DESIGN_CUSTOM, ClientModule.MENU_THEME, ClientModule.DESIGN_ROUND,
            ClientModule.DESIGN_MOTION, ClientModule.DESIGN_FX, ClientModule.FONT_FACE,
            ClientModule.MENU_LAYOUT, ClientModule.MENU_NAV, ClientModule.SIZE,
            ClientModule.MENU_EXPERT, ClientModule.TOOLTIPS, ClientModule.MENU_BG_ANIM,
            ClientModule.HUD_STYLE);

    /**
     * Read and written only in cloud mode. On apply these settings are set after DESIGN and
     * outside any try, so a failure here propagates to applyCloud's rollback.
     */
    private static final java.util.List<de.dranetor.client.setting.Setting<?>> CLOUD_DESIGN =
            java.util.Arrays.asList(
                    ClientModule.LANGUAGE,
                    ClientModule.THEME_MODE,
                    ClientModule.HUD_READABLE,
                    ClientModule.HUD_DOCK,
                    ClientModule.FONT_HUD,
                    ClientModule.FONT_MENU,
                    ClientModule.TEXT_SHADOW,
                    ClientModule.ANIMATIONS
            );

    /**
     * Snapshots the current cloud state and writes it atomically to settings-before-cloud.json,
     * then applies root inside ClientConfig.restoreCloud. If that throws, it applies the snapshot
     * the same way and rethrows the original exception, with any rollback failure attached as
     * suppressed. This path never touches settings-vor-setup.json, so undo does not revert a cloud
     * apply.
     */
    static void applyCloud(JsonObject root) throws Exception {
        // The same snapshot object serves as both the saved file and the in-memory rollback
        // source, so both hold identical state.
        JsonObject before = cloudSnapshot();
        JsonFiles.writeAtomic(ClientConfig.dataFile("settings-before-cloud.json"),
                before.toString());

        // Schlägt das Einspielen fehl, wird der vorherige Zustand wiederhergestellt.
        try {
            ClientConfig.restoreCloud(() -> {
                apply(root, true);
                return null;
            });
        } catch (Exception failure) {
            try {
                ClientConfig.restoreCloud(() -> {
                    apply(before, true);
                    return null;
                });
            }
            catch (Exception rollback) { failure.addSuppressed(rollback); }
            // The caller always sees the first failure, not the rollback's.
            throw failure;
        }
    }

    /** Übernimmt ein Setup-JSON; sichert vorher die alte Datei.
     *  Liefert, wie viele Module umgeschaltet wurden. */
    static int apply(JsonObject root) throws Exception { return apply(root, false); }

    /**
     * Returns how many modules actually flipped their enabled state. The order is: backup (shared
     * only), modules, HUD elements, layouts or modes, themes, design, then save (shared only).
     */
    private static int apply(JsonObject root, boolean cloud) throws Exception {
        File cur = new File(ClientConfig.dir(), "settings.json");
        // Backup der heutigen Werte → Rückgängig stellt genau DEN Stand her
        if (!cloud) {
            // Saving first makes the backup hold the live in-memory values rather than a stale
            // file. REPLACE_EXISTING means only the most recent apply can be undone.
            ClientConfig.save();
            java.nio.file.Files.copy(cur.toPath(),
                    new File(ClientConfig.dir(), "settings-vor-setup.json").toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }

        int n = 0;
        // Missing sections become empty objects, so a partial JSON simply changes less.
        JsonObject mods = root.has("modules") ? root.getAsJsonObject("modules") : new JsonObject();
        for (de.dranetor.client.core.Module m : ModuleManager.all()) {
            // Only fromJson failures of single settings are caught below; anything else thrown in
            // this method ends apply after the backup has already been written.
            if (excluded(m, cloud) || !mods.has(m.id)) continue;
            JsonObject mo = mods.getAsJsonObject(m.id);
            // Example: the module is enabled and the JSON says "e": false, so setEnabled(false)
            // runs and n becomes 1. If it was already disabled, nothing happens and nothing is
            // counted.
            if (mo.has("e") && m.enabledSetting() != null && m.isEnabled() != mo.get("e").getAsBoolean()) {
                m.setEnabled(mo.get("e").getAsBoolean());
                n++;
            }
            JsonObject so = mo.has("s") ? mo.getAsJsonObject("s") : new JsonObject();
            for (de.dranetor.client.setting.Setting<?> s : m.settings()) {
                // Gson compares JsonElements by structure, so a setting whose current JSON equals
                // the incoming value never gets fromJson called.
                if (!(cloud ? cloudSetting(s) : shareable(s))
                        || !so.has(s.id) || Objects.equals(s.toJson(), so.get(s.id))) continue;
                // A bad value for one setting is logged and skipped, and the remaining settings
                // still load.
                try { s.fromJson(so.get(s.id)); }
                catch (RuntimeException e) {
                    BwLog.LOG.warn("Setup: " + m.id + "." + s.id + " übersprungen");
                }
            }
        }

        JsonObject hud = root.has("hud") ? root.getAsJsonObject("hud") : new JsonObject();
        for (HudElement h : ModuleManager.hudElements()) {
            // Only object values are applied; ids with no matching HUD element are ignored.
            if (hud.has(h.id) && hud.get(h.id).isJsonObject()) h.fromJson(hud.getAsJsonObject(h.id));
        }
        // hudLayouts takes precedence: hudModes is read only when the JSON has no object under
        // hudLayouts. In cloud mode, HudModes.restoreCloud is used only when "collection" is
        // present; otherwise it falls back to importAll.
        if (root.has("hudLayouts") && root.get("hudLayouts").isJsonObject()) {
            if (cloud) {
                HudLayouts.restoreCloud(root.getAsJsonObject("hudLayouts"));
            } else {
                HudLayouts.importAll(root.getAsJsonObject("hudLayouts"));
            }
        } else if (root.has("hudModes") && root.get("hudModes").isJsonObject()) {
            if (cloud && root.has("collection")) {
                HudModes.restoreCloud(root.getAsJsonObject("hudModes"));
            } else {
                HudModes.importAll(root.getAsJsonObject("hudModes"));
            }
        }

        // Themes zuerst (Umbenennungen merken), dann das Design.
        Map<String, String> renamed = new HashMap<>();
        // A cloud JSON with "collection" replaces themes and equipment wholesale via restoreCloud;
        // renamed stays empty, so DESIGN_CUSTOM is not remapped on this path.
        if (cloud && root.has("collection")) {
            de.dranetor.client.gui.menu.CustomThemes.restoreCloud(
                    root.getAsJsonArray("themes"));
            Rewards.restoreCloudEquipment(root.getAsJsonObject("collection"));
        } else if (root.has("themes") && root.get("themes").isJsonArray()) {
            // Non-string entries and codes identical to an existing theme's code are skipped.
            // Otherwise importCode runs, and if nameOf(code) gives A while the imported Spec is
            // named B, the entry A→B is recorded.
            for (JsonElement e : root.getAsJsonArray("themes")) {
                if (!e.isJsonPrimitive()) continue;
                String code = e.getAsString();
                // Schon vorhandene Codes nicht erneut importieren.
                de.dranetor.client.gui.menu.CustomThemes.Spec same = null;
                for (de.dranetor.client.gui.menu.CustomThemes.Spec t
                        : de.dranetor.client.gui.menu.CustomThemes.all())
                    if (de.dranetor.client.gui.menu.CustomThemes.code(t).equals(code)) same = t;
                if (same != null) continue;
                de.dranetor.client.gui.menu.CustomThemes.Spec t =
                        de.dranetor.client.gui.menu.CustomThemes.importCode(code);
                String orig = de.dranetor.client.gui.menu.CustomThemes.nameOf(code);
                if (t != null && orig != null && !orig.equals(t.name)) renamed.put(orig, t.name);
            }
        }
        // Design is applied after themes, so the selected custom theme can be pointed at a theme
        // that was renamed during import. The remap runs only when a design object is present.
        if (root.has("design") && root.get("design").isJsonObject()) {
            JsonObject d = root.getAsJsonObject("design");
            for (de.dranetor.client.setting.Setting<?> s : DESIGN) {
                if (!d.has(s.id)) continue;
                try { s.fromJson(d.get(s.id)); }
                catch (RuntimeException e) {
                    // Cloud mode rethrows so applyCloud can roll back; a shared setup just logs
                    // and skips that option.
                    if (cloud) throw e;
                    BwLog.LOG.warn("Setup: Design " + s.id + " übersprungen");
                }
            }
            if (cloud) for (de.dranetor.client.setting.Setting<?> setting : CLOUD_DESIGN)
                if (d.has(setting.id)) setting.fromJson(d.get(setting.id));
            // Hieß das übernommene Theme bei der absendenden Person anders als bei
            // mir, zeigt die Auswahl sonst ins Leere.
            String c = ClientModule.DESIGN_CUSTOM.get();
            // Example: the JSON set DESIGN_CUSTOM to A and the import recorded A→B, so
            // DESIGN_CUSTOM becomes B.
            if (renamed.containsKey(c)) ClientModule.DESIGN_CUSTOM.set(renamed.get(c));
        }
        // Only the shared path saves here; cloud apply leaves persistence to its caller.
        if (!cloud) ClientConfig.save();
        return n;
    }

    // ---------- Teilen ----------

    /** Allgemein teilen (ohne Empfänger). */
    public static void share() { shareTo(""); }

    /**
     * Opens the friend picker on the next tick over the current screen (field_71462_r). shareTo is
     * the callback that receives the chosen name.
     */
    public static void friends() {
        Minecraft mc = Minecraft.func_71410_x();
        MenuOpener.openNextTick(new FriendActionScreen(
                mc.field_71462_r, tr("Setup an Freund senden", "Send setup to friend"), SetupShare::shareTo));
    }

    /** Empfangene [SETUP]-Einladung → klickbarer Code. */
    public static boolean receive(String sender, String text) {
        // Returns true for any "[SETUP] " message, even one with a malformed code, so the caller
        // treats it as handled; all other text returns false. A code must be six characters from
        // A–H, J–N, P–Z and 2–9. The card's clickable part runs "/client setup laden <code>" and
        // is shown only when field_71439_g is non-null.
        if (!text.startsWith("[SETUP] ")) return false;
        String code = text.substring("[SETUP] ".length()).trim();
        if (!code.matches("[A-HJ-NP-Z2-9]{6}")) return true;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) {
            ChatComponentText card = SignalText.component("\u00a7b[Setup] \u00a7f" + sender + " \u00b7 ");
            ChatComponentText preview = SignalText.component("[" + tr("Änderungen ansehen", "Review changes") + "]");
            preview.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    "/client setup laden " + code));
            mc.field_71439_g.func_145747_a(card.func_150257_a(preview));
        }
        return true;
    }

    /** Direkt an einen bestätigten Freund schicken ({@code to}), sonst nur den
     *  Code anzeigen und in die Zwischenablage kopieren. */
    public static void shareTo(String to) {
        // An empty name means a general share. A non-empty name must be 1–16 letters, digits or
        // underscores and also a confirmed friend, otherwise nothing is sent.
        if (!to.isEmpty() && (!to.matches("[A-Za-z0-9_]{1,16}")
                || !FriendsOnline.confirmedFriend(to))) {
            chat(tr("Wähle einen bestätigten gegenseitigen Freund.",
                    "Choose a confirmed mutual friend."));
            return;
        }
        String server = AscendWeb.base();
        String token = FriendsOnline.TOKEN.get();
        // Uploading needs both a server base and a token; without either, nothing leaves the
        // client.
        if (server.isEmpty() || token.isEmpty()) {
            chat("\u00a7h" + tr("Kein Ascend-Server eingetragen (Freunde online \u2192 Freunde-Server)",
                    "No Ascend server set (Friends online \u2192 friends server)"));
            return;
        }
        String uuid = FriendsOnline
                .myUuid(net.minecraft.client.Minecraft.func_71410_x());
        // The export is built and encoded on the calling thread before the worker starts, so it
        // captures the state at click time and the worker never reads module state.
        byte[] body = export().toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        new Thread(() -> {
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                        new java.net.URL(server + "/api/preset?uuid="
                                + java.net.URLEncoder.encode(uuid, "UTF-8")
                                + "&token=" + java.net.URLEncoder.encode(token, "UTF-8"))
                                .openConnection();
                c.setConnectTimeout(5000); c.setReadTimeout(15000);
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json");
                // The length is the UTF-8 byte count, not the character count, so non-ASCII
                // setting values are sized correctly.
                c.setFixedLengthStreamingMode(body.length);
                try (java.io.OutputStream os = c.getOutputStream()) { os.write(body); }
                int code = c.getResponseCode();
                // The body is parsed only on HTTP 200. A 429 asks the user to wait; any other
                // status, or a 200 without "code", reports the HTTP status, for example "HTTP
                // 200".
                com.google.gson.JsonObject r = code == 200
                        ? new com.google.gson.JsonParser().parse(read(c.getInputStream())).getAsJsonObject() : null;
                if (r == null || !r.has("code")) {
                    chat("\u00a7h" + (code == 429
                            ? tr("Bitte kurz warten und noch einmal.", "Please wait a moment and try again.")
                            : tr("Teilen fehlgeschlagen (HTTP ", "Sharing failed (HTTP ") + code + ")."));
                    return;
                }
                String sc = r.get("code").getAsString();
                // With a recipient, the invite text uses the same "[SETUP] " prefix and code
                // format that receive checks for.
                if (!to.isEmpty()) {
                    // Einladung direkt an den Freund
                    com.google.gson.JsonObject invite = new com.google.gson.JsonObject();
                    invite.addProperty("uuid", uuid);
                    invite.addProperty("token", token);
                    invite.addProperty("to", to);
                    invite.addProperty("text", "[SETUP] " + sc);
                    FriendsOnline.post(server, "/api/invite", invite);
                    chat(tr("Setup-Karte gesendet an ", "Setup card sent to ") + to);
                    return;
                }
                // Without a recipient, copies "ASC-"+code to the system clipboard (clipboard
                // errors are ignored), updates lastStatus and prints three chained parts: the
                // code, a suggest-command hint and a link to server/setup/code.
                net.minecraft.client.Minecraft.func_71410_x().func_152344_a(() -> {
                    // Code in die Zwischenablage kopieren
                    try { java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                            .setContents(new java.awt.datatransfer.StringSelection("ASC-" + sc), null); }
                    catch (Exception ignored) {}
                    ChatComponentText t = SignalText.component("\u00a78\u00bb \u00a7b[Setup] \u00a7r"
                            + tr("Dein Code: ", "Your code: ")
                            + "\u00a7e\u00a7lASC-" + sc + " \u00a77" + tr("(kopiert)", "(copied)") + " \u00a78\u2013 ");
                    ChatComponentText how = SignalText.component("\u00a77" + tr("Freunde laden ihn mit ", "Friends load it with ") + "\u00a7f/client setup laden " + sc);
                    how.func_150255_a(new ChatStyle().func_150241_a(
                            new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/client setup laden " + sc)));
                    ChatComponentText web = SignalText.component(" \u00a78\u00b7 \u00a7b[" + tr("Seite ansehen", "View page") + "]");
                    web.func_150255_a(new ChatStyle().func_150241_a(
                            new ClickEvent(ClickEvent.Action.OPEN_URL, server + "/setup/" + sc)));
                    lastStatus = "\u00a7g" + tr("Code kopiert: ", "Code copied: ") + "\u00a7f\u00a7lASC-" + sc
                            + " \u00a77(" + server + "/setup/" + sc + ")";
                    if (net.minecraft.client.Minecraft.func_71410_x().field_71439_g != null)
                        net.minecraft.client.Minecraft.func_71410_x().field_71439_g
                                .func_145747_a(t.func_150257_a(how).func_150257_a(web));
                });
            } catch (Exception e) {
                // Any exception in the worker, whether from connecting, writing or parsing, is
                // reported as an unreachable server.
                chat("\u00a7h" + tr("Teilen fehlgeschlagen – Server nicht erreichbar.",
                        "Sharing failed – server not reachable."));
            }
        }, "Ascend-Setup").start();
    }

    /** Letzte Meldung des Setup-Reiters. */
    public static volatile String lastStatus = "";

    /**
     * pending holds fetched setup data awaiting review; pendingBy is the sender name with
     * formatting removed; previewRequest is bumped by each load and discard; pendingOwner is the
     * account uuid at load time.
     */
    private static JsonObject pending;
    private static String pendingBy = "";
    private static long previewRequest;
    private static String pendingOwner = "";

    /**
     * Exposes the counter so screens can tell that a new load or discard has happened since they
     * last looked.
     */
    public static long previewRevision() { return previewRequest; }

    /**
     * Booleans become the translated "AN"/"AUS", other primitives are passed through Lang.t, and
     * objects or arrays all show as "Layout".
     */
    private static String previewValue(JsonElement value) {
        return value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isBoolean()
                ? Lang.t(value.getAsBoolean() ? "AN" : "AUS")
                : value.isJsonPrimitive() ? Lang.t(value.getAsString())
                : tr("Layout", "Layout");
    }

    /** Diff gegen den aktuellen Zustand als Name-Wert-Zeilen. */
    public static List<String[]> pendingChanges() {
        // Compares pending against a fresh export() on every call. For "modules", "hud" and
        // "design", only keys present on both sides whose values differ produce a row.
        List<String[]> changes = new ArrayList<String[]>();
        if (pending == null) return changes;
        JsonObject current = export();
        for (String section : new String[] { "modules", "hud", "design" }) {
            if (!pending.has(section) || !pending.get(section).isJsonObject()) continue;
            JsonObject before = current.getAsJsonObject(section);
            JsonObject after = pending.getAsJsonObject(section);
            for (Map.Entry<String, JsonElement> entry : after.entrySet()) {
                String key = entry.getKey();
                // Keys found only in pending, such as excluded modules or unknown HUD ids, produce
                // no row.
                if (!before.has(key) || before.get(key).equals(entry.getValue()))
                    continue;
                de.dranetor.client.core.Module module = ModuleManager.byId(key);
                if (section.equals("modules") && module != null
                        && entry.getValue().isJsonObject()) {
                    // export always writes an "s" object for each module, so the current side's
                    // settings object exists.
                    JsonObject a = before.getAsJsonObject(key);
                    JsonObject b = entry.getValue().getAsJsonObject();
                    if (a.has("e") && b.has("e") && !a.get("e").equals(b.get("e")))
                        changes.add(new String[] { Lang.t(module.name),
                                previewValue(a.get("e")) + " -> " + previewValue(b.get("e")) });
                    JsonObject settings = b.has("s") && b.get("s").isJsonObject()
                            ? b.getAsJsonObject("s") : new JsonObject();
                    for (de.dranetor.client.setting.Setting<?> setting : module.settings()) {
                        if (!shareable(setting) || !settings.has(setting.id)
                                || !a.getAsJsonObject("s").has(setting.id)
                                || settings.get(setting.id)
                                .equals(a.getAsJsonObject("s").get(setting.id)))
                            continue;
                        changes.add(new String[] {
                                Lang.t(module.name) + " \u00b7 " + Lang.t(setting.name),
                                previewValue(a.getAsJsonObject("s").get(setting.id)) + " -> "
                                        + previewValue(settings.get(setting.id)) });
                    }
                    // Skips the generic row below, so a module entry is never listed twice.
                    continue;
                }
                // HUD rows show a fixed text instead of numbers; design rows show the raw JSON
                // values as before → after.
                changes.add(new String[] {
                        (module == null ? key : Lang.t(module.name))
                                + (section.equals("hud") ? " \u00b7 HUD" : ""),
                        section.equals("hud")
                                ? tr("Position oder Größe ändert sich",
                                "Position or size changes")
                                : before.get(key) + " \u2192 " + entry.getValue() });
            }
        }
        // Themes are compared as whole ordered arrays, so a different order alone already counts
        // as a change.
        if (pending.has("themes") && !pending.get("themes").equals(current.get("themes")))
            changes.add(new String[] { tr("Eigene Themes", "Custom themes"),
                    tr("Fehlende Theme-Vorlagen werden hinzugefügt",
                            "Missing theme templates are added") });
        if (pending.has("hudLayouts")
                && !pending.get("hudLayouts").equals(current.get("hudLayouts")))
            changes.add(new String[] { tr("HUD-Layouts", "HUD layouts"),
                    tr("Gespeicherte Layouts ändern sich", "Saved layouts change") });
        return changes;
    }

    public static boolean hasPreview() { return pending != null; }

    /** Kurze Vorschau-Zeilen für das geladene Setup. */
    public static java.util.List<String> previewLines() {
        // Lists the sender, mood, theme mode and raw entry counts. The module count includes
        // modules this client would skip on apply.
        if (pending == null) return java.util.Collections.singletonList(
                tr("Noch kein Code zur Vorschau geladen.", "No code loaded for preview yet."));
        java.util.List<String> lines = new java.util.ArrayList<String>();
        lines.add(tr("Von: ", "By: ") + pendingBy);
        JsonObject design = pending.has("design") && pending.get("design").isJsonObject()
                ? pending.getAsJsonObject("design") : new JsonObject();
        if (design.has(ClientModule.DESIGN_MOOD.id))
            lines.add(tr("Theme: ", "Theme: ") + design.get(ClientModule.DESIGN_MOOD.id).getAsString());
        if (design.has(ClientModule.THEME_MODE.id))
            lines.add(tr("Theme-Modus: ", "Theme mode: ") + design.get(ClientModule.THEME_MODE.id).getAsString());
        int hud = pending.has("hud") && pending.get("hud").isJsonObject()
                ? pending.getAsJsonObject("hud").entrySet().size() : 0;
        int modules = pending.has("modules") && pending.get("modules").isJsonObject()
                ? pending.getAsJsonObject("modules").entrySet().size() : 0;
        // Example: 12 HUD entries and 30 modules give "12 HUD positions · 30 modules in setup".
        lines.add(hud + tr(" HUD-Positionen · ", " HUD positions · ")
                + modules + tr(" Module im Setup", " modules in setup"));
        lines.add(tr("Deine Einstellungen ändern sich erst beim Übernehmen.",
                "Your settings change only when you apply the preview."));
        return lines;
    }

    public static void applyPending() {
        // The owner check runs before the null check: if the current account differs from the one
        // that loaded the preview, the preview is discarded and nothing is applied.
        if (!pendingOwner.equals(FriendsOnline
                .myUuid(net.minecraft.client.Minecraft.func_71410_x()))) {
            discardPreview();
            return;
        }
        JsonObject candidate = pending;
        if (candidate == null) {
            chat(tr("Zuerst einen Code zur Vorschau laden.",
                    "Load a code for preview first."));
            return;
        }
        try {
            // Uses the shared path, so a backup is written first. pending is cleared only on
            // success, which keeps the preview for a retry after a failure.
            int n = apply(candidate);
            pending = null;
            chat("\u00a7g" + tr("Setup übernommen · ", "Setup applied · ") + n
                    + tr(" Module umgeschaltet. Rückgängig ist unter Profile möglich.",
                            " modules switched. Undo is available in Profiles."));
        } catch (Exception e) {
            chat("\u00a7h" + tr("Übernehmen fehlgeschlagen: ", "Could not apply: ") + e.getMessage());
        }
    }

    public static void discardPreview() {
        // Bumping the counter makes any load still in flight drop its result.
        previewRequest++;
        pending = null;
        chat(tr("Vorschau verworfen.", "Preview discarded."));
    }

    /** Zwischenablage → Vorschau laden. Nimmt auch Links an. */
    public static void loadClipboard() {
        // The clipboard is uppercased first. A code right after "ASC-" or "SETUP/" is preferred,
        // so a link ending in "/setup/k7m2qx" yields "K7M2QX".
        String clip = net.minecraft.client.gui.GuiScreen.func_146277_j();
        String up = clip == null ? "" : clip.toUpperCase(java.util.Locale.ROOT);
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?:ASC-|SETUP/)\\b([A-HJ-NP-Z2-9]{6})\\b")
                .matcher(up);
        boolean found = m.find();
        if (!found) {
            // Fallback: any standalone six-character word made only of the allowed characters is
            // taken as the code.
            m = java.util.regex.Pattern.compile("\\b([A-HJ-NP-Z2-9]{6})\\b").matcher(up);
            found = m.find();
        }
        if (!found) {
            lastStatus = "\u00a7h" + tr("Kein Setup-Code in der Zwischenablage (z. B. ASC-K7M2QX).",
                    "No setup code on the clipboard (e.g. ASC-K7M2QX).");
            return;
        }
        lastStatus = "\u00a77" + tr("Lade ", "Loading ") + "ASC-" + m.group(1) + " \u2026";
        load(m.group(1));
    }

    /** "ASC-7X4K2Q" (oder nur die 6 Zeichen) → laden. */
    public static void load(String code) {
        // The preview is cleared and the counter bumped before validation, so even an invalid code
        // discards the previous preview. The input is trimmed, uppercased and stripped of a
        // leading "ASC-", and the result must be six characters from A–Z and 2–9.
        long request = ++previewRequest;
        pending = null;
        String c = code == null ? "" : code.trim().toUpperCase(java.util.Locale.ROOT)
                .replaceFirst("^ASC-", "");
        if (!c.matches("[A-Z2-9]{6}")) {
            chat("\u00a7h" + tr("Code fehlt: /client setup laden ABC123", "Missing code: /client setup laden ABC123"));
            return;
        }
        String server = AscendWeb.base();
        String account = FriendsOnline
                .myUuid(net.minecraft.client.Minecraft.func_71410_x());
        // Fetching needs only the server base, not the token.
        if (server.isEmpty()) {
            chat("\u00a7h" + tr("Kein Ascend-Server eingetragen.", "No Ascend server set."));
            return;
        }
        new Thread(() -> {
            try {
                java.net.HttpURLConnection h = (java.net.HttpURLConnection)
                        new java.net.URL(server + "/api/preset/" + c).openConnection();
                h.setConnectTimeout(5000); h.setReadTimeout(15000);
                // Every non-200 status is reported as a nonexistent code.
                if (h.getResponseCode() != 200) {
                    chat("\u00a7h" + tr("Diesen Code gibt es nicht.", "This code doesn't exist."));
                    return;
                }
                com.google.gson.JsonObject r = new com.google.gson.JsonParser()
                        .parse(read(h.getInputStream())).getAsJsonObject();
                // Gson returns null for a missing "data" member; the callback then drops the
                // result silently.
                JsonObject data = r.getAsJsonObject("data");
                String by = r.has("by") ? r.get("by").getAsString() : "?";
                net.minecraft.client.Minecraft.func_71410_x().func_152344_a(() -> {
                    // The result is dropped without a message if a newer load or discard happened,
                    // or if the account or server base changed since the request started.
                    if (request != previewRequest || data == null
                            || !account.equals(FriendsOnline.myUuid(
                            net.minecraft.client.Minecraft.func_71410_x()))
                            || !server.equals(AscendWeb.base())) return;
                    // Each "§" is removed together with the character after it, so formatting
                    // codes in the sender name cannot style the preview.
                    pending = data; pendingOwner = account; pendingBy = by.replaceAll("§.", "");
                    chat(tr("Vorschau geladen. Unter Profile prüfen und übernehmen.",
                            "Preview loaded. Review and apply it in Profiles."));
                    MenuOpener.openNextTick(new SetupReviewScreen(
                            net.minecraft.client.Minecraft.func_71410_x().field_71462_r));
                });
            } catch (Exception e) {
                chat("\u00a7h" + tr("Laden fehlgeschlagen – Server nicht erreichbar.",
                        "Loading failed – server not reachable."));
            }
        }, "Ascend-Setup").start();
    }

    /** Selbsttest: exportiert ein Probe-Setup, spielt es zurück und prüft
     *  Theme und HUD-Stil. */
    public static String debugRoundTrip() {
        // Creates a theme with hue1 120, selects it and sets HUD_STYLE to Modern, exports, then
        // removes the theme, switches mood and style, and applies the export. It passes when
        // Design.custom() has the original name and hue1 120. The report also shows the HUD_STYLE
        // value after apply, the summary values and the size in KB, with integer division: 5,000
        // characters give 4.
        try {
            // Eigenes Theme + HUD-Stil einstellen, exportieren, wieder abräumen.
            de.dranetor.client.gui.menu.CustomThemes.Spec t =
                    de.dranetor.client.gui.menu.CustomThemes.create();
            t.hue1 = 120; t.changed();
            de.dranetor.client.gui.menu.Design.applyCustom(t);
            ClientModule.HUD_STYLE.set("Modern");
            JsonObject root = export();
            String name = t.name;
            de.dranetor.client.gui.menu.CustomThemes.remove(t);
            de.dranetor.client.gui.menu.Design.applyMood(
                    de.dranetor.client.gui.menu.Design.MOODS[4]);
            ClientModule.HUD_STYLE.set("Minimal");
            // This apply writes settings-vor-setup.json from the state after the test theme was
            // removed, replacing any earlier backup; the undo at the end restores that state.
            apply(root);
            de.dranetor.client.gui.menu.CustomThemes.Spec back =
                    de.dranetor.client.gui.menu.Design.custom();
            String res = "Design-Teilen: Theme "
                    + (back != null && back.name.equals(name) && back.hue1 == 120 ? "OK" : "FEHLER")
                    + ", HUD-Stil " + ClientModule.HUD_STYLE.get()
                    + ", Kurzinfo " + root.getAsJsonObject("summary").get("theme").getAsString()
                    + "/" + root.getAsJsonObject("summary").getAsJsonArray("modules").size()
                    + " Module, " + (root.toString().length() / 1024) + " KB";
            if (back != null) de.dranetor.client.gui.menu.CustomThemes.remove(back);
            de.dranetor.client.gui.menu.Design.applyMood(
                    de.dranetor.client.gui.menu.Design.MOODS[0]);
            ClientModule.HUD_STYLE.set("Minimal");
            undo();
            return res;
        } catch (Exception e) {
            return "FEHLER " + e;
        }
    }

    /** Stellt das Setup vor dem letzten Übernehmen wieder her. */
    public static void undo() {
        // A missing backup only produces a message. The backup file stays in place after undo, so
        // the same state can be restored again.
        File backup = new File(ClientConfig.dir(), "settings-vor-setup.json");
        if (!backup.isFile()) { chat("\u00a7h" + tr("Keine Sicherung vorhanden.", "No backup found.")); return; }
        try {
            java.nio.file.Files.copy(backup.toPath(),
                    new File(ClientConfig.dir(), "settings.json").toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // Reload comes before save so that save writes the restored values instead of
            // overwriting the copied file with the old in-memory ones.
            ClientConfig.reload();
            ClientConfig.save();
            chat("\u00a7g" + tr("Dein vorheriges Setup ist zurück.", "Your previous setup is back."));
        } catch (Exception e) {
            chat("\u00a7h" + tr("Wiederherstellen fehlgeschlagen: ", "Restore failed: ") + e.getMessage());
        }
    }

    /**
     * Registration is delegated entirely to CloudSettings.
     */
    static void register() {
        CloudSettings.register();
    }

    // ---------- Mechanik ----------

    /** /client setup → Hilfe mit Teilen- und Laden-Knopf. */
    public static void help() {
        // Builds one chat line with a button that runs "/client setup teilen" and a button that
        // pre-fills "/client setup laden " for the user to complete.
        ChatComponentText t = SignalText.component("\u00a78\u00bb \u00a7b[Setup] \u00a77"
                + tr("Dein HUD und deine Module als Code teilen: ", "Share your HUD and modules as a code: "));
        ChatComponentText s = SignalText.component("\u00a7g[" + tr("Teilen", "Share") + "]");
        s.func_150255_a(new ChatStyle().func_150241_a(
                new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/client setup teilen")));
        ChatComponentText l = SignalText.component(" \u00a7e[" + tr("Code laden", "Load code") + "]");
        l.func_150255_a(new ChatStyle().func_150241_a(
                new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/client setup laden ")));
        Minecraft.func_71410_x().field_71439_g.func_145747_a(t.func_150257_a(s).func_150257_a(l));
    }

    /**
     * Collects the whole stream and decodes it as UTF-8; the loop ends when read returns 0 or -1.
     */
    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * lastStatus is set immediately on whatever thread calls this, including the share and load
     * workers, while the chat line is handed to func_152344_a and shown only when field_71439_g is
     * non-null.
     */
    private static void chat(String msg) {
        lastStatus = msg;
        Minecraft.func_71410_x().func_152344_a(() -> {
            Minecraft m = Minecraft.func_71410_x();
            if (m.field_71439_g != null)
                m.field_71439_g.func_145747_a(SignalText.component("\u00a78\u00bb \u00a7b[Setup] \u00a7r" + msg));
        });
    }
}
