package de.dranetor.client.core;

import de.dranetor.client.ascy.AscyWidget;
import de.dranetor.client.module.HypixelSafe;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.setting.Setting;
import de.dranetor.client.setting.TextSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

/**
 * Basisklasse aller BW-Module.
 *
 * <p>Ein Modul besitzt:
 * <ul>
 *   <li>Identitaet (id, name, beschreibung, kategorie),</li>
 *   <li>einen Schalter (optional: {@code enabledSetting}),</li>
 *   <li>deklarierte Einstellungen ({@link Setting}),</li>
 *   <li>optionale HUD-Elemente,</li>
 *   <li>Lebenszyklus ({@link #init()}) und optionale Ereignis-Methoden.</li>
 * </ul>
 *
 * <p>Module koennen <em>keyless</em> sein — diese haben weder Schalter noch Tastenkuerzel.
 */
public abstract class Module {

    public final String id;
    public final String name;
    public final String description;
    public final Category category;

    private final List<Setting<?>> settings = new ArrayList<>();
    private final List<HudElement> hud = new ArrayList<>();
    private BoolSetting enabled;   // null = keyless
    private KeySetting keybind;
    private String plain;          // null = plainText() liefert die Beschreibung

    protected Module(String id, String name, String description, Category category) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.category = category;
    }

    /** Symbol der Modulkategorie. */
    public String icon() {
        return category.icon;
    }

    /** Setzt alle gespeicherten, sichtbaren Einstellungen auf ihren Default zurück. */
    public void resetSettings() {
        // Only settings that persist and are not hidden go back to their default. All other
        // settings keep their current value.
        for (Setting<?> setting : settings) if (setting.persists() && !setting.isHidden()) reset(setting);
    }

    /**
     * A null default leaves the value unchanged. A TextSetting still gets syncDraft afterwards,
     * even when nothing was set.
     */
    private static <T> void reset(Setting<T> setting) {
        T def = setting.getDefault();
        if (def != null) setting.set(def);
        if (setting instanceof TextSetting) ((TextSetting) setting).syncDraft();
    }

    /** Einmalige Initialisierung. Hier Einstellungen via {@link #add(Setting)} und
     *  HUD-Elemente via {@link #addHud(HudElement)} deklarieren. */
    public abstract void init();

    /**
     * Registriert den Modul-Schalter. Ohne Aufruf ist das Modul <em>keyless</em>.
     */
    protected void bindEnabled(Supplier<Boolean> getter, Consumer<Boolean> setter) {
        // A second call replaces the switch. Whichever call comes last decides the getter and
        // setter.
        this.enabled = new BoolSetting("enabled", "Aktiv", getter, setter);
    }

    /** Deklariert eine Einstellung. */
    protected <S extends Setting<?>> S add(S setting) {
        settings.add(setting);
        return setting;
    }

    /** Registriert ein HUD-Element. */
    protected <H extends HudElement> H addHud(H element) {
        hud.add(element);
        ModuleManager.invalidateHudElements();
        return element;
    }

    /** Entfernt ein HUD-Element. */
    protected void removeHud(HudElement element) {
        hud.remove(element);
        ModuleManager.invalidateHudElements();
    }

    // ---------------------------------------------------------------- Presets

    private final List<Preset> presets = new ArrayList<>();
    /**
     * This timestamp is static and shared by all modules, so the 8 s limit applies across every
     * module, not to each one.
     */
    private static long lastAscyLine;

    /** Ein benannter Satz von Sollwerten fuer mehrere Einstellungen. */
    public static final class Preset {
        public final String name;
        public final String desc;
        public final Map<Setting<?>, Object> values = new LinkedHashMap<>();

        Preset(String name, String desc) {
            this.name = name;
            this.desc = desc;
        }

        /** Stimmen alle Einstellungen mit den Sollwerten überein? */
        public boolean active() {
            for (Map.Entry<Setting<?>, Object> e : values.entrySet()) {
                Object v = e.getKey().get();
                Object want = e.getValue();
                // Numbers are compared as doubles within 1e-6, so an Integer 2 matches a Double
                // 2.0. Other values must be equal. A null current value never matches, even when
                // the target is null.
                if (v instanceof Number && want instanceof Number) {
                    if (Math.abs(((Number) v).doubleValue() - ((Number) want).doubleValue()) > 1.0E-6) return false;
                } else if (!(v != null && v.equals(want))) return false;
            }
            return true;
        }

        /** Setzt alle Sollwerte. Zahlen fuer Double-Einstellungen werden zu Double. */
        public void apply() {
            for (Map.Entry<Setting<?>, Object> e : values.entrySet()) {
                Object want = e.getValue();
                // A Number is widened only when the default is a Double. For example, a preset
                // value of 3 is set as 3.0 rather than as an Integer.
                if (e.getKey().getDefault() instanceof Double && want instanceof Number) {
                    want = ((Number) want).doubleValue();
                }
                setPresetValue(e.getKey(), want);
            }
        }

        @SuppressWarnings("unchecked")
        private static <T> void setPresetValue(Setting<?> setting, Object value) {
            ((Setting<T>) setting).set((T) value);
        }
    }

    /** Kurze, wörtliche Erklärung des Moduls. */
    protected void about(String text) {
        this.plain = text;
    }

    /** Erklärtext aus {@link #about(String)}, sonst die Beschreibung. */
    public String plainText() {
        return plain != null ? plain : description;
    }

    /** Baut einen Preset aus alternierenden Setting/Wert-Paaren. */
    protected Preset preset(String name, String desc, Object... pairs) {
        Preset preset = new Preset(name, desc);
        // Pairs are read as setting, value. A trailing odd element is ignored, so 5 arguments give
        // 2 pairs. A repeated setting keeps its first position but takes the last value.
        for (int i = 0; i + 1 < pairs.length; i += 2) preset.values.put((Setting<?>) pairs[i], pairs[i + 1]);
        presets.add(preset);
        return preset;
    }

    /** Unveränderliche Sicht auf die Presets. */
    public List<Preset> presets() {
        return Collections.unmodifiableList(presets);
    }

    /** Unveränderliche Sicht auf die Einstellungen. */
    public List<Setting<?>> settings() {
        return Collections.unmodifiableList(settings);
    }

    /** Unveränderliche Sicht auf die HUD-Elemente. */
    public List<HudElement> hudElements() {
        return Collections.unmodifiableList(hud);
    }

    /** Fügt Groesse/Hintergrund je HUD-Element und das Tastenkuerzel hinzu. */
    void addDefaultSettings() {
        // ModuleManager calls this after init(), so it sees the HUD elements declared there. These
        // settings are appended after the module's own settings.
        for (HudElement element : hud) {
            // The name suffix is added only when the module has several HUD elements, so the
            // labels can be told apart.
            String suffix = hud.size() > 1 ? " (" + element.name + ")" : "";
            add(element.scaleSetting.desc("Gr" + "\u00f6\u00dfe der Anzeige" + suffix + " im Spiel"));
            if (element.hasBackground()) add(element.backgroundSetting.desc(
                    "Wie deutlich der dunkle Kasten hinter der Anzeige" + suffix + " ist", "0% = nur Text"));
        }
        // Schaltbare Module ausser Kosmetik bekommen ein Tastenkuerzel.
        if (isToggleable() && category != Category.KOSMETIK && keybind == null) {
            // The keybind == null check keeps a repeated call from adding a second key setting.
            // The default key code is 0.
            keybind = add(new KeySetting("key", "Tastenk" + "\u00fcrzel", 0).mouse().desc(
                    "Taste oder zus\u00e4tzliche Maustaste zum An-/Ausschalten",
                    "Anklicken, dann Taste oder Maustaste dr\u00fccken", "Entf/R\u00fccktaste = keine Taste"));
            // Beim Anticheat-Modul liegt das Tastenkuerzel im Reiter "Allgemein".
            if ("anticheat".equals(id)) keybind.tab("Allgemein");
        }
    }

    /** Persistentes Tastenkürzel nur für gewöhnliche Ein/Aus-Module. */
    public KeySetting keybind() { return keybind; }

    /** Schalter-Einstellung, oder {@code null} fuer keyless-Module. */
    public BoolSetting enabledSetting() {
        return enabled;
    }

    public boolean isToggleable() {
        return enabled != null;
    }

    public boolean isEnabled() {
        // Keyless modules always count as enabled.
        return enabled == null || enabled.on();
    }

    /** Schaltet das Modul an/aus und feuert die Lebenszyklus-Methoden. */
    public void setEnabled(boolean on) {
        // Keyless modules and unchanged states return here. Then no message, sound or lifecycle
        // method fires for a no-op.
        if (enabled == null || enabled.on() == on) return;
        // Gesperrte Module lassen sich nicht einschalten.
        if (on && ServerGuard.blocked(id)) { ServerGuard.tellBlocked(name); return; }
        // Hinweis fuer gelbe Module beim Einschalten.
        if (on) ServerGuard.tellYellow(id, name);
        // Auf Hypixel die Wahl des Spielers merken, wenn sie bei offenem Menue faellt.
        if (ServerGuard.YELLOW.contains(id) && ServerGuard.isHypixel() && Minecraft.func_71410_x().field_71462_r != null)
            HypixelSafe.playerChoice(id, on);
        // Every refusal check runs before this point, so a blocked switch-on changes nothing. The
        // state is set before onEnable/onDisable. If those throw, the exception is logged and the
        // new state stays.
        enabled.set(on);
        UiSound.toggled(on);
        // Ascy reagiert bei offenem Menue hoechstens alle 8 s auf ein Einschalten.
        if (on && Minecraft.func_71410_x().field_71462_r != null
                && System.currentTimeMillis() - lastAscyLine > 8_000L) {
            // The timestamp moves only when a reaction actually fires.
            lastAscyLine = System.currentTimeMillis();
            AscyWidget.MENU.brain.react("feature_an", "module", Lang.t(name));
        }
        try {
            if (on) {
                onEnable();
            } else {
                onDisable();
            }
        } catch (RuntimeException e) {
            BwLog.LOG.error("Fehler beim Umschalten von " + name, e);
        }
    }

    /** Schaltet das Modul ab. */
    public void forceOff() {
        setEnabled(false);
    }

    public void toggle() {
        // On a keyless module this calls setEnabled(false), which returns at once, so toggling has
        // no effect.
        setEnabled(!isEnabled());
    }

    protected void onEnable() { }

    protected void onDisable() { }

    /** Standard-Suche trifft Name, Beschreibung und Kategorie. */
    public boolean matchesSelf(String query) {
        // The query is not lowercased here, so callers must pass it in lowercase. An empty query
        // matches every module.
        return query.isEmpty() || name.toLowerCase(Locale.ROOT).contains(query)
                || description.toLowerCase(Locale.ROOT).contains(query)
                || category.title.toLowerCase(Locale.ROOT).contains(query);
    }
}
