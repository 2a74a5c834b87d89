/*
 * Lets the player save a clip of the last 15, 30 or 60 seconds with a key, and holds the settings
 * for automatic highlights and the clip gallery. init registers the settings and then hands the
 * instance to SafeEvents, so onTick only runs after init. On each client tick end, onTick checks
 * KEY and asks EchtReplay.clipNow for a clip of seconds() length, then shows a toast and can play
 * a sound. The static autoFinal, autoBed and autoMulti getters each combine the hidden ON switch
 * with one toggle.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.ClipsScreen;
import de.dranetor.client.gui.MomentsScreen;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/** Clips wie bei Medal: Clip-Taste speichert die letzten Sekunden als Galerie-Eintrag.
 *  Die Aufnahme liegt in EchtReplay; dieses Modul steuert nur Taste, Clip-Länge,
 *  automatische Momente und die Galerie. */
public final class AscendClips extends Module {
    /**
     * Hidden from the settings list; init binds it as the module's enabled state, so toggling the
     * module reads and writes this value.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    static final ModeSetting LENGTH = new ModeSetting("length", "Clip-Länge",
        new String[]{"15 s", "30 s", "60 s"}, "30 s");
    static final BoolSetting AUTO_FINAL = new BoolSetting("autoFinal", "Automatisch bei Final Kill", true);
    static final BoolSetting AUTO_BED = new BoolSetting("autoBed", "Automatisch bei Bett zerstört", true);
    static final BoolSetting AUTO_MULTI = new BoolSetting("autoMulti", "Automatisch bei Mehrfach-Kill", true);
    static final BoolSetting SOUND = new BoolSetting("sound", "Ton beim Speichern", true);

    /**
     * The info box builds its key name from this binding each time it runs, so a rebind in the
     * controls shows up there.
     */
    public static final KeyBinding KEY = new KeyBinding("Clip speichern", Keyboard.KEY_F9, "Ascend");

    public AscendClips() {
        super("clips", "Ascend Clips", "Wie Medal: Clip-Taste speichert die letzten Sekunden, Highlights automatisch, Galerie mit MP4",
            Category.STREAMER);
    }
    @Override public String icon() { return "camera"; }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /**
     * Info box and settings are added in this order, so they appear in the menu in this order. The
     * event registration comes last.
     */
    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        // The supplier builds the list from the current key, the current clip length and
        // EchtReplay's state, instead of text fixed at init.
        add(new InfoSetting("how", "So geht's", () -> {
            List<String> l = new ArrayList<String>();
            l.add("§7" + tr("Taste ", "Key ") + "§f" + GameSettings.func_74298_c(KEY.func_151463_i())
                + "§7" + tr(" speichert die letzten ", " saves the last ") + seconds() + " s.");
            l.add("§7" + tr("Clips stehen in der Galerie (/client clips).", "Clips are in the gallery (/client clips)."));
            // The warning line appears only while EchtReplay.ON is off, because clipNow has
            // nothing to cut without a recording.
            if (!EchtReplay.ON.on())
                l.add("§h" + tr("Echt-Replay ist aus – ohne Aufnahme keine Clips.",
                                "Real replay is off – no recording, no clips."));
            l.add("§8" + tr("Taste ändern: Minecraft-Steuerung → Ascend → Clip speichern",
                            "Change key: Minecraft controls → Ascend → Save clip"));
            return l;
        }).boxed());
        add(ClipOfDay.ON.desc("Besten Rundenmoment und Tagesclip vorschlagen. Benötigt Echt-Replay und KI-Coach; keine zusätzliche Aufnahme."));
        add(ClipOfDay.DISK.desc("Speicherbudget für vorgemerkte Replay-Dateien. Gesicherte Highlights werden nicht automatisch gelöscht."));
        add(new ButtonSetting("daily", "Clip des Tages ansehen",
            () -> MenuOpener.openNextTick(new MomentsScreen(null))));
        ClipOfDay.init();
        add(LENGTH.desc("So viel vor dem Tastendruck kommt in den Clip"));
        add(AUTO_FINAL);
        add(AUTO_BED);
        add(AUTO_MULTI.desc("Zwei Kills innerhalb von 5 Sekunden"));
        add(SOUND);
        add(new ButtonSetting("gallery", "Clip-Galerie öffnen", () -> MenuOpener.openNextTick(new ClipsScreen(null))));
        SafeEvents.register(this);
    }

    /**
     * Maps the LENGTH index to seconds: index 0 gives 15, index 2 gives 60, and any other index,
     * including the default "30 s" at 1, gives 30.
     */
    static int seconds() { return LENGTH.index() == 0 ? 15 : LENGTH.index() == 2 ? 60 : 30; }

    /**
     * Each automatic trigger needs both the module switch and its own toggle, so turning ON off
     * disables all three at once.
     */
    static boolean autoFinal() { return ON.on() && AUTO_FINAL.on(); }
    static boolean autoBed() { return ON.on() && AUTO_BED.on(); }
    static boolean autoMulti() { return ON.on() && AUTO_MULTI.on(); }

    @SubscribeEvent public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Handles only the END phase, once per tick, and needs a player because the sound below is
        // played on it.
        if (e.phase != TickEvent.Phase.END || mc.field_71439_g == null) return;
        if (!KEY.func_151468_f() || !ON.on()) return;
        // The same seconds() value sets the clip length and appears in the success toast. When
        // clipNow returns false, the toast tells the player that replay is not recording.
        boolean ok = EchtReplay.clipNow(seconds(), tr("Clip", "Clip"));
        ToastHud.notice(ok ? tr("Clip gespeichert – letzte ", "Clip saved – last ") + seconds() + " s"
            : tr("Kein Clip: Echt-Replay nimmt gerade nicht auf", "No clip: real replay is not recording"),
            ok ? 0xFF22C55E : 0xFFF59E0B);
        // The sound plays only when the clip was saved and SOUND is on.
        if (ok && SOUND.on()) mc.field_71439_g.func_85030_a("random.orb", 0.5F, 1.6F);
    }
}
