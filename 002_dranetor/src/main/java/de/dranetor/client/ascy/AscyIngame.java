package de.dranetor.client.ascy;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.Career;
import de.dranetor.client.module.general.Erfolge;
import de.dranetor.client.module.general.RoundSummary;
import de.dranetor.client.module.general.SharedCosmetics;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Bindet Ascy ins Spiel ein:
 *  - anlegen/ablegen,
 *  - Reaktionen auf Ereignisse (eigenes Bett, Sieg/Niederlage, Falle, AFK),
 *  - Pause-Hinweis nach langer Spielzeit.
 * Sind Gegner in der Nähe, wird er durchscheinend. Alles nur am EIGENEN Client.
 */
public final class AscyIngame {

    public static final AscyPose POSE = new AscyPose();
    public static final AscyBrain BRAIN = new AscyBrain();

    private static float alpha = 1f;
    private static double lastX, lastZ;
    private static long stillSince = System.currentTimeMillis();
    private static boolean afk;

    private static long sessionStart;  // Beginn der aktuellen Sitzung (für Pause-Hinweis)
    private static long lastInWorld;
    private static boolean pauseShown;
    static final long PAUSE_AFTER = 2L * 3_600_000;  // 2 Stunden durchgehend → Pause empfehlen
    static final long SESSION_GAP = 10L * 60_000;    // 10 min weg = neue Sitzung

    public static boolean equipped() {
        // Both the master switch and the in-game mode must be set; equip(false) only sets the mode
        // to "Aus" and leaves the master switch as it is.
        return AscyModule.ON.on() && !"Aus".equals(AscyModule.INGAME.get());
    }

    public static void equip(boolean on) {
        if (on) AscyModule.ON.set(true);
        AscyModule.INGAME.set(on ? "Immer" : "Aus");
        ClientConfig.save();
        SharedCosmetics.changed();
    }

    /** Aktiv heißt: angelegt und ein Spieler ist in der Welt. */
    public static boolean active() {
        Minecraft mc = Minecraft.func_71410_x();
        return equipped() && mc.field_71439_g != null;
    }

    /** Gibt die Reaktion ans Gehirn weiter und zeigt, falls vorhanden, die Sprechblase als Hinweis. */
    private static void line(String situation) {
        BRAIN.react(situation);
        if (AscyModule.LINES.on() && active()) {
            String s = BRAIN.bubble();
            if (!s.isEmpty()) ToastHud.notice("Ascy: " + s, 0xFF6FD0FF);
        }
    }

    /** Auto-Pause-Hinweis: nach 2h durchgehend in der Welt → liebevoller Hinweis
     *  (einmal pro Sitzung, Spiel geht normal weiter). */
    private static void pauseHint(Minecraft mc, long now) {
        if (mc.field_71439_g == null) return; // nicht in der Welt
        // lastInWorld starts at 0, so the first tick in a world always starts a session. A gap of
        // over 10 minutes (for example 11 minutes in a menu) restarts the 2-hour count and lets
        // the hint show again.
        if (now - lastInWorld > SESSION_GAP) { sessionStart = now; pauseShown = false; } // neue Sitzung
        lastInWorld = now;
        // While a round is running or a screen is open, the hint is held back rather than dropped.
        // pauseShown stays false, so it fires on the first tick after both are clear.
        if (pauseShown || now - sessionStart < PAUSE_AFTER || !AscyModule.ON.on()
                || !AscyModule.PAUSE.on() || Bedwars.inGame(mc) || mc.field_71462_r != null) return;
        pauseShown = true;
        ToastHud.notice("Ascy: " + AscyLines.line("pause_hinweis"), 0xFF6FD0FF, 7000);
    }

    // ── Belauschte Ereignisse ─────────────────────────────────────────────

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase != TickEvent.Phase.END) return;
        long now = System.currentTimeMillis();
        // Auto-Pause-Hinweis (2h durchgehend spielen) - auch ohne angelegten Helden.
        pauseHint(mc, now);
        // pauseHint runs before this check so the break hint works even without the hero equipped.
        if (mc.field_71439_g == null || !active()) return; // Helden-Modus aus = er schläft (Pause bleibt oben!)
        // Durchsichtigkeit: Gegner in weniger als 6 Blöcken → durchscheinend, sonst voll sichtbar.
        double near = 99;
        for (net.minecraft.entity.player.EntityPlayer p : mc.field_71441_e.field_73010_i) {
            if (p == mc.field_71439_g || p.func_82150_aj()) continue;
            if (Bedwars.isTeammate(mc, p)) continue;
            near = Math.min(near, p.func_70032_d(mc.field_71439_g));
        }
        // Eases alpha 20% of the way toward the target each tick. From 1.0 with an enemy near: 1 +
        // (0.22 - 1) * 0.2 = 0.844. Since near starts at 99, having no other players means fully
        // visible.
        alpha += ((near < 6 ? 0.22f : 1f) - alpha) * 0.2f;
        // AFK: 60 s stillstehen → er beobachtet.
        if (Math.abs(mc.field_71439_g.field_70165_t - lastX) + Math.abs(mc.field_71439_g.field_70161_v - lastZ) > 0.05) {
            // Only horizontal movement counts, as |dx| + |dz| over 0.05 blocks. Jumping or falling
            // in place still counts as standing still.
            lastX = mc.field_71439_g.field_70165_t;
            lastZ = mc.field_71439_g.field_70161_v;
            stillSince = now;
            afk = false;
        } else if (!afk && now - stillSince > 60_000) {
            // The flag makes the AFK reaction fire once per still period instead of on every tick
            // after 60 s.
            afk = true;
            line("afk");
            BRAIN.show(3, 600_000); // ruhiges Beobachten eine Weile halten
        }
        // Erfolg: Spiel in der Front-Kamera.
        if (mc.field_71474_y.field_74320_O == 2)
            Erfolge.report("ascy_front_view", 1);
        // Neue Kills in der Runde → kurzes Glühen.
        killGlowCheck();
    }

    /**
     * -1 means no baseline yet. The first reading in a round only sets the baseline, so kills
     * counted before it never glow.
     */
    private static int lastKillCount = -1;

    /** Steigt die Kill-Anzahl der laufenden Runde, gibt es ~2.5 s Glühen. */
    private static void killGlowCheck() {
        int[] s = RoundSummary.current();
        if (s == null) { lastKillCount = -1; return; } // nicht in einer Runde → zurücksetzen
        // The glow follows the sum of the first two entries of the round summary.
        int n = s[0] + s[1];
        if (lastKillCount >= 0 && n > lastKillCount)
            POSE.killGlowUntil = System.currentTimeMillis() + 2500;
        lastKillCount = n;
    }

    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent e) {
        // Type 2 messages are action-bar text and are ignored. Formatting codes are stripped so
        // the prefix check also matches coloured messages.
        if (e.type == 2 || e.message == null || !active()) return;
        String msg = EnumChatFormatting.func_110646_a(e.message.func_150260_c()).trim();
        // Eigenes Bett weg.
        if (msg.startsWith("BED DESTRUCTION") && msg.contains("Your Bed")) line("eigenes_bett_weg");
    }

    /** Von außen gerufen: eigene Falle ging los. */
    public static void trapTriggered() { if (active()) line("falle_ausgeloest"); }
    /** Von außen: Runde vorbei → Jubel oder Ermutigung. */
    public static void afterRound(boolean won) {
        if (active()) {
            line(won ? "sieg" : "niederlage");
            if (won) BRAIN.show(7, 6000); // Siegesbeat: Freude ein wenig halten
        }
    }

    /** Rendert den Helden (Skala 0.65). */
    public static void draw(float time) {
        AscyState.tick();
        POSE.time = time;
        // Mit „Animationen aus" oder „bewegungsarm" steht der Held reglos.
        POSE.motion = ClientModule.ANIMATIONS.on() && !Accessibility.REDUCE_MOTION.on();
        POSE.hunger = AscyState.hunger();
        POSE.mood = AscyState.mood();
        POSE.stage = AscyState.stage();
        AscyState.applyTo(POSE);
        BRAIN.update(POSE);
        // Grows linearly from 0 to 1 over 1200 ms after growAt; for example, 600 ms later it is
        // 0.5. A growAt of 0 or less means full size.
        POSE.grow = AscyEvents.growAt > 0
            ? Math.min(1f, (System.currentTimeMillis() - AscyEvents.growAt) / 1200f) : 1f;
        // Prestige → Aura um den Helden.
        POSE.prestigeAura = Career.prestigeAura();
        POSE.yaw = 0f;
        POSE.pitch = 0f; POSE.lookX = 0f; POSE.lookY = 0f;
        POSE.alpha = alpha;
        // Scales the current matrix; nothing here restores it.
        GlStateManager.func_179152_a(0.65f, 0.65f, 0.65f);
        AscyRender.render(POSE, false);
    }

    // ── Demo-Steuerung ────────────────────────────────────────────────────
    /** Lässt die Sitzung so lange zurückliegen, dass der Pause-Hinweis getestet werden kann. */
    public static void debugSession(long durationMs) {
        long now = System.currentTimeMillis();
        // lastInWorld is set to now so the next pauseHint does not see a gap and reset
        // sessionStart.
        lastInWorld = now;
        sessionStart = now - durationMs;
        pauseShown = false;
    }
    public static boolean debugPauseShown() { return pauseShown; }
    public static String debugState() {
        return Lang.tr("aktiv=", "active=") + active() + ", Ausdruck " + POSE.expression + ", Deckkraft " + alpha;
    }

    AscyIngame() {}
}
