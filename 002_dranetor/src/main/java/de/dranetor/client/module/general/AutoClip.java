/*
 * Presses a configurable F-key through java.awt.Robot when a multi-kill, a bed break or a win
 * shows up in the round stats from RoundSummary.current(). onTick samples those stats at most
 * every fifth tick and compares them with the counts kept from the previous sample. When a trigger
 * fires it calls clip, which enforces a 15 s cooldown, presses the key on a daemon thread and
 * shows a message. The settings are static, while the counters, kill timestamps, cooldown time and
 * win flag live in the instance and are reset whenever no round summary is available.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.ModeSetting;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Drückt bei spannenden Momenten automatisch die Clip-Taste des
 * Aufnahme-Programms (Medal/OBS/NVIDIA).
 *
 * Auslöser:
 *  - Doppel-/Triple-Kill
 *  - ein Bett zerstört
 *  - der Sieg
 *
 * Gedrosselt auf höchstens einen Clip alle 15 Sekunden.
 */
public final class AutoClip extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState",
            "Aktiv", false).hidden();
    /**
     * The option order must stay in step with KEYS, because KEY.index() is used directly as the
     * KEYS index: choosing "F12" gives index 4 and so KeyEvent.VK_F12.
     */
    static final ModeSetting KEY = new ModeSetting("key", "Clip-Taste deines Programms",
            new String[]{"F8", "F9", "F10", "F11", "F12", "F7", "F6"}, "F8");
    static final BoolSetting MULTI = new BoolSetting("multi", "Bei Doppel-/Triple-Kill", true);
    static final BoolSetting BED = new BoolSetting("bed", "Bei zerstörtem Bett", true);
    static final BoolSetting WIN = new BoolSetting("win", "Bei Sieg", true);

    private static final int[] KEYS = {
            KeyEvent.VK_F8, KeyEvent.VK_F9, KeyEvent.VK_F10, KeyEvent.VK_F11,
            KeyEvent.VK_F12, KeyEvent.VK_F7, KeyEvent.VK_F6};

    public AutoClip() {
        super("autoclip", "Auto-Clip", "Drückt bei Highlights die Clip-Taste von Medal/OBS/NVIDIA",
                Category.ALLGEMEIN);
    }

    @Override public String icon() { return "eye"; }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(KEY.desc("Clip-Taste deines Aufnahme-Programms", "(Medal: F8)"));
        add(MULTI);
        add(BED);
        add(WIN);
        // The test button runs the same clip path, so it also respects the 15 s cooldown and shows
        // the saved message.
        add(new ButtonSetting("test", "Test-Clip auslösen", this::clip));
        SafeEvents.register(this);
    }

    /** Drückt die Clip-Taste nach kurzer Verzögerung in einem Hintergrund-Thread. */
    public static void pressClipKey() {
        // The key is read before the thread starts, and the press follows 250 ms later. Any
        // failure, such as Robot being unavailable, is only logged.
        final int key = KEYS[KEY.index()];
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(250);
                Robot r = new Robot();
                r.keyPress(key);
                Thread.sleep(60);
                r.keyRelease(key);
            } catch (Exception e) {
                BwLog.LOG.warn("Clip-Taste konnte nicht gedrückt werden", e);
            }
        }, "bwclient-clipkey");
        // The thread is a daemon so a pending press does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    // ---------------- Auslöser ----------------

    private int lastKills;
    private int lastBeds;
    private final List<Long> killTimes = new ArrayList<>();
    private long lastClip;
    private boolean wonSeen;

    /** Drückt die Clip-Taste in einem Hintergrund-Thread. */
    private void clip() {
        long now = System.currentTimeMillis();
        // A clip at now=10_000 blocks every further call until now=25_000. Since lastClip starts
        // at 0, the first call always passes.
        if (now - lastClip < 15_000) return;    // Cooldown
        lastClip = now;
        int key = KEYS[KEY.index()];
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(1500);
                Robot r = new Robot();
                r.keyPress(key);
                Thread.sleep(60);
                r.keyRelease(key);
            } catch (Exception e) {
                BwLog.LOG.warn("Auto-Clip: Taste konnte nicht gedrückt werden", e);
            }
        }, "bwclient-autoclip");
        t.setDaemon(true);
        t.start();
        // The message appears at once, although the key press still waits 1.5 s on the thread.
        Minecraft.func_71410_x().field_71456_v
                .func_110326_a("§d🎬 " + OriginalExtras.tr("Clip gespeichert", "Clip saved"), false);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase != TickEvent.Phase.END
                || !ON.on() || mc.field_71439_g == null || mc.field_71439_g.field_70173_aa % 5 != 0) return;
        int[] c = RoundSummary.current();
        if (c == null) { lastBeds = 0; lastKills = 0; killTimes.clear(); wonSeen = false; return; }

        long now = System.currentTimeMillis();
        // Kills der letzten 8 s → Doppel/Triple
        for (int i = lastKills; i < c[0]; i++) killTimes.add(now);
        while (!killTimes.isEmpty() && now - killTimes.get(0) > 8000) killTimes.remove(0);
        // This needs a new kill in the current sample, so leftover timestamps still inside the 8 s
        // window do not trigger again.
        if (MULTI.on() && c[0] > lastKills && killTimes.size() >= 2) clip();

        if (BED.on() && c[2] > lastBeds) clip();
        // wonSeen allows one win clip per round, until the null-summary reset clears it.
        if (WIN.on() && RoundHistory.won && !wonSeen) { wonSeen = true; clip(); }

        // The counts are stored only after all checks, so each comparison uses the previous
        // sample.
        lastKills = c[0];
        lastBeds = c[2];
    }
}
