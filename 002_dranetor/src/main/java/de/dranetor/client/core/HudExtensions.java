/*
 * Loads, validates, installs and removes user-supplied HUD widgets, each described by a small JSON
 * file in a hud-widgets directory. Both the startup load and the runtime install go through parse,
 * which checks size, API version, ID and version format, field lengths and the allowed ${...}
 * placeholders before it builds a Widget. load registers the single module instance and adds each
 * valid file, logging and skipping bad ones. install writes the JSON atomically before adding the
 * widget, so a failed parse or write leaves nothing registered. Widget fills its template with
 * live values whenever it is measured or drawn.
 */
package de.dranetor.client.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.SliderSetting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;

/** Validiert und zeigt lokal importierte HUD-Anzeigen. */
public final class HudExtensions extends Module {
    private static final HudExtensions INSTANCE = new HudExtensions();
    /**
     * Upper bound in bytes, applied both to the file size on disk and to the UTF-8 length of the
     * JSON text.
     */
    private static final int MAX_BYTES = 8 * 1024;
    /**
     * Matches a ${...} placeholder whose body holds no braces; group 1 is the name, so "${fps}"
     * yields "fps".
     */
    private static final Pattern EXPRESSION = Pattern.compile("\\$\\{([^{}]*)}");

    private HudExtensions() { super("hudextensions", "HUD-Erweiterungen", "Importierte HUD-Anzeigen", Category.CLIENT); }

    @Override public void init() { }

    /**
     * The module is registered before scanning, so it exists even when the directory is absent;
     * each file is checked on its own, and an IO or runtime failure only logs a warning for that
     * file.
     */
    static void load(File configDir) {
        ModuleManager.register(INSTANCE);
        File[] files = new File(configDir, "hud-widgets").listFiles((dir, name) -> name.endsWith(".json"));
        // listFiles returns null when the directory does not exist or cannot be read, which simply
        // means there are no widgets.
        if (files == null) return;
        for (File file : files) try {
            if (Files.size(file.toPath()) > MAX_BYTES) throw new IllegalArgumentException("Datei zu groß");
            Widget widget = parse(JsonFiles.read(file));
            // A file must be named after its ID, so ID "abc.clock" must live in "abc.clock.json",
            // the same path that install and remove compute through file.
            if (!file.getName().equals(widget.id + ".json")) throw new IllegalArgumentException("Dateiname passt nicht zur ID");
            INSTANCE.addHud(widget);
        } catch (IOException | RuntimeException e) {
            BwLog.LOG.warn("HUD-Erweiterung " + file.getName() + ": " + e.getMessage());
        }
    }

    /** Übernimmt erst nach vollständig erfolgreicher Dateiprüfung und atomarem Schreiben. */
    public static HudElement install(String json) throws IOException {
        // Parsing first rejects invalid JSON or an ID that is already loaded before any file is
        // touched; the exists check also refuses an ID whose file is on disk but not loaded.
        Widget widget = parse(json);
        File target = file(widget.id);
        if (target.exists()) throw new IllegalArgumentException("Widget-ID bereits installiert: " + widget.id);
        JsonFiles.writeAtomic(target, json);
        // The widget is added only after the write succeeded; the layout is applied and the config
        // saved after that.
        INSTANCE.addHud(widget);
        HudLayouts.applyTo(widget);
        ClientConfig.save();
        return widget;
    }

    /**
     * Only widgets created by this class are removable, so other HUD elements are ignored;
     * afterwards the shared cache clock is invalidated, as the resource-reload listener in
     * HudImageCache also does.
     */
    public static void remove(HudElement hud) throws IOException {
        if (!(hud instanceof Widget)) return;
        HudLayouts.sync();
        Files.deleteIfExists(file(hud.id).toPath());
        INSTANCE.removeHud(hud);
        HudCacheClock.invalidate();
        ClientConfig.save();
    }

    /**
     * Creates the hud-widgets folder if needed, so callers can write to the returned path without
     * checking it.
     */
    private static File file(String id) throws IOException {
        File directory = new File(ClientConfig.dir(), "hud-widgets");
        Files.createDirectories(directory.toPath());
        return new File(directory, id + ".json");
    }

    private static Widget parse(String raw) {
        // Counts UTF-8 bytes rather than chars, so multi-byte text cannot slip past the limit;
        // 3000 three-byte characters are 9000 bytes and are rejected.
        if (raw.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw new IllegalArgumentException("Widget-Datei überschreitet 8 KiB");
        JsonObject root;
        // Any parse error, including a top-level value that is not an object, becomes an
        // IllegalArgumentException, so callers see a single failure type.
        try { root = new JsonParser().parse(raw).getAsJsonObject(); }
        catch (RuntimeException e) { throw new IllegalArgumentException("Ungültiges Widget-JSON", e); }
        // A missing apiVersion gives null and fails, and the string "1" also fails because
        // JsonPrimitive equality tells strings from numbers.
        if (!new JsonPrimitive(1).equals(root.get("apiVersion"))) throw new IllegalArgumentException("Widget benötigt eine andere API-Version");
        String id = string(root, "id", 64);
        // Two lowercase segments joined by a dot: the first has 2 to 24 characters, the second
        // starts with a letter and has at most 39; "abc.clock" passes, but "a.clock" fails because
        // the first part needs two characters.
        if (!id.matches("[a-z][a-z0-9_-]{1,23}\\.[a-z][a-z0-9_.-]{0,38}")) throw new IllegalArgumentException("Ungültige Widget-ID");
        // Rejects IDs that are already registered, which during load includes widgets added from
        // earlier files in the same scan.
        for (HudElement loaded : ModuleManager.hudElements()) if (loaded.id.equals(id)) throw new IllegalArgumentException("Doppelte Widget-ID: " + id);
        String version = string(root, "version", 32);
        // Three dot-separated numbers such as 1.0.2; the 32-character cap from string applies
        // first.
        if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) throw new IllegalArgumentException("Ungültige Widget-Version");

        SliderSetting value = null;
        if (root.has("setting")) {
            if (!root.get("setting").isJsonObject()) throw new IllegalArgumentException("Ungültiger Widget-Regler");
            JsonObject setting = root.getAsJsonObject("setting");
            // The numeric settings of the slider are fixed here; only its label comes from the
            // JSON.
            value = new SliderSetting("value", string(setting, "label", 32), 0.0, 100.0, 1.0, 50.0);
        }
        String template = string(root, "text", 160);
        Matcher expressions = EXPRESSION.matcher(template);
        // Each placeholder must be fps, ping or state, or value when a setting was declared;
        // "${value}" without a setting object is rejected.
        while (expressions.find()) if (!expressions.group(1).matches("fps|ping|state")
                && (value == null || !expressions.group(1).equals("value")))
            throw new IllegalArgumentException("Unbekannter Widget-Ausdruck: " + expressions.group(1));
        // Once all well-formed placeholders are removed, any leftover "${" marks a malformed one,
        // such as "${fps" without a closing brace or "${a{b}}".
        if (expressions.reset().replaceAll("").contains("${")) throw new IllegalArgumentException("Ungültiger Widget-Ausdruck");
        // background is optional and counts as false when absent.
        boolean background = root.has("background") && root.get("background").getAsBoolean();
        return new Widget(id, string(root, "name", 48), template, background, value);
    }

    /**
     * Rejects a missing or non-string field, blank text, text longer than max characters and any
     * ISO control character such as a newline; the value is returned untrimmed.
     */
    private static String string(JsonObject root, String field, int max) {
        if (!root.has(field) || !root.get(field).isJsonPrimitive() || !root.getAsJsonPrimitive(field).isString())
            throw new IllegalArgumentException("Textfeld fehlt: " + field);
        String value = root.get(field).getAsString();
        if (value.trim().isEmpty() || value.length() > max || value.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("Ungültiges Feld: " + field);
        return value;
    }

    private static final class Widget extends HudElement {
        private final String template;
        private final boolean background;
        private final SliderSetting setting;

        Widget(String id, String name, String template, boolean background, SliderSetting setting) {
            super(id, name, 0.5f, 0.5f, 0, 0);
            this.template = template;
            this.background = background;
            this.setting = setting;
        }

        @Override public SliderSetting displaySetting() { return setting; }
        @Override public boolean external() { return true; }
        @Override public boolean hasBackground() { return background; }
        @Override public boolean shouldRender() { return true; }
        /**
         * Height is fixed: 9 for plain text, and 15 with a background, which adds the 3-pixel top
         * offset used in render plus 3 below.
         */
        @Override public int height(boolean preview) { return background ? 15 : 9; }

        private String text(boolean preview) {
            Minecraft mc = Minecraft.func_71410_x();
            NetworkPlayerInfo player = mc.field_71439_g == null || mc.func_147114_u() == null ? null
                    : mc.func_147114_u().func_175102_a(mc.field_71439_g.func_110124_au());
            // The slider value is truncated to an int, so 42.9 shows as 42; replace fills every
            // occurrence of a placeholder.
            String result = setting == null ? template : template.replace("${value}", Integer.toString((int) setting.value()));
            // Ping shows a dash when there is no player or no connection; a preview takes the
            // state from HudLayouts instead of the live game.
            return result.replace("${fps}", Integer.toString(Minecraft.func_175610_ah()))
                    .replace("${ping}", player == null ? "–" : Integer.toString(player.func_178853_c()))
                    .replace("${state}", HudState.name(preview ? HudLayouts.state() : HudState.current(mc)));
        }

        /**
         * Adds 8 for 4 pixels of padding on each side when a background is drawn; the text is
         * rebuilt on each call, so render builds it twice per frame.
         */
        @Override public int width(boolean preview) { return Minecraft.func_71410_x().field_71466_p.func_78256_a(text(preview)) + (background ? 8 : 0); }
        @Override public void render(float x, float y, boolean preview) {
            if (background) panel(x, y, width(preview), height(preview), 3f, bg(190));
            Render.text(text(preview), x + (background ? 4 : 0), y + (background ? 3 : 0), -1);
        }
    }
}
