/*
 * Builds the settings that pick a technique guide, show its practice instructions and video
 * source, and open its video. A single mode setting filled with guide titles holds the choice, and
 * selected maps its index back into TrainingGuides.all(). The info panels read that choice through
 * suppliers, so they follow the current selection and language. open presets the choice from a
 * guide key before it shows the menu section. cue, retry and announce only give hint text while
 * the hints toggle is on and the key resolves to a guide.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.gui.menu.ModMenu;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.Setting;

import java.awt.Desktop;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;

public final class TrainingGuideSupport {
    static final BoolSetting HINTS = new BoolSetting("techniqueHints", "Technik-Tipps im Training", true);
    private static final String SECTION = "sec_videos";
    /**
     * Titles use the same title(false) form that open passes to SELECTED.set, so a preset matches
     * one of these options.
     */
    private static final String[] OPTIONS = TrainingGuides.all().stream().map(g -> g.title(false)).toArray(String[]::new);
    /**
     * OPTIONS[0] needs at least one guide when the class loads.
     */
    private static final ModeSetting SELECTED = new ModeSetting("videoTechnique", "Technik", OPTIONS, OPTIONS[0]);

    private TrainingGuideSupport() {}

    static List<Setting<?>> settings() {
        SELECTED.noSave();
        return java.util.Arrays.asList(
                new SectionSetting(SECTION, "Technik & Videos"), HINTS, SELECTED,
                new InfoSetting("videoGuide", "Übungsanleitung", () -> {
                    // Runs each time the panel is read, so it shows the currently selected guide
                    // in the current language.
                    TrainingGuides.Guide g = selected();
                    boolean en = Lang.english();
                    return java.util.Arrays.asList(g.cue(en), g.steps(en),
                            Lang.tr("Übungsziel: ", "Practice goal: ") + g.goal(en),
                            Lang.tr("Beim nächsten Versuch: ", "Next attempt: ") + g.retry(en));
                }).boxed(),
                new InfoSetting("videoSource", "Videoquelle", () -> java.util.Arrays.asList(
                        selected().videoTitle, selected().author + Lang.tr(" · Englisch", " · English"),
                        Lang.tr("Video als Technikreferenz; die Übungsziele stammen von Ascend.", "Video technique reference; practice goals are designed by Ascend."),
                        Lang.tr("Öffnet YouTube erst auf Klick. Tipps funktionieren auch offline.", "Opens YouTube only when clicked. Tips also work offline."))),
                new ButtonSetting("openTrainingVideo", "Video im Browser öffnen", TrainingGuideSupport::openVideo));
    }

    /**
     * Relies on OPTIONS being built in the same order as TrainingGuides.all(), so a mode index is
     * also a guide index.
     */
    static TrainingGuides.Guide selected() { return TrainingGuides.all().get(SELECTED.index()); }

    public static void open(String key, GuiScreen parent) {
        TrainingGuides.Guide guide = TrainingGuides.forKey(key);
        // An unknown key keeps the previous selection, but the menu section still opens.
        if (guide != null) SELECTED.set(guide.title(false));
        Minecraft.func_71410_x().func_147108_a(ModMenu.forModuleSection("trainingdrills", SECTION, "videoGuide", parent));
    }

    static String cue(String key) {
        TrainingGuides.Guide guide = TrainingGuides.forKey(key);
        // Returns null when hints are off or the key has no guide, so callers must handle null.
        return HINTS.on() && guide != null ? guide.cue(Lang.english()) : null;
    }

    static String retry(String key) {
        TrainingGuides.Guide guide = TrainingGuides.forKey(key);
        return HINTS.on() && guide != null ? guide.retry(Lang.english()) : null;
    }

    private static void openVideo() {
        String url = selected().url();
        // The browse call runs on its own thread, and setDaemon below means this thread does not
        // keep the JVM running.
        Thread open = new Thread(() -> {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (Exception error) {
                // No browser available: post a clickable link in chat instead
                Minecraft.func_71410_x().func_152344_a(() -> {
                    // The fallback work is handed to the client as a task and does not run on the
                    // browser thread.
                    Minecraft mc = Minecraft.func_71410_x();
                    // With no player there is nowhere to post the link, but the notice is still
                    // shown.
                    if (mc.field_71439_g != null) {
                        ChatComponentText link = new ChatComponentText(url);
                        link.func_150255_a(new ChatStyle().func_150228_d(true)
                                .func_150241_a(new ClickEvent(ClickEvent.Action.OPEN_URL, url)));
                        mc.field_71439_g.func_145747_a(link);
                    }
                    ToastHud.notice(Lang.tr("Browser nicht erreichbar. Videolink im Chat.", "Browser unavailable. Video link in chat."), 0xFFFF9B48);
                });
            }
        }, "Ascend-training-video");
        open.setDaemon(true); open.start();
    }

    static void announce(TrainingGuides.Guide guide) {
        Minecraft mc = Minecraft.func_71410_x();
        // Does nothing when hints are off, the guide is null or no player exists.
        if (HINTS.on() && guide != null && mc.field_71439_g != null)
            mc.field_71439_g.func_145747_a(new ChatComponentText("§6[Training] §f" + guide.cue(Lang.english())));
    }
}
