/*
 * Opens a 3D replay of the current round after the player dies. On each client tick it compares
 * the death list of AiCoach.currentRound() with the count already seen. A new death opens the
 * replay at once if it is a final death and AUTO_FINAL is on; otherwise it shows a toast naming
 * the key. Pressing the key within 30 seconds of the last new death opens the replay at that
 * death, from the killer's view or from behind depending on VIEW.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Replay3DScreen;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.setting.ModeSetting;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/**
 * Killcam: nach einem Tod lässt sich die Aufnahme der Runde in 3D öffnen –
 * wahlweise aus Sicht deines Killers oder von hinten auf dich.
 */
public final class KillCam extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    static final KeySetting KEY = new KeySetting("camKey", "Killcam-Taste", Keyboard.KEY_G);
    static final ModeSetting VIEW = new ModeSetting("view", "Blick",
            new String[] { "Sicht des Killers", "Von hinten auf dich" }, "Sicht des Killers");
    static final BoolSetting HINT = new BoolSetting("hint", "Hinweis nach dem Tod", true);
    static final BoolSetting AUTO_FINAL = new BoolSetting("autoFinal", "Beim Final-Tod von selbst zeigen", false);

    /**
     * Deaths already handled in seenRound; a newly seen round starts at its current count, so
     * earlier deaths never trigger anything.
     */
    private int seenDeaths;
    private Object seenRound;
    /**
     * Time in milliseconds of the last new death; the value 0 keeps the key window closed.
     */
    private long deathAt;
    /**
     * Key state on the previous tick, so each press opens the replay once rather than on every
     * tick the key is held.
     */
    private boolean keyWas;

    public KillCam() {
        super("killcam", "Killcam",
                "Nach dem Tod: die letzten 5 Sekunden in 3D – aus Sicht deines Killers",
                Category.KAMPF);
    }

    @Override public String icon() { return "rewind"; }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(KEY.desc("Bis 30 Sekunden nach einem Tod: Killcam öffnen"));
        add(VIEW.desc("Sicht des Killers: du siehst, was er gesehen hat",
                "Von hinten: die Kamera folgt dir"));
        add(HINT.desc("Kurzer Hinweis mit der Taste, wenn du gestorben bist"));
        add(AUTO_FINAL.desc("Bist du raus (Final-Tod), startet die Killcam ohne Taste"));
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (event.phase != TickEvent.Phase.END || mc.field_71439_g == null || !ON.on()) return;
        AiCoach.RoundLog r = AiCoach.currentRound();
        // Rundenwechsel → Zählung neu
        if (r != seenRound) {
            seenRound = r;
            seenDeaths = r == null ? 0 : r.deaths.size();
            deathAt = 0;
        }
        if (r != null && r.deaths.size() > seenDeaths) {
            seenDeaths = r.deaths.size();
            deathAt = System.currentTimeMillis();
            AiCoach.Death d = r.deaths.get(r.deaths.size() - 1);
            if (AUTO_FINAL.on() && d.finalDeath) {
                open(mc, r, d);
            } else if (HINT.on() && KEY.key() > 0) {
                ToastHud.notice("Killcam: " + Keyboard.getKeyName(KEY.key())
                        + (d.killer != null && !d.killer.isEmpty() ? " – " + d.killer : ""), 0xFFA855F7);
            }
        }
        int k = KEY.key();
        boolean down = k > 0 && mc.field_71462_r == null && Keyboard.isKeyDown(k);
        // Because deathAt is reset to 0 on a round change, this stays false until a new death is
        // seen in that round.
        if (down && !keyWas && r != null && !r.deaths.isEmpty()
                && System.currentTimeMillis() - deathAt < 30_000) {   // nur kurz nach dem Tod
            open(mc, r, r.deaths.get(r.deaths.size() - 1));
        }
        keyWas = down;
    }

    private static void open(Minecraft mc, AiCoach.RoundLog r, AiCoach.Death d) {
        if (r.replay == null || r.replay.isEmpty()) {
            ToastHud.notice(Lang.tr("Killcam: noch keine Aufnahme in dieser Runde",
                    "Killcam: no recording for this round yet"), 0xFFEF4444);
            return;
        }
        // VIEW index 0, the killer's view, passes true; the replay is positioned at the death's
        // sec value.
        mc.func_147108_a(Replay3DScreen.killcam(null, r, d.sec, d.killer, VIEW.index() == 0));
    }

    /** Öffnet die Killcam für den ersten Tod einer Beispielrunde. */
    public static void debugOpen() {
        // Takes the sample round from AiCoach.lastRound() after generating it, and always uses the
        // killer's view whatever VIEW is set to.
        AiCoach.debugSampleRound();
        AiCoach.RoundLog r = AiCoach.lastRound();
        Minecraft mc = Minecraft.func_71410_x();
        AiCoach.Death d = r.deaths.get(0);
        mc.func_147108_a(Replay3DScreen.killcam(null, r, d.sec, d.killer, true));
    }
}
