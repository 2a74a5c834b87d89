/*
 * Runs a five-step first-setup wizard screen, plus the event hooks that put the wizard, a tour or
 * a one-off announcement screen in front of the title menu. The nested Opener catches screen
 * openings and, on each client tick, checks for screens that CustomMenus.lunarTitle accepts; both
 * paths go through beforeTitle, which picks the replacement screen. Inside the wizard, go changes
 * the step and rebuilds the buttons. Language, size, animation, look and colour-blind choices are
 * written to ClientModule settings and saved at once. The preset and texture choices stay in
 * fields until finish applies them, marks the intro done and so makes pending return false.
 */
package de.dranetor.client.gui;

import de.dranetor.client.ascy.AscyWidget;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.ForeignImport;
import de.dranetor.client.core.HudArranger;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.ServerGuard;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.gui.menu.StartIntro;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.DefaultTexturePack;
import de.dranetor.client.module.general.AscendWeb;
import de.dranetor.client.module.general.Geheim;
import de.dranetor.client.module.general.ReturnWelcome;
import de.dranetor.client.module.general.SeasonTheme;
import de.dranetor.client.module.general.Telemetry;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/** Der Ersteinrichtungs-Wizard, geführt von Ascy.
 *  Schritte: Sprache → Lesbarkeit (Größe, Farbenblind-Modus) → Design und Texturen
 *  → Anzeigen (Presets, HUD-Stil) → Abschluss mit Ascy und Telemetrie-
 *  Einwilligung. Wird per Opener vor das Titelmenü gesetzt, solange das
 *  Intro nicht erledigt ist. */
public final class WelcomeScreen extends GuiScreen {

    /** Anzeigen-Modul-IDs, die „Standard" und „Alles" einschalten. */
    private static final List<String> RECOMMENDED = Arrays.asList(
            "tabstats", "flags", "anticheat", "fps", "cps", "keystrokes", "armor", "potions",
            "gametimer", "respawns", "killfeed", "blockcounter", "finaltargets", "trapalarm",
            "shophelper", "dropguard", "invfull", "roundhistory", "roundsummary", "bedcompass");
    /** Anzeigen-Modul-IDs, die „Minimal" einschaltet. */
    private static final List<String> MINIMAL = Arrays.asList("tabstats", "flags", "fps");

    /**
     * STEPS bounds go, decides which step shows "Done!" and no Skip button, and sets the number of
     * progress dots; TITLES_DE and TITLES_EN must hold at least this many entries.
     */
    private static final int STEPS = 5;
    /**
     * Preset codes double as button-ID offsets: preset button IDs are 30 plus the code, so 30..35
     * map back to these six values in the action handler.
     */
    private static final int STANDARD = 0, MINI = 1, KEEP = 2, LUNAR = 3, BADLION = 4, ALL = 5;

    /** Schnelldesigns im Wizard: die ersten sechs Designs. */
    private static final Design.Mood[] QUICK = Arrays.copyOf(Design.MOODS, 6);

    /**
     * Screen returned to by finish when the wizard was not opened from a screen that
     * CustomMenus.lunarTitle accepts.
     */
    private final GuiScreen parent;
    /** Der Wizard wurde über einen Lunar-Titel geöffnet – nach dem Abschluss
     *  bzw. „Überspringen" geht's ins Hauptmenü statt zurück zum Lunar-Titel. */
    private final boolean fromLunarTitle;

    /**
     * Current step in the range 0..STEPS-1; go enforces this range.
     */
    private int step;
    /** frischer Install? Steuert Presets und Voreinstellungen. */
    private boolean fresh;
    /**
     * Applied only in finish; the constructor sets it from fresh, and skip may override it.
     */
    private int preset;           // STANDARD/MINI/KEEP/LUNAR/BADLION/ALL
    /** Standard-Texturpaket an? (null = unverändert lassen) */
    private Boolean textures;
    /**
     * Time the current step began; drawAscy uses it for the slide-in of the last step.
     */
    private long stepAt;
    /** Lunar- bzw. Badlion-Daten gefunden? Dann wird das passende
     *  Umzugs-Preset angeboten. */
    private final boolean lunar = ForeignImport.found(true);
    /**
     * Both lookups run once, when the wizard is constructed; presets() appends a migration preset
     * for each one found.
     */
    private final boolean badlion = ForeignImport.found(false);
    private final AscyWidget ascy = new AscyWidget();

    /**
     * Panel position and size, recomputed in func_73866_w_; drawing and hit tests read them, so
     * they stay 0 until the screen is initialised.
     */
    private int px, py, pw, ph;

    /**
     * Builds the wizard on step 0, recording whether the parent is a screen that
     * CustomMenus.lunarTitle accepts, which later sends finish to a fresh GuiMainMenu.
     */
    public WelcomeScreen(GuiScreen parent) {
        this.stepAt = System.currentTimeMillis();
        this.step = 0;
        this.parent = parent;
        this.fromLunarTitle = CustomMenus.lunarTitle(parent);
        // Frischer Install: „Standard" vorausgewählt.
        // Bestehende Nutzer starten auf „Nichts ändern".
        this.fresh = ClientConfig.freshInstall();
        // On an existing install KEEP is the default, so moving through with Next changes no
        // displays.
        this.preset = fresh ? STANDARD : KEEP;
        // null means finish leaves the texture pack alone; TRUE is applied there for fresh
        // installs even if step 2 is never touched.
        this.textures = fresh ? Boolean.TRUE : null; // frisch: vorausgewählt, wirkt beim Fertig
    }

    /** Muss der Wizard noch gezeigt werden? */
    public static boolean pending() {
        // True until finish or initState sets INTRO_DONE; beforeTitle checks this before building
        // a wizard.
        return !ClientModule.INTRO_DONE.on();
    }

    /** Bestehende Installationen überspringen den Wizard. */
    public static void initState(boolean realFresh) {
        // For installs that are not fresh, the intro is marked done here, so pending() becomes
        // false and the wizard never appears; fresh installs are left as they are.
        if (!realFresh && !ClientModule.INTRO_DONE.on()) {
            ClientModule.INTRO_DONE.set(true);
        }
    }

    /** Setzt Wizard, Tour und einmalige Ankündigungen vor das Titelmenü. */
    public static final class Opener {
        /** Der Lunar-Titel, der schon verarbeitet wurde – wird nicht ein
         *  zweites Mal abgefangen. */
        private GuiScreen handledLunarTitle;

        /** Fängt Titel-Screens ab, solange keine Welt geladen ist. */
        @SubscribeEvent
        public void onOpen(GuiOpenEvent event) {
            // Returning early when a world is loaded (field_71441_e non-null) limits interception
            // to menus outside the game.
            Minecraft mc = Minecraft.func_71410_x();
            if (event.gui == null || mc.field_71441_e != null) return;

            // Der Wizard selbst und Lunar-Screens bleiben unberührt;
            // Lunar-Titel übernimmt onTick.
            if (event.gui instanceof WelcomeScreen || CustomMenus.lunarScreen(event.gui)
                    || CustomMenus.lunarTitle(event.gui)) return;
            // When the wizard itself opens CustomMenus.MainMenu after starting from such a title,
            // intercepting again would only wrap it in another screen, so the check stops here.
            if (event.gui instanceof CustomMenus.MainMenu) {
                // Der Wizard nach einem Lunar-Titel öffnet gerade das Hauptmenü:
                // nicht erneut abfangen.
                if (mc.field_71462_r instanceof WelcomeScreen
                        && ((WelcomeScreen) mc.field_71462_r).fromLunarTitle) return;
            }
            // Als Titel gilt das Hauptmenü oder ein Screen fremder Mods.
            String cls = event.gui.getClass().getName();
            // A screen counts as a title if it is one of the two main-menu classes or if its class
            // lies outside the net.minecraft, de.dranetor, cpw. and com.mojang package prefixes.
            boolean title = event.gui instanceof GuiMainMenu
                    || event.gui instanceof CustomMenus.MainMenu
                    || (!cls.startsWith("net.minecraft") && !cls.startsWith("de.dranetor")
                    && !cls.startsWith("cpw.") && !cls.startsWith("com.mojang"));
            // Replacing event.gui makes the game open the returned screen instead; beforeTitle
            // returns the same screen when nothing is due.
            event.gui = beforeTitle(mc, event.gui, title);
        }

        /** Lunar-Titel werden im Tick erkannt: einmal pro Instanz durch Wizard,
         *  Ankündigung oder (falls eingeschaltet) das eigene Hauptmenü ersetzen. */
        @SubscribeEvent
        public void onTick(TickEvent.ClientTickEvent e) {
            // Handles only the END phase, so each tick is processed once.
            if (e.phase != TickEvent.Phase.END) return;
            Minecraft mc = Minecraft.func_71410_x();
            GuiScreen title = mc.field_71462_r;
            // Leaving the title or loading a world clears the marker, so the next title instance
            // is handled again.
            if (mc.field_71441_e != null || !CustomMenus.lunarTitle(title)) {
                handledLunarTitle = null;
                return;
            }
            // Denselben Titel schon verarbeitet? Nichts erzwingen.
            if (title == handledLunarTitle) return;
            // Marked before the switch, so a title that gets no replacement is not rebuilt on
            // every tick.
            handledLunarTitle = title;
            GuiScreen next = beforeTitle(mc, title, true);
            // With no wizard, tour or announcement due, CUSTOM_MAIN alone decides whether the
            // custom main menu replaces the title.
            if (next == title && ClientModule.CUSTOM_MAIN.on()) {
                next = new CustomMenus.MainMenu();
            }
            next = StartIntro.before(next);
            if (next != title) {
                mc.func_147108_a(next);
                // If the switch really left the title, the marker is cleared so the same instance
                // is handled again when it returns; if the title is still shown, the marker stays
                // so the switch is not retried every tick.
                if (mc.field_71462_r != title) handledLunarTitle = null;
            }
        }

        /**
         * Picks, in priority order, the wizard, then the tour, then the first due announcement, or
         * otherwise returns the given screen unchanged.
         */
        private GuiScreen beforeTitle(Minecraft mc, GuiScreen screen, boolean title) {
            // The wizard only replaces title screens; other screens fall through to the later
            // checks.
            if (pending() && title) {
                // Frischer Install: erst alle Anzeigen aus, die Presets schalten dann ein.
                if (ClientConfig.freshInstall()) allOff();
                return new WelcomeScreen(screen);
            }
            // Nach dem Wizard die Tour (nicht mit bwdebug.txt im Spielordner).
            if (screen instanceof GuiMainMenu
                    && !ClientModule.TOUR_DONE.on() && !new File(mc.field_71412_D, "bwdebug.txt").exists()) {
                // The tour is offered only for GuiMainMenu and only while TOUR_DONE is off; the
                // bwdebug.txt file in the game directory suppresses it.
                return new TourScreen(screen);
            }
            // Einmalige Ankündigungen vor dem Titel.
            if (!title || new File(mc.field_71412_D, "bwdebug.txt").exists()) return screen;
            // Checked in a fixed order and only one screen is returned, so when several are due
            // the earlier one wins, e.g. WelcomeBackScreen before SeasonStartScreen.
            try {
                if (ReturnWelcome.pendingAnnounce()) return new WelcomeBackScreen(screen);
                if (SeasonTheme.pendingAnnounce()) return new SeasonStartScreen(screen, SeasonTheme.current());
                if (Geheim.shouldShowDialog100()) return new Dialog100Screen(screen);
                if (Geheim.shouldShowApril()) return new AprilScreen(screen);
                if (Geheim.shouldShowAbspann()) return new AbspannScreen(screen);
                return screen;
            } catch (Exception ex) {
                // Ein Fehler hier darf den Titel nicht blockieren.
                BwLog.LOG.warn("Aufgabe 41: Willkommen/Saison-Start nicht geprüft", ex);
                // Any exception from these checks falls back to the plain title, so the menu still
                // opens.
                return screen;
            }
        }
    }

    /** Schaltet alle abschaltbaren Module aus und gibt deren Anzahl zurück. */
    public static int allOff() {
        // Counts only modules that were actually switched off; modules with no enabledSetting, or
        // already off, are skipped and not counted.
        int off = 0;
        for (Module m : ModuleManager.all()) {
            if (m.enabledSetting() == null || !m.isEnabled()) continue;
            m.setEnabled(false);
            off++;
        }
        // Saved once after the loop instead of once per module.
        ClientConfig.save();
        return off;
    }

    // Debug-Helfer: Wizard mit festen Entscheidungen.
    public WelcomeScreen debugFresh() { this.fresh = true; this.preset = STANDARD; this.textures = Boolean.TRUE; return this; }
    /**
     * Sets the preset and jumps straight to step 3 without go, so the buttons are not rebuilt and
     * stepAt is not reset here.
     */
    public WelcomeScreen debugPreset(int preset) { this.preset = preset; this.step = 3; return this; }
    /**
     * Goes through go, so out-of-range values are clamped, e.g. debugStep(9) lands on step 4.
     */
    public WelcomeScreen debugStep(int s) { go(s); return this; }
    /** Wizard mit den gewählten Presets beenden (wie beim echten „Fertig"). */
    public void debugFinish() { finish(); }

    /**
     * The language is read on every call, so text follows a language change on step 0 as soon as
     * the screen redraws.
     */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /**
     * Adds a prefix to selected options; unselected ones keep their plain text.
     */
    private static String mark(boolean on, String text) {
        return (on ? "\u00A7g\u2714 \u00A7f" : "") + text;
    }

    private void go(int s) {
        // Clamps to 0..STEPS-1, so Back on step 0 or Next past the end stays in range, e.g. go(-1)
        // gives 0 and go(7) gives 4.
        this.step = Math.max(0, Math.min(STEPS - 1, s));
        this.stepAt = System.currentTimeMillis();
        // Entering the last step triggers an action on ascy.brain with the given arguments.
        if (step == 4) ascy.brain.show(6, 2600L);
        // field_146297_k is only set once the screen has been initialised, so a debug call made
        // before display skips the rebuild here.
        if (field_146297_k != null) func_73866_w_();
    }

    /** Angebotene Presets; Umzugs-Presets nur, wenn Lunar bzw. Badlion
     *  gefunden wurde. Bestehende Nutzer sehen zuerst „Nichts ändern". */
    private int[] presets() {
        // Fresh installs get no KEEP option, and existing installs get it first. For example, an
        // existing install with both imports found yields {KEEP, MINI, STANDARD, ALL, LUNAR,
        // BADLION}, which is six entries.
        int[] base = fresh
                ? new int[]{MINI, STANDARD, ALL}
                : new int[]{KEEP, MINI, STANDARD, ALL};
        // The copy is sized for the optional entries; n counts the filled slots so the optional
        // entries go right after the base list.
        int[] out = Arrays.copyOf(base, base.length + (lunar ? 1 : 0) + (badlion ? 1 : 0));
        int n = base.length;
        if (lunar) out[n++] = LUNAR;
        // Written to out[n] without advancing; when LUNAR is missing, this is the first free slot.
        if (badlion) out[n] = BADLION;
        return out;
    }

    /** Kurzer Knopfname eines Presets. */
    private static String presetName(int p) {
        // Unknown codes fall back to the KEEP label.
        switch (p) {
            case KEEP: return tr("Nichts \u00E4ndern", "Keep as is");
            case STANDARD: return tr("Standard", "Standard");
            case MINI: return tr("Minimal", "Minimal");
            case LUNAR: return tr("Wie in Lunar", "Like Lunar");
            case BADLION: return tr("Wie in Badlion", "Like Badlion");
            case ALL: return tr("Alles", "Everything");
            default: return tr("Nichts \u00E4ndern", "Keep as is");
        }
    }

    /** Beschreibung des gewählten Presets. Umzugs-Presets nennen das
     *  gefundene Profil, falls es einen Namen hat. */
    private String presetDesc(int p) {
        switch (p) {
            case LUNAR:
            case BADLION: {
                // The profile name is put in quotes only when it is not empty.
                String prof = ForeignImport.profileName(p == LUNAR);
                return tr("\u00DCbernimmt Anzeigen, Module und Zoom-Taste",
                        "Takes over displays, modules and zoom key")
                        + (prof.isEmpty() ? "" : " (\u201E" + prof + "\u201C)") + ".";
            }
            case MINI: return tr("Nur Tab-Stats, Flags und FPS.", "Only tab stats, flags and FPS.");
            case ALL: return tr("Alle Anzeigen an \u2013 zum Ausprobieren.",
                    "Every display on \u2013 to try things out.");
            case STANDARD: return tr("Die wichtigsten Bedwars-Anzeigen, ordentlich verteilt.",
                    "The most important Bedwars displays, neatly arranged.");
            // Covers KEEP and any unknown code.
            default: return tr("Deine Einstellungen bleiben, wie sie sind.",
                    "Your settings stay as they are.");
        }
    }

    @Override
    public void func_73866_w_() {
        // Turned on here and off again in func_146281_b when the screen closes.
        Keyboard.enableRepeatEvents(true);
        // The panel is at most 400 by 280 and keeps an 8-pixel margin on smaller windows, e.g.
        // width 480 gives pw 400 and px 40, while width 300 gives pw 284 and px 8.
        pw = Math.min(field_146294_l - 16, 400);
        ph = Math.min(field_146295_m - 16, 280);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        // Buttons are rebuilt from scratch on every call, so the selection marks always show the
        // current settings.
        field_146292_n.clear();

        int by = py + ph - 30;
        // IDs 90, 91 and 92 are the navigation buttons handled first in func_146284_a; Skip is
        // hidden on the last step and Back on the first.
        if (step < STEPS - 1) field_146292_n.add(new RoundButton(90, px + pw - 106, py + 10, 94, 20, tr("\u00DCberspringen", "Skip")));
        if (step > 0) field_146292_n.add(new RoundButton(91, px + 14, by, 84, 20, "\u25C0 " + tr("Zur\u00FCck", "Back")));
        String next = step == 1 ? tr("Passt so", "Looks good")
                : step == STEPS - 1 ? tr("Fertig!", "Done!") : tr("Weiter", "Next");
        field_146292_n.add(new RoundButton(92, px + pw - 124, by, 110, 20,
                "\u00A7l" + next + (step < STEPS - 1 ? " \u25B6" : "")));

        int cx = px + pw / 2;
        int top = py + 62;
        switch (step) {
            case 0: { // Sprache: zwei große Knöpfe
                boolean en = Lang.english();
                field_146292_n.add(new RoundButton(0, cx - 154, top + 30, 150, 30, mark(!en, "Deutsch")));
                field_146292_n.add(new RoundButton(1, cx + 4, top + 30, 150, 30, mark(en, "English")));
                break;
            }
            case 1: { // Lesbarkeit: Textgröße
                // A size counts as selected when it is within 1 of the setting, e.g. 125.0 marks
                // "125 %".
                double s = ClientModule.SIZE.value();
                int[] ss = {100, 125, 150};
                for (int i = 0; i < ss.length; i++)
                    field_146292_n.add(new RoundButton(10 + i, px + 150 + i * 76, top - 2, 72, 20,
                            mark(Math.abs(s - ss[i]) < 1, ss[i] + " %")));
                break;
            }
            case 2: { // Design: Texturen-Auswahl
                // Shows the pending choice if one was made, otherwise whether the default pack is
                // active now.
                boolean dewier = texturesOn();
                field_146292_n.add(new RoundButton(60, px + 110, texturesY(), 136, 20,
                        mark(dewier, "Ascend x Dewier")));
                field_146292_n.add(new RoundButton(61, px + 250, texturesY(), 100, 20,
                        mark(!dewier, "Minecraft")));
                break;
            }
            case 3: { // Anzeigen: Presets + HUD-Stil
                int[] presets = presets();
                int n = presets.length;
                // höchstens 4 Knöpfe pro Zeile
                int gap = 4, bw = Math.min(110, (pw - 28 - gap * (Math.min(n, 4) - 1)) / Math.min(n, 4));
                for (int i = 0; i < n; i++) {
                    // Each row is centred on its own. With six presets, i = 4 sits in row 1,
                    // column 0, with inRow 2, so x0 = cx - (2*90+4)/2 = cx - 92.
                    int row = i / 4, col = i % 4, inRow = Math.min(4, n - row * 4);
                    int x0 = cx - (inRow * bw + (inRow - 1) * gap) / 2;
                    // The button ID is 30 plus the preset code, not the list position, so the
                    // handler recovers the code whatever the order.
                    field_146292_n.add(new RoundButton(30 + presets[i], x0 + col * (bw + gap), top + row * 24,
                            bw, 20, mark(preset == presets[i], presetName(presets[i]))));
                }
                // HUD style buttons use IDs 50 and up, one per option, and the handler's upper
                // bound uses the same options length.
                String[] hs = ClientModule.HUD_STYLE.options;
                for (int i = 0; i < hs.length; i++)
                    field_146292_n.add(new RoundButton(50 + i, px + 150 + i * 76, top + 92, 72, 20,
                            mark(ClientModule.HUD_STYLE.index() == i, hs[i])));
                break;
            }
            default: break; // Ascy-Schritt: keine Auswahlknöpfe
        }
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        // Navigation IDs return early, while every other branch falls through to the save and
        // rebuild below.
        int id = b.field_146127_k;
        if (id == 90) { skip(); return; }
        if (id == 91) { go(step - 1); return; }
        if (id == 92) { if (step == STEPS - 1) finish(); else go(step + 1); return; }
        // IDs 10..12 index the same 100/125/150 list used to build the size buttons, so the two
        // lists must stay in step.
        if (id == 0 || id == 1) ClientModule.LANGUAGE.set(id == 0 ? "Deutsch" : "English");
        else if (id >= 10 && id <= 12) ClientModule.SIZE.set((double) new int[]{100, 125, 150}[id - 10]);
        else if (id >= 30 && id <= 35) preset = id - 30;
        else if (id >= 50 && id < 50 + ClientModule.HUD_STYLE.options.length)
            ClientModule.HUD_STYLE.set(ClientModule.HUD_STYLE.options[id - 50]);
        else if (id == 60 || id == 61) textures = id == 60;
        // Each option click is saved at once and followed by a button rebuild so the selection
        // mark moves.
        ClientConfig.save();
        func_73866_w_();
    }

    /** „Überspringen": frischer Install bekommt Standard statt „Nichts ändern",
     *  bestehender nichts; das Intro ist danach erledigt. */
    private void skip() {
        // Existing installs always skip with KEEP, discarding any preset picked on step 3; fresh
        // installs keep their pick unless it is KEEP, which becomes STANDARD.
        if (!fresh) preset = KEEP;
        else if (preset == KEEP) preset = STANDARD;
        // When opened from such a title with CUSTOM_MAIN on, skipping goes to the custom main menu
        // instead of a new GuiMainMenu.
        if (fromLunarTitle && ClientModule.CUSTOM_MAIN.on()) finish(new CustomMenus.MainMenu());
        else finish();
    }

    /**
     * From such a title the wizard goes to a new GuiMainMenu; otherwise it returns to the screen
     * it replaced.
     */
    private void finish() { finish(fromLunarTitle ? new GuiMainMenu() : parent); }

    private void finish(GuiScreen next) {
        // Gewähltes Preset anwenden.
        if (preset == STANDARD || preset == ALL) {
            // ALL enables the recommended list first and then every module with HUD elements and
            // an enabledSetting whose ID is not in ServerGuard.RED or YELLOW.
            for (String id : RECOMMENDED) setOn(id, true);
            // Only STANDARD runs declutter, and both presets then rearrange all HUD elements for
            // the current scaled resolution.
            if (preset == ALL) {
                for (Module m : ModuleManager.all())
                    if (!m.hudElements().isEmpty() && m.enabledSetting() != null
                            && !ServerGuard.RED.contains(m.id) && !ServerGuard.YELLOW.contains(m.id))
                        m.setEnabled(true);
            } else HudArranger.declutter();
            HudArranger.arrange(ModuleManager.hudElements(), new ScaledResolution(field_146297_k));
        } else if (preset == LUNAR || preset == BADLION) {
            // ForeignImport.last is cleared before the import; the returned report is logged with
            // its formatting codes stripped.
            ForeignImport.last = "";
            String report = preset == LUNAR ? ForeignImport.importLunar("") : ForeignImport.importBadlion("");
            BwLog.LOG.info("Umzug: " + report.replaceAll("\u00A7.", ""));
        } else if (preset == MINI) {
            // Only modules with an enabledSetting that are either in MINIMAL or have HUD elements
            // are touched: MINIMAL ones go on and other HUD modules go off, while modules without
            // HUD elements outside MINIMAL keep their state.
            for (Module m : ModuleManager.all())
                if (m.enabledSetting() != null && (MINIMAL.contains(m.id) || !m.hudElements().isEmpty()))
                    m.setEnabled(MINIMAL.contains(m.id));
        }
        // KEEP lässt alle Anzeigen unangetastet.
        // Texturen nur übernehmen, wenn gewählt.
        if (textures != null) DefaultTexturePack.apply(textures);
        // Both flags are set even for KEEP, so pending() is false afterwards and the Opener no
        // longer builds the wizard.
        ClientModule.WELCOME_DONE.set(true);
        ClientModule.INTRO_DONE.set(true);
        ClientConfig.save();
        // The screen switch comes last, after the settings are saved.
        field_146297_k.func_147108_a(next);
    }

    /**
     * Unknown IDs, and modules with no enabledSetting, are ignored.
     */
    private static void setOn(String id, boolean on) {
        Module m = ModuleManager.byId(id);
        if (m != null && m.enabledSetting() != null) m.setEnabled(on);
    }

    // ---- Zeichnen ----

    private static final String[] TITLES_DE = {"Sprache / Language", "Gut lesbar?",
            "Dein Look", "Dein HUD", "Hallo, ich bin Ascy!"};
    /**
     * Indexed by step in func_73863_a, so both arrays need an entry for each of the STEPS steps.
     */
    private static final String[] TITLES_EN = {"Sprache / Language", "Easy to read?",
            "Your look", "Your HUD", "Hi, I'm Ascy!"};

    /**
     * Draw order: background, window, title and subtitle, step content, progress dots, and finally
     * super, which draws the buttons on top.
     */
    @Override
    public void func_73863_a(int mx, int my, float partial) {
        // GL-Zustand zurücksetzen, den ein vorheriger Screen hinterlassen haben kann.
        GlStateManager.func_179090_x();
        GlStateManager.func_179098_w();
        GlStateManager.func_179141_d();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        func_146276_q_();
        // The backdrop colour is Style.bg0 with alpha 153.
        Theme.backdrop(field_146294_l, field_146295_m, Render.withAlpha(Style.bg0(), 153));
        Theme.window(px, py, pw, ph, 12.0F, 245);
        BrandMark.draw(px + pw - 45, py + 6, 32.0F, 0xFFF4F6FB);

        // Same title on step 0 in both languages; the array is chosen anew each frame.
        Theme.title((Lang.english() ? TITLES_EN : TITLES_DE)[step], px + 16, py + 14, 1.3F);
        String sub = step == 0 ? tr("Willkommen bei Ascend! Alles l\u00E4sst sich sp\u00E4ter im Men\u00FC \u00E4ndern.",
                        "Welcome to Ascend! You can change everything later in the menu.")
                : step == 1 ? tr("Stell es so ein, dass du alles bequem lesen kannst.",
                        "Set it up so you can read everything comfortably.")
                : step == 2 ? tr("Such dir ein Theme aus \u2013 alle weiteren findest du auf der Design-Seite.",
                        "Pick a theme \u2013 you'll find all others on the design page.")
                : step == 3 ? tr("Welche Anzeigen m\u00F6chtest du im Spiel sehen?",
                        "Which displays do you want to see in game?") : "";
        // The last step has an empty subtitle because drawAscy fills the panel there.
        Render.text(sub, px + 16, py + 36, 0xFFB3BFD1, false);

        int cx = px + pw / 2;
        int top = py + 62;
        // Step 0 draws nothing extra; its content is only the two language buttons.
        if (step == 1) drawReadable(mx, my, top);
        else if (step == 2) drawLooks(mx, my, top);
        else if (step == 3) {
            // Rows are rounded up with four presets per row, matching the 24-pixel button rows, so
            // the description sits below the last row; six presets give 2 rows and y = top + 54.
            int rows = (presets().length + 3) / 4;
            Render.text(presetDesc(preset), cx - Render.width(presetDesc(preset)) / 2.0F,
                    top + rows * 24 + 6, 0xFFB3BFD1, false);
            Render.text(tr("Stil im Spiel", "Style in game"), px + 16, top + 98, -1, false);
            // The key name is looked up each frame, so a rebound menu key shows at once.
            String menu = GameSettings.func_74298_c(MenuOpener.MENU_KEY.func_151463_i());
            Render.text(tr("Sp\u00E4ter frei verschiebbar: \u00A7f/client hud\u00A7r oder Men\u00FC (\u00A7f" + menu + "\u00A7r).",
                    "Move them freely later: \u00A7f/client hud\u00A7r or the menu (\u00A7f" + menu + "\u00A7r)."), px + 16, top + 124, 0xFFB3BFD1, false);
        } else if (step == 4) drawAscy(mx, my, top);

        // Schrittpunkte
        float dw = 50, dx = cx - dw / 2 + 3, dy = py + ph - 20;
        // Five dots 10 pixels apart starting at cx - 22: the current one is larger, earlier ones
        // use the accent colour with alpha 150, and later ones a fixed grey.
        for (int i = 0; i < STEPS; i++)
            Render.circle(dx + i * 10, dy, i == step ? 3.2F : 2.2F,
                    i == step ? Theme.accent() : (i < step ? Render.withAlpha(Theme.accent(), 150) : 0xFF4B4963));
        // Drawn last so the buttons lie over the panel.
        super.func_73863_a(mx, my, partial);
    }

    /** Y-Position der i-ten Checkbox in Schritt 1. */
    private int cbY(int top, int i) { return top + 30 + i * 16; }

    /**
     * Both checkboxes are only drawn here; their clicks are handled in func_73864_a with the same
     * positions and width.
     */
    private void drawReadable(int mx, int my, int top) {
        Render.text(tr("Textgr\u00F6\u00DFe im Men\u00FC", "Menu text size"), px + 16, top + 4, -1, false);

        // Without a "colorblind" module the checkbox is drawn with enabled set to false, and
        // toggleColorblind does nothing.
        Module cb = ModuleManager.byId("colorblind");
        boolean colorblind = cb != null && cb.isEnabled();
        boolean calm = !ClientModule.ANIMATIONS.on();
        Theme.checkbox(px + 16, cbY(top, 0), colorblind, Theme.checkboxHit(mx, my, px + 16, cbY(top, 0), pw - 32), cb != null,
                tr("Farbenblind-Modus (Teams zus\u00E4tzlich mit Symbolen)",
                        "Colour-blind mode (teams also shown with symbols)"));
        Theme.checkbox(px + 16, cbY(top, 1), calm, Theme.checkboxHit(mx, my, px + 16, cbY(top, 1), pw - 32), true,
                tr("Weniger Animationen", "Fewer animations"));

        // Vorschau der aktuellen Einstellungen
        float vx = px + 16, vy = cbY(top, 2) + 8, vw = pw - 32, vh = 62;
        Theme.box(vx, vy, vw, vh, 8.0F, Theme.card());
        Render.text(tr("Vorschau", "Preview"), vx + 8, vy + 6, 0xFFB3BFD1, false);
        // The preview text is scaled by SIZE/100, e.g. 150 gives 1.5.
        float s = (float) ClientModule.SIZE.value() / 100F;
        Render.textScaled(tr("So gro\u00DF ist Text im Men\u00FC.", "This is how big menu text is."), vx + 8, vy + 20, s, -1);
        // With colour-blind mode on, each team colour gets a symbol as well.
        String red = "\u00A7c" + tr("Rot", "Red") + (colorblind ? " \u25A0" : ""); // ■
        String blue = "\u00A79" + tr("Blau", "Blue") + (colorblind ? " \u25B2" : ""); // ▲
        String green = "\u00A7a" + tr("Gr\u00FCn", "Green") + (colorblind ? " \u25CF" : ""); // ●
        Render.text(red + "   " + blue + "   " + green, vx + 8, vy + vh - 14, -1, false);
        // ein kleiner Punkt pendelt hin und her; bei „Weniger Animationen" steht er still
        float t = calm ? 0.5F : (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 400.0));
        Render.circle(vx + vw - 60 + t * 44, vy + vh - 10, 3, Theme.accent());
    }

    /** Karte i im 3-spaltigen Design-Raster: x, y, Breite, Höhe. */
    private float[] lookCard(int i, int top) {
        // With pw 400, each card is (400-32-16)/3 ≈ 117.3 pixels wide; card 4 is in column 1 and
        // row 1, at y = top + 52.
        int cols = 3;
        int gap = 8;
        float cw = (pw - 32 - gap * (cols - 1)) / (float) cols;
        float ch = 44;
        return new float[]{px + 16 + (i % cols) * (cw + gap), top + (i / cols) * (ch + gap), cw, ch};
    }

    private void drawLooks(int mx, int my, int top) {
        Design.Mood cur = Design.mood();
        // The description shows the hovered card, or the current design when no card is hovered.
        Design.Mood shown = cur;
        for (int i = 0; i < QUICK.length; i++) {
            Design.Mood m = QUICK[i];
            float[] c = lookCard(i, top);
            boolean hov = mx >= c[0] && mx < c[0] + c[2] && my >= c[1] && my < c[1] + c[3];
            // The current design gets a white ring 2 pixels outside its card.
            if (m == cur) Render.rounded(c[0] - 2, c[1] - 2, c[2] + 4, c[3] + 4, 10.0F, -1);
            Render.rounded(c[0], c[1], c[2], c[3], 8.0F, m.bg1());
            Render.rounded(c[0], c[1], c[2], 22, 8.0F, m.acc(), m.acc2());
            Render.rect(c[0], c[1] + 14, c[2], 8, Render.mix(m.acc(), m.acc2(), 0.5F));
            Icons.draw(m.icon, c[0] + 8, c[1] + 4, 14, Design.onAccent(m.acc(), m.acc2()));
            // The number on each card matches the digit key that picks it through pick.
            Render.text((i + 1) + "", c[0] + c[2] - 12, c[1] + 7, Design.onAccent(m.acc(), m.acc2()), false);
            Render.text("\u00A7l" + Lang.tr(m.name, m.nameEn), c[0] + 8, c[1] + 29, -1, false);
            if (hov) shown = m;
        }
        // Beschreibung (Hover oder aktuelles Design)
        float[] last = lookCard(QUICK.length - 1, top);
        // The description starts 10 pixels below the last card and wraps to the panel width, 11
        // pixels per line.
        int y = (int) (last[1] + last[3] + 10);
        for (String l : Render.font().func_78271_c(
                "\u00A7f" + Lang.tr(shown.name, shown.nameEn) + "\u00A7r: " + Lang.tr(shown.desc, shown.descEn), pw - 32)) {
            Render.text(l, px + 16, y, 0xFFB3BFD1, false);
            y += 11;
        }

        // Texturen-Auswahl darunter
        Render.text(tr("Texturen", "Textures"), px + 16, texturesY() + 6, -1, false);
    }

    /**
     * The pending choice comes first, otherwise the current state of the pack.
     */
    private boolean texturesOn() { return textures != null ? textures : DefaultTexturePack.active(); }

    /**
     * Used by both the drawing and the buttons of step 2, so the label and buttons stay aligned.
     */
    private int texturesY() { return py + ph - 58; }

    /**
     * Draws ascy, three wrapped text blocks and the consent row; consentY and whatHit must match
     * the positions used here.
     */
    private void drawAscy(int mx, int my, int top) {
        boolean motion = ClientModule.ANIMATIONS.on();
        // Fades in over 300 ms from stepAt and slides up 8 pixels, e.g. 150 ms in gives in = 0.5
        // and an offset of 4; without animations it is shown in place.
        float in = motion ? Math.min(1F, (System.currentTimeMillis() - stepAt) / 300F) : 1F;
        // mid is halfway between the content top and 40 pixels above the panel bottom; the text
        // starts 46 pixels above it.
        float mid = top + (py + ph - 40 - top) / 2F;
        ascy.draw(px + 82, mid + (1 - in) * 8, Math.min(220F, ph * 0.72F), mx, my, motion);
        float tx = px + 164, tw = pw - 180;
        int y = (int) mid - 46;
        for (String l : Render.font().func_78271_c(tr(
                "Ich bin dein Begleiter in Ascend. Ich freue mich \u00FCber deine Siege und gebe dir ab und zu einen Tipp.",
                "I'm your companion in Ascend. I cheer for your wins and give you a tip now and then."), (int) tw)) {
            Render.text(l, tx, y, -1, false);
            y += 11;
        }
        y += 4;
        for (String l : Render.font().func_78271_c(tr(
                "Du musst nichts tun \u2013 schau einfach vorbei, wann du magst.",
                "You don't have to do anything \u2013 just drop by whenever you like."), (int) tw)) {
            Render.text(l, tx, y, 0xFFB3BFD1, false);
            y += 11;
        }
        String hub = GameSettings.func_74298_c(MenuOpener.HUB_KEY.func_151463_i());
        String menu = GameSettings.func_74298_c(MenuOpener.MENU_KEY.func_151463_i());
        y += 14;
        // The hub and menu key names are put into the final hint, which is wrapped to the text
        // column.
        for (String l : Render.font().func_78271_c(tr("Fertig! Hilfe findest du jederzeit im Hub (\u00A7f" + hub + "\u00A7r) und im Men\u00FC (\u00A7f" + menu + "\u00A7r).", "All set! Help is always in the hub (\u00A7f" + hub + "\u00A7r) and the menu (\u00A7f" + menu + "\u00A7r)."), (int) tw)) {
            Render.text(l, tx, y, 0xFFB3BFD1, false);
            y += 11;
        }

        // Telemetrie-Einwilligung mit Link zur Erklärung, was gesendet wird.
        Theme.checkbox(px + 16, consentY(), Telemetry.CONSENT.get(),
                Theme.checkboxHit(mx, my, px + 16, consentY(), pw - 140), true,
                tr("Anonyme Nutzungsdaten senden, damit Ascend besser wird?",
                        "Send anonymous usage data to help improve Ascend?"));
        // The link text is underlined while hovered; whatHit builds the same string to size its
        // hit box.
        String what = tr("Was wird gesendet?", "What is sent?");
        boolean hov = whatHit(mx, my);
        Render.text((hov ? "\u00A7n" : "") + what, px + 34, consentY() + 13, Theme.accent(), false);
    }

    /** Y der Einwilligungszeile in Ascys Schritt. */
    private int consentY() { return py + ph - 66; }

    /**
     * The hit box spans the text width and the rows from consentY()+11 up to but not including
     * consentY()+22, matching the text drawn at consentY()+13.
     */
    private boolean whatHit(int mx, int my) {
        String what = tr("Was wird gesendet?", "What is sent?");
        return mx >= px + 34 && mx < px + 34 + Render.width(what)
                && my >= consentY() + 11 && my < consentY() + 22;
    }

    /**
     * Left clicks on the custom-drawn controls are handled here and return early; everything else,
     * buttons included, goes to super.
     */
    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        if (button == 0 && step == 1) {
            int top = py + 62;
            // The hit test repeats the geometry used in drawReadable, so moving the checkboxes
            // there needs the same change here.
            if (Theme.checkboxHit(mx, my, px + 16, cbY(top, 0), pw - 32)) { toggleColorblind(); return; }
            if (Theme.checkboxHit(mx, my, px + 16, cbY(top, 1), pw - 32)) {
                ClientModule.ANIMATIONS.set(!ClientModule.ANIMATIONS.on());
                ClientConfig.save();
                return;
            }
        }
        if (button == 0 && step == 4) {
            // The link is tested before the consent checkbox, so a click on the link only opens
            // the page.
            if (whatHit(mx, my)) { // Datenschutzseite öffnen
                AscendWeb.openPath("/datenschutz#nutzungsdaten");
                return;
            }
            // Width pw - 140 matches the consent checkbox drawn in drawAscy.
            if (Theme.checkboxHit(mx, my, px + 16, consentY(), pw - 140)) {
                Telemetry.CONSENT.set(!Telemetry.CONSENT.get());
                ClientConfig.save();
                return;
            }
        }
        if (button == 0 && step == 2) {
            for (int i = 0; i < QUICK.length; i++) { // Schnelldesign wechselt sofort
                // Uses the same card layout as drawLooks; a click on a card applies that design at
                // once, before Done.
                float[] c = lookCard(i, py + 62);
                if (mx >= c[0] && mx < c[0] + c[2] && my >= c[1] && my < c[1] + c[3]) { pickLook(i); return; }
            }
        }
        super.func_73864_a(mx, my, button);
    }

    /**
     * Flips the module and saves; it does nothing when no "colorblind" module exists.
     */
    private static void toggleColorblind() {
        Module cb = ModuleManager.byId("colorblind");
        if (cb != null) {
            cb.setEnabled(!cb.isEnabled());
            ClientConfig.save();
        }
    }

    /** Schnelldesign anwenden und speichern (Zahl-Taste oder Klick). */
    private static void pickLook(int i) {
        // Index i must be below QUICK.length; callers check this against the card loop or the
        // digit range.
        Design.applyMood(QUICK[i]);
        ClientConfig.save();
    }

    /**
     * super is not called, so the key handling here is the only one this screen has.
     */
    @Override
    protected void func_73869_a(char c, int code) {
        // Key code 1 calls skip, which finishes the wizard at once.
        if (code == 1) skip();
        else if (code == 28 || code == 205 || code == 156) { // Enter, →, num-Enter
            // On the last step the forward keys finish, the same as the Done button.
            if (step == STEPS - 1) finish(); else go(step + 1);
        } else if (code == 203 || code == 14) go(step - 1);   // ←, Backspace
        else if (c >= '1' && c <= '6') pick(c - '1');         // Zahltasten wählen
    }

    /** Die Zahl-Taste dem aktuellen Schritt zuordnen: Sprache, Lesbarkeit
     *  (Größe + Optionen), Schnelldesign oder Preset. */
    private void pick(int n) {
        // Digits map by step: 1-2 pick a language, 1-3 a size, 4 colour-blind mode, 5 animations,
        // 1-6 a quick design, and presets by position. For example, on step 3 for an existing
        // install, key 1 picks KEEP.
        if (step == 0 && n < 2) ClientModule.LANGUAGE.set(n == 0 ? "Deutsch" : "English");
        else if (step == 1) {
            if (n < 3) ClientModule.SIZE.set((double) new int[]{100, 125, 150}[n]);
            else if (n == 3) toggleColorblind();
            else if (n == 4) ClientModule.ANIMATIONS.set(!ClientModule.ANIMATIONS.on());
        }
        else if (step == 2 && n < QUICK.length) pickLook(n);
        else if (step == 3 && n < presets().length) preset = presets()[n];
        // Saved and rebuilt even when no branch matched.
        ClientConfig.save();
        func_73866_w_();
    }

    /**
     * Called when the screen closes; undoes the key repeat turned on in func_73866_w_.
     */
    @Override
    public void func_146281_b() { Keyboard.enableRepeatEvents(false); }
}
