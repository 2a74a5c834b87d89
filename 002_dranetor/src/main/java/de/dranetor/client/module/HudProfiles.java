/*
 * Holds the HUD visibility masks and the per-mode layout switches, and drives them on every client
 * tick. init hands the toggles to HudModes as method references, so later changes are seen, and
 * binds the hidden mask string as HudContext's storage. Outside the HUD editor, onTick toggles the
 * manual recording layout on its key and advances HudModes, then HudLayouts. With a player and no
 * screen open, the F4 binding flips HudContext.focus and announces the new state.
 */
package de.dranetor.client.module;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudContext;
import de.dranetor.client.core.HudLayouts;
import de.dranetor.client.core.HudModes;
import de.dranetor.client.core.HudState;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.HudEditorScreen;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import org.lwjgl.input.Keyboard;

/**
 * HUD-Profile (Masken, Lobby/Spiel/Tot) plus der Fokus-Modus
 * (F4): im HUD-Editor wird ein Element wahlweise nur in Lobby, Spiel, Tod
 * oder Fokus gezeigt.
 */
public final class HudProfiles extends Module {

    /** F4: Fokus-Modus umschalten (Hinweis über der Hotbar zeigt den Zustand). */
    public static final KeyBinding FOCUS_KEY =
            new KeyBinding("Fokus-Modus", Keyboard.KEY_F4, "Ascend");
    /** Manueller Schalter fürs Aufnahme-Layout (HudState.manual). */
    public static final KeyBinding RECORDING_KEY =
            new KeyBinding("HUD-Aufnahme-Layout", 0, "Ascend");

    /** Gespeicherte Sichtbarkeits-Masken (versteckt). */
    static final TextSetting MASKS = (TextSetting) new TextSetting("masks", "Masken", "").maxLength(4000).hidden();
    /** Optionales eigenes HUD je Modus (BedWars/SkyWars/Duels getrennt). */
    public static final BoolSetting BY_MODE = new BoolSetting("bymode", "Eigenes HUD je Modus", false);
    /** Optionale Unteraufteilung auch für Bedwars nach Team-/Spielerzahl. */
    public static final BoolSetting BY_BW_MODE = (BoolSetting) new BoolSetting("bymodeBw",
            "Eigenes HUD je Bedwars-Modus", false)
            .visibleIf(BY_MODE::on);
    /**
     * Shown only while the Bedwars sub-split is on, which itself is shown only while per-mode HUDs
     * are on, so the three options form a chain.
     */
    public static final BoolSetting BW_MODE_NOTICE = (BoolSetting) new BoolSetting("bymodeBwNotice",
            "Meldung bei Bedwars-Modus-Wechsel", true)
            .visibleIf(BY_BW_MODE::on);

    public HudProfiles() {
        super("hudprofiles", "HUD-Profile & Fokus",
                "Sichtbarkeit je HUD-Element nach Situation, F4 = Fokus-Modus", Category.CLIENT);
    }

    @Override
    public String icon() {
        return "hud";
    }

    @Override
    public void init() {
        add(MASKS);
        add(BY_MODE);
        add(BY_BW_MODE.desc("Solo, Doppel, 3v3v3v3, 4v4v4v4, Dream-Modi, Sonstige – erkannt an Teams/Spielern pro Team beim Rundenstart"));
        add(BW_MODE_NOTICE);
        // Method references are passed instead of current values, so later toggles take effect
        // without binding again.
        HudModes.bind(BY_MODE::on);
        HudModes.bindBwSub(BY_BW_MODE::on, BW_MODE_NOTICE::on);
        // The info lines are built when the supplier runs; the last one shows the active mode's
        // name, or '–' when HudModes.active() is empty.
        add(new InfoSetting("how", "So geht's", () -> Arrays.asList(
                "\u00a77Im HUD-Editor ein Element anklicken und unten wählen:",
                "\u00a7fLobby \u00a77\u00b7 \u00a7fSpiel \u00a77\u00b7 \u00a7fTot \u00a77(Zuschauer nach dem Tod) \u00b7 \u00a7fFokus",
                "\u00a77F4 schaltet den Fokus-Modus: nur Elemente mit 'Fokus' bleiben sichtbar.",
                "\u00a77Fokus-Modus gerade: " + (HudContext.focus ? "\u00a7gAN" : "\u00a77aus"),
                "\u00a77Eigenes HUD je Modus: BedWars, SkyWars und Duels merken sich",
                "\u00a77je ein Layout und wechseln es von selbst.",
                "\u00a77Innerhalb BedWars zusätzlich je Solo/Doppel/3v3v3v3/4v4v4v4/Dream/Sonstige –",
                "\u00a77Reiter oben im HUD-Editor, \"Von Standard kopieren\" übernimmt das gewohnte BedWars-HUD.",
                "\u00a77" + QolModules.tr("Geladen: ", "Loaded: ") + "\u00a7f" + (HudModes.active().isEmpty()
                        ? "–" : HudModes.name(HudModes.active())))).boxed());
        // HudContext reads masks through the getter and writes through this setter, which calls
        // syncDraft after every write.
        HudContext.bind(MASKS::get, v -> {
            MASKS.set(v);
            MASKS.syncDraft();
        });
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Im HUD-Editor keine Aufnahme-, Modus- oder Layout-Wechsel.
        if (e.phase == TickEvent.Phase.END && !(mc.field_71462_r instanceof HudEditorScreen)) {
            // The recording toggle requires a player and no open screen, so the key does nothing
            // while a chat or menu is open.
            if (mc.field_71439_g != null && mc.field_71462_r == null
                    && RECORDING_KEY.func_151468_f())
                HudState.manual = !HudState.manual;
            // Both ticks run even without a player, but they pause while the HUD editor is open,
            // so no layout switch happens under the editor.
            HudModes.tick(mc);
            HudLayouts.tick(mc);
        }
        // The focus toggle needs the END phase, a player and no open screen; the HUD editor is
        // excluded by the open-screen check alone.
        if (e.phase != TickEvent.Phase.END || mc.field_71439_g == null || mc.field_71462_r != null
                || !FOCUS_KEY.func_151468_f())
            return;
        HudContext.focus = !HudContext.focus;
        // The message reads the already flipped value: in English, turning focus on shows 'Focus
        // mode AN' because the on word is fixed, and turning it off shows 'Focus mode off'.
        mc.field_71456_v.func_110326_a(SignalText.nativeText("\u00a7d"
                + QolModules.tr("Fokus-Modus ", "Focus mode ")
                + (HudContext.focus ? "\u00a7gAN" : "\u00a77" + QolModules.tr("aus", "off"))), false);
    }
}
